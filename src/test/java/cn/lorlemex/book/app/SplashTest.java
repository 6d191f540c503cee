/*
 * Robolectric tests of app start-up and the splash screen: KApplication's setup, the splash ad
 * config fetched from the test server and cached in preferences under adv.splash, the countdown
 * and skip button, tap targets, the reasons reported when no ad shows, and the parameters InfoC
 * reports. Reports reach the test server, which keeps each one as a map, so tests wait on
 * server.reports by page name. Ads are built by item from a priority, right, and a time window in
 * epoch seconds. The cache hands out one ad per launch before the splash asks the server again.
 */
package cn.lorlemex.book.app;

import static cn.lorlemex.book.app.AppTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import app.common.Preconditions;
import app.json.adapter.SplashConfigAdapter;
import app.json.model.SplashConfig;
import app.network.ApiClient;
import app.share.ShareManager;

import cn.lorlemex.book.app.browser.BrowserActivity;
import cn.lorlemex.book.app.ic.InfoC;
import cn.lorlemex.book.app.ic.Params;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * Key of the splash config on the test server; tests replace or remove its entry to shape the
     * reply.
     */
    static final String KEY = "novel-adv-splash";
    static final String HTTPLINK = "{\"type\":\"httplink\",\"uri\":\"https://a.reader.example/app/index.html#/book\"}";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Epoch seconds, the unit of beginTime and endTime in item.
     */
    final long now = System.currentTimeMillis() / 1000;
    StandInServer server;

    @Before
    public void setUp() throws IOException {
        server = AppTests.serve();
    }

    @After
    public void tearDown() {
        AppTests.stop(server);
    }

    /**
     * A begin or end of 0 leaves that side of the window open, as the time-window test shows;
     * duration and minTick are milliseconds, giving a 5 second countdown whose skip enables after
     * 2.
     */
    static String item(int right, long begin, long end, String targets) {
        return "{\"duration\":5000,\"minTick\":2000,\"image\":\"${server}/images/splash.png\",\"cTime\":0,"
                + "\"mTime\":0,\"right\":" + right + ",\"beginTime\":" + begin + ",\"endTime\":" + end
                + ",\"targets\":[" + targets + "]}";
    }

    /**
     * Moves the main looper's clock forward and runs every delayed task that falls due, which
     * drives the countdown.
     */
    static void tick(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    Map<String, String> report(String page) {
        // Reports arrive asynchronously, so this waits for the first one whose p1 names the page.
        await(() -> server.reports.stream().anyMatch(r -> page.equals(r.get("p1"))));
        return server.reports.stream().filter(r -> page.equals(r.get("p1"))).findFirst().get();
    }

    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    void assertBrowserStarted() {
        Intent intent = started();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
    }

    /** Launches the splash and waits until it shows an ad. */
    ActivityController<MainActivity> launchAd() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity splash = controller.get();
        // Waiting on the skip button also covers the config request a first launch makes.
        await(() -> splash.skipButton.getVisibility() == View.VISIBLE);
        return controller;
    }

    int[] cachedRights() throws Exception {
        // Reads the cached ad list back; with no cache getJson returns null and this throws.
        JSONArray ads = Preconditions.getJson("adv.splash").getJSONArray("ads");
        int[] rights = new int[ads.length()];
        for (int i = 0; i < rights.length; i++) {
            rights[i] = ads.getJSONObject(i).getInt("right");
        }
        return rights;
    }

    @Test
    public void applicationSetsUpPrefsClientShareAndReports() {
        assertTrue(app instanceof KApplication);
        assertNotNull(Preconditions.prefs);
        assertNotNull(ApiClient.instance.client);
        assertNotNull(ShareManager.instance.api);
        // The report module's uuid is the same install id kept in preferences.
        assertEquals(Preconditions.getUuid(app), InfoC.uuid);
        assertEquals("app_start", InfoC.prevAction);
    }

    @Test
    public void splashShowsVersion() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("v1.0.0 for Android App", splash.copyrightText.getText().toString());
    }

    @Test
    public void firstLaunchAsksConfigCachesAndShowsFirstAd() throws Exception {
        MainActivity splash = launchAd().get();

        // Of the server's two ads, the one with right 10 comes first.
        assertEquals(10, splash.splashItem.right);
        // A 5000 ms duration shows as 5 seconds left.
        assertEquals("5 跳过", splash.skipButton.getText().toString());
        await(() -> splash.splashImage.getDrawable() != null);
        ImageView image = splash.splashImage;
        // The image matrix is set after layout, so the test waits until it is no longer the
        // identity.
        await(() -> !image.getImageMatrix().isIdentity());
        // Maps the drawable's bounds through the matrix: the image must span the full width and
        // sit centred vertically, so top plus bottom equals the view height to within one pixel.
        RectF shown = new RectF(image.getDrawable().getBounds());
        image.getImageMatrix().mapRect(shown);
        assertEquals(0, shown.left, 1);
        assertEquals(image.getWidth(), shown.right, 1);
        assertEquals(image.getHeight(), shown.top + shown.bottom, 1);
        // index 0 marks the ad just shown; the next launch takes the following entry.
        assertEquals(0, Preconditions.getJson("adv.splash").getInt("index"));
        assertEquals(2, cachedRights().length);
        // The exposure report's p8 lists the ad's target URIs, separated by a comma and three
        // spaces.
        String targets = report("e_23_2301_0").get("p8");
        assertEquals("storyapp://novel,   https://a.reader.example/app/index.html#/book", targets);
    }

    @Test
    public void laterLaunchesTakeNextCachedAdThenAskAgain() {
        launchAd();
        // With the server's configs cleared, any request finds nothing, so the second launch must
        // come from the cache.
        server.configs.clear();

        // Taken from the cache in onCreate, without a request.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // right 5 is the second cached ad.
        assertEquals(5, second.splashItem.right);

        // The list is used up: it asks, and the service now holds no config.
        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(third.splashItem);
        // keyNotFound is the reason reported when the server holds no entry for the key.
        assertEquals("keyNotFound", report("main_onAdError").get("data"));
    }

    @Test
    public void cacheExpiresAfterEightHours() throws Exception {
        launchAd();
        JSONObject cache = Preconditions.getJson("adv.splash");
        // Backdates the cache time, in milliseconds, by eight hours and one minute.
        cache.put("time", System.currentTimeMillis() - 8 * 3600 * 1000L - 60000);
        Preconditions.edit().putString("adv.splash", cache.toString()).commit();

        MainActivity again = launchAd().get();
        // A fresh request starts the list again at its first ad, right 10.
        assertEquals(10, again.splashItem.right);
    }

    @Test
    public void countdownEnablesSkipAtMinTickPausesAndAutoSkipsAtDuration() {
        ActivityController<MainActivity> controller = launchAd();
        MainActivity splash = controller.get();
        // Skip stays off until minTick, 2000 ms: after 1 s the count reads 4 and the button is
        // still off, after 2 s it reads 3 and the button is on.
        assertFalse(splash.skipButton.isEnabled());
        tick(1);
        assertEquals("4 跳过", splash.skipButton.getText().toString());
        assertFalse(splash.skipButton.isEnabled());
        tick(1);
        assertEquals("3 跳过", splash.skipButton.getText().toString());
        assertTrue(splash.skipButton.isEnabled());

        // Paused without being stopped, as under a dialog: onRestart never comes.
        controller.pause();
        // Ten seconds pass while paused, yet the count holds and nothing starts, so pausing stops
        // the countdown and resuming alone restarts it.
        tick(10);
        assertEquals("3 跳过", splash.skipButton.getText().toString());
        assertNull(started());

        controller.resume();
        // The remaining 3 seconds reach the 5 second duration, which skips on its own to the
        // browser and reports autoSkip.
        tick(3);
        assertBrowserStarted();
        assertTrue(splash.isFinishing());
        assertEquals("autoSkip", report("main_onTicker").get("event"));
    }

    @Test
    public void configReplyWritesBackAsItReads() throws Exception {
        SplashConfigAdapter reply = new SplashConfigAdapter();
        // Wraps the stored item list in the reply's shape, stat and data.item, before parsing.
        reply.parse(new JSONObject("{\"stat\":\"ok\",\"data\":{\"item\":" + server.configs.get(KEY) + "}}"));
        SplashConfigAdapter again = new SplashConfigAdapter();
        again.parse(new JSONObject(reply.toString()));

        // Both sides are written through SplashConfig.toJson so they compare field for field.
        SplashConfig.SplashItem first = ((SplashConfig) again.data).items.get(0);
        assertEquals(SplashConfig.toJson(((SplashConfig) reply.data).items.get(0)).toString(),
                SplashConfig.toJson(first).toString());
    }

    @Test
    public void skipReportsAndOpensBrowser() {
        MainActivity splash = launchAd().get();
        // Two seconds reach minTick, so the button is enabled before the click.
        tick(2);
        splash.skipButton.performClick();

        assertBrowserStarted();
        // A skip reports under c_23_2301_0 and a tap under c_23_2301_1, each with the targets in
        // p8.
        assertTrue(report("c_23_2301_0").get("p8").startsWith("storyapp://novel"));
    }

    @Test
    public void tapReportsAndOpensFirstTargetThatOpens() {
        // The deeplink's dependence isn't installed: the httplink after it opens.
        MainActivity splash = launchAd().get();
        splash.splashImage.performClick();

        // The started intent carries the httplink's URI.
        assertEquals("https://a.reader.example/app/index.html#/book", started().getDataString());
        assertTrue(report("c_23_2301_1").get("p8").startsWith("storyapp://novel"));
    }

    @Test
    public void unsupportedTargetFallsThroughToInstalledDeeplink() {
        PackageInfo reader = new PackageInfo();
        reader.packageName = "com.example.reader";
        // Installing the dependence's package is what lets the deeplink open.
        shadowOf(app.getPackageManager()).installPackage(reader);
        // Targets are tried in order: miniapp isn't supported, so the installed deeplink is the
        // first that opens and the httplink is never reached.
        server.configs.put(KEY, "[" + item(1, 0, 0, "{\"type\":\"miniapp\",\"uri\":\"mini://a\"},"
                + "{\"type\":\"deeplink\",\"uri\":\"storyapp://novel\",\"dependence\":\"com.example.reader\"},"
                + HTTPLINK) + "]");

        launchAd().get().splashImage.performClick();
        assertEquals("storyapp://novel", started().getDataString());
    }

    @Test
    public void onlyAdsInTheirTimeWindowAreKeptByPriority() throws Exception {
        // Right 1 began a minute ago, 9 begins in an hour, 5 ended a minute ago, 7 ends in an
        // hour, and 3 runs a minute either side of now; only 9 and 5 fall outside their windows.
        server.configs.put(KEY, "[" + item(1, now - 60, 0, HTTPLINK) + "," + item(9, now + 3600, 0, HTTPLINK)
                + "," + item(5, 0, now - 60, HTTPLINK) + "," + item(7, 0, now + 3600, HTTPLINK)
                + "," + item(3, now - 60, now + 60, HTTPLINK) + "]");

        assertEquals(7, launchAd().get().splashItem.right);
        // The rest are cached by descending right, 7, 3, 1, and the highest shows first.
        assertEquals("[7, 3, 1]", Arrays.toString(cachedRights()));
    }

    @Test
    public void noAdReportsReasonAndOpensBrowser() {
        server.configs.remove(KEY);
        // No entry for the key reports keyNotFound.
        assertAdError("keyNotFound");

        server.configs.put(KEY, "[" + item(1, now + 3600, 0, HTTPLINK) + "]");
        // An entry whose only ad begins in an hour reports noAd.
        assertAdError("noAd");

        // The service can't be reached; the reports still can.
        ApiClient.instance.client = ApiClient.instance.client.newBuilder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().startsWith("/api/")) {
                throw new IOException("offline");
            }
            return chain.proceed(chain.request());
        }).build();
        assertAdError("networkError");
    }

    void assertAdError(String reason) {
        // Cleared so that report finds this launch's error and not one from an earlier call.
        server.reports.clear();
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, String> report = report("main_onAdError");
        assertEquals(reason, report.get("data"));
        assertEquals("error", report.get("event"));
        // Whatever the reason, the splash finishes and starts the browser.
        await(splash::isFinishing);
        assertBrowserStarted();
    }

    @Test
    public void reportSendsPagePreviousUserAndParams() {
        // The user id is then sent both as p2 and as userid.
        InfoC.setUserId("42");
        InfoC.report("page_a");
        Params params = new Params();
        // The event text is escaped: = becomes #, & becomes ** and ? becomes ^, as the assertion
        // below shows.
        params.event = "e=1&b?";
        params.p4 = "书";
        InfoC.report("page_b", params);

        Map<String, String> report = report("page_b");
        // p3 carries the page reported just before this one.
        assertEquals("page_a", report.get("p3"));
        assertEquals("42", report.get("p2"));
        assertEquals("42", report.get("userid"));
        assertEquals("e#1**b^", report.get("event"));
        assertEquals("书", report.get("p4"));
        assertEquals(InfoC.uuid, report.get("uuid"));
    }
}
