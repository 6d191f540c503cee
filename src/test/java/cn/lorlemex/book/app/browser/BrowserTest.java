/*
 * Robolectric tests of BrowserActivity: the URL it builds from a path, the bridge script it
 * injects once a page finishes, how its WebViewClient routes weixin and other links, back-button
 * handling, and the cover's download button. Each test opens a fresh browser through
 * AppTests.browser and inspects the shadow WebView's last loaded URL or the next activity started.
 */
package cn.lorlemex.book.app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.common.Preconditions;

import cn.lorlemex.book.app.AppTests;
import cn.lorlemex.book.app.MainActivity;
import cn.lorlemex.book.app.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    static final String BOOK = "/app/index.html#/book";

    static BrowserActivity open(String path) {
        return AppTests.browser(path).get();
    }

    @Test
    public void opensHostPathWithRootParams() {
        // The path's own query, book=7, ends up after the root params, and the fragment stays at
        // the end.
        BrowserActivity browser = open("/app/index.html?book=7#/book");
        String url = shadowOf(browser.mWebView).getLastLoadedUrl();

        assertTrue(url, url.startsWith("https://a.reader.example/app/index.html?"));
        assertTrue(url, url.endsWith("&book=7#/book"));
        String udid = Preconditions.getUuid(RuntimeEnvironment.getApplication());
        // _v= is checked by name only, since the test fixes no value for it.
        for (String param : new String[] {"fromPage=h5_android_app", "taskid=18001137", "appVersion=1.0.0",
                "__udid=" + udid, "_v="}) {
            assertTrue(url, url.contains(param));
        }
    }

    @Test
    public void loadedPageGetsBridgeScriptAndCoverHides() throws Exception {
        BrowserActivity browser = open(BOOK);
        WebView web = browser.mWebView;
        assertEquals(View.VISIBLE, browser.findViewById(R.id.vw_cover).getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());

        // The page decodes the bridge script with window.atob, so the asset file is Base64-encoded
        // here in the same way to compare.
        String script = Base64.getEncoder().encodeToString(
                Files.readAllBytes(Paths.get("src/main/assets/scripts/kso-native.js")));
        String js = shadowOf(web).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:") && js.contains("window.atob('" + script + "')"));
        // The cover hides once the page has finished.
        assertEquals(View.GONE, browser.findViewById(R.id.vw_cover).getVisibility());
    }

    @Test
    public void weixinLinkOpensWeChatOtherLinksLoadWithReferer() {
        BrowserActivity browser = open(BOOK);
        WebView web = browser.mWebView;
        String page = web.getUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();

        // true means the client handled the URL itself; a weixin: link becomes an activity intent.
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(browser).getNextStartedActivity().getDataString());

        // Other links are handled too: the client reloads them itself, sending the current page as
        // referer.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://a.reader.example/app/index.html#/book/7"));
        assertEquals("https://a.reader.example/app/index.html#/book/7", shadowOf(web).getLastLoadedUrl());
        assertEquals(page, shadowOf(web).getLastAdditionalHttpHeaders().get("referer"));
    }

    @Test
    public void backOnRootPageAsksTwiceElsewhereGoesBack() {
        BrowserActivity root = open(BOOK);
        // On the root page the first back only shows a toast; the second one finishes the
        // activity.
        root.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(root.isFinishing());
        root.onBackPressed();
        assertTrue(root.isFinishing());

        BrowserActivity inner = open("/app/index.html#/book/7");
        // Elsewhere, with history to go back to, back calls goBack once and the activity stays.
        shadowOf(inner.mWebView).setCanGoBack(true);
        inner.onBackPressed();
        assertEquals(1, shadowOf(inner.mWebView).getGoBackInvocations());
        assertFalse(inner.isFinishing());
    }

    @Test
    public void downloadButtonOpensSplashByScheme() {
        BrowserActivity browser = open(BOOK);
        ((ViewGroup) browser.findViewById(R.id.vw_cover)).getChildAt(0).performClick();

        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals("storyapp://novel", intent.getDataString());
        assertEquals(MainActivity.class.getName(),
                browser.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }
}
