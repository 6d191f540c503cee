// The start (not a test): does the host's part that Android would do for the app, on Robolectric.
// It runs the main looper in step with the clock, starts each activity that the app starts,
// delivers the WebView's page-finished callback, and prints what each screen shows and the
// reports that the servers' stand-in received. Run: see README.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.network.ApiClient;

import cn.lorlemex.book.app.MainActivity;
import cn.lorlemex.book.app.browser.BrowserActivity;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ActivityController<? extends Activity>> running = new HashMap<>();
    final Map<String, Object> shown = new HashMap<>();

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(new File("stubs/data"));
        server.route(ApiClient.instance);
        follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        for (long ms = 0; ms < 12000; ms += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                follow(next);
            }
            for (ActivityController<? extends Activity> controller : running.values().toArray(new ActivityController[0])) {
                show(controller);
            }
        }
        server.stop();
    }

    /** Starts the activity that an intent names, or hands a singleTask one the new intent. */
    void follow(Intent intent) throws Exception {
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        // Android would start the other app's activity, or throw ActivityNotFoundException when
        // nothing resolves the intent, whereas here both cases are only printed.
        if (resolved == null || !app.getPackageName().equals(resolved.activityInfo.packageName)) {
            System.out.println("[host] hands to another app: " + intent);
            return;
        }
        ActivityInfo info = resolved.activityInfo;
        ActivityController<? extends Activity> controller = running.get(info.name);
        System.out.println("[host] starts " + info.name + " " + intent.toUri(0));
        // Only singleTask gets the new intent here; Android also hands it to a singleTop activity
        // already on top and to a singleInstance one, where this builds a fresh activity.
        if (controller != null && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            controller.newIntent(intent);
        } else {
            // One controller is kept per activity class, so a second start replaces the earlier
            // one without stopping it, where Android would stack a new instance above it.
            running.put(info.name, Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup());
        }
    }

    void show(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        String name = activity.getClass().getSimpleName();
        if (activity.isFinishing()) {
            running.remove(activity.getClass().getName());
            controller.pause().stop().destroy();
            System.out.println("[host] finished " + name);
            return;
        }
        if (activity instanceof MainActivity) {
            MainActivity splash = (MainActivity) activity;
            print("splash copyright", splash.copyrightText.getText());
            print("splash skip button", splash.skipButton.getVisibility() != View.VISIBLE ? "hidden"
                    : splash.skipButton.getText() + (splash.skipButton.isEnabled() ? "" : " (disabled)"));
            print("splash ad image", splash.splashImage.getDrawable() != null ? "loaded" : "none");
        } else if (activity instanceof BrowserActivity) {
            BrowserActivity browser = (BrowserActivity) activity;
            WebView web = browser.mWebView;
            print("browser cover", browser.findViewById(cn.lorlemex.book.app.R.id.vw_cover).getVisibility() == View.VISIBLE ? "visible" : "hidden");
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && !url.startsWith("javascript:") && print("browser loads", url)) {
                // As a real WebView does once the page has loaded.
                WebViewClient client = shadowOf(web).getWebViewClient();
                client.onPageStarted(web, url, null);
                client.onPageFinished(web, url);
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            print("dialog", shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
    }

    /** Prints a screen's value when it changes; true when it did. */
    boolean print(String what, Object value) {
        String text = String.valueOf(value);
        if (text.equals(shown.put(what, text))) {
            return false;
        }
        System.out.println("[" + what + "] " + text);
        return true;
    }
}
