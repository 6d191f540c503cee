/*
 * Robolectric tests of the update check the browser runs when it opens. The test server's update
 * reply either offers a newer version in a dialog or stays silent, and accepting the offer queues
 * an APK download whose id and config are stored in preferences. Other tests find a stored
 * download again after a restart, hand a finished download to the package installer, and check
 * that the update reply survives a parse and write round trip. Each test starts a fresh test
 * server and drains outstanding requests before stopping it.
 */
package app.download;

import static cn.lorlemex.book.app.AppTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import app.common.Preconditions;
import app.json.adapter.UpdateInfoAdapter;

import cn.lorlemex.book.app.AppTests;
import cn.lorlemex.book.app.DownloadActivity;
import cn.lorlemex.book.app.browser.BrowserActivity;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * MIME type of Android packages, registered in setUp and expected on every installer intent.
     */
    static final String APK = "application/vnd.android.package-archive";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this service records each enqueued request, so tests read requests
     * back by id.
     */
    final DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    StandInServer server;

    @Before
    public void setUp() throws IOException {
        // Started per test, so a test can change server.update before the browser asks for it.
        server = AppTests.serve();
        // Android's own table of file types, which Robolectric leaves empty.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk", APK);
    }

    @After
    public void tearDown() {
        AppTests.stop(server);
    }

    /** The browser checks for an update when it opens. */
    BrowserActivity openBrowser() {
        return AppTests.browser("/app/index.html#/book").get();
    }

    AlertDialog awaitDialog() {
        // The dialog appears only after the update reply has arrived, so this polls instead of
        // idling once.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles the main looper so that whatever the click posted runs before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent started() {
        // Pops the intent, so each call returns the next activity started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void newerVersionOffersUpdateAndOkDownloadsIt() throws Exception {
        openBrowser();
        AlertDialog dialog = awaitDialog();
        assertEquals("升级提示", shadowOf(dialog).getTitle().toString());
        assertEquals("有新版了，赶快升级体验吧", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertFalse(dialog.isShowing());
        // The checker stores the download id under downloadId; 0 is the fallback when nothing was
        // stored.
        long id = Preconditions.prefs.getLong("downloadId", 0);
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals(server.address + "/app/novel.release.apk", shadowOf(request).getUri().toString());
        // downloadConfig keeps the offered version, versionName 1.1.0 and versionCode 2, as the
        // update reply gives them.
        JSONObject config = new JSONObject(Preconditions.prefs.getString("downloadConfig", null));
        assertEquals("1.1.0", config.getString("versionName"));
        assertEquals(2, config.getLong("versionCode"));
    }

    @Test
    public void laterDismissesWithoutDownloading() {
        openBrowser();
        AlertDialog dialog = awaitDialog();
        click(dialog, DialogInterface.BUTTON_NEGATIVE);

        assertFalse(dialog.isShowing());
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void noDialogWhenVersionIsNotNewer() {
        // Lowering the reply's versionCode from 2 to 1 should make the check find it not newer.
        server.update = server.update.replace("\"versionCode\": 2", "\"versionCode\": 1");
        openBrowser();
        // Waits for the update reply, then idles, so a posted dialog would be visible before the
        // null check.
        AppTests.drain();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void resumeSaysDownloadingThenOpensInstaller() {
        // Robolectric numbers downloads from 0, Android from 1.
        downloads.enqueue(new DownloadManager.Request(Uri.parse(server.address + "/other")));
        // The throwaway download queued above keeps the update's id from being 0, the value a read
        // of the stored id falls back to.
        BrowserActivity browser = openBrowser();
        click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        long id = browser.mUpdateChecker.downloadId;
        // Marked running so the next checker sees a download still in progress.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_RUNNING);

        // The app restarts: a new browser's checker finds the stored download.
        openBrowser();
        // The second browser's checker reads downloadId from preferences and reports the running
        // download with a toast.
        await(() -> "已经在下载更新了".equals(ShadowToast.getTextOfLatestToast()));

        // With the download marked successful, checking again on the first browser opens the
        // installer on the downloaded file's URI.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        browser.mUpdateChecker.checkUpdate();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = started();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(APK, installer.getType());
        assertEquals(downloads.getUriForDownloadedFile(id), installer.getData());
    }

    @Test
    public void updateReplyWritesBackAsItReads() throws Exception {
        UpdateInfoAdapter reply = new UpdateInfoAdapter();
        // server.update is the raw reply text; parsing it, writing it with toString and parsing
        // again must give equal data.
        reply.parse(new JSONObject(server.update));
        UpdateInfoAdapter again = new UpdateInfoAdapter();
        again.parse(new JSONObject(reply.toString()));
        assertEquals(reply.data.toString(), String.valueOf(again.data));
    }

    @Test
    public void completedDownloadGoesToInstallerAndNotificationToDownloads() {
        BrowserActivity browser = openBrowser();
        // Enqueued directly, without the dialog, so only the completion broadcast is tested.
        long id = browser.mUpdateChecker.downloader.enqueueDownload(server.address + "/app/novel.release.apk", "t", "d");
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // The broadcast carries the id; the receiver turns it into an intent with the app's own
        // download type, which resolves to DownloadActivity.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent downloaded = started();
        assertEquals("application/com.example.reader.download", downloaded.getType());
        assertEquals(DownloadActivity.class.getName(),
                app.getPackageManager().resolveActivity(downloaded, 0).activityInfo.name);

        // DownloadActivity passes that intent's data on to the installer under the APK type.
        Robolectric.buildActivity(DownloadActivity.class, downloaded).setup();
        Intent installer = started();
        assertEquals(APK, installer.getType());
        assertEquals(downloaded.getData(), installer.getData());

        // A click on the system's download notification leads to the downloads list instead.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.intent.action.VIEW_DOWNLOADS", started().getAction());
    }
}
