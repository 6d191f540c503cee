package cn.lorlemex.book.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.network.ApiClient;

import cn.lorlemex.book.app.browser.BrowserActivity;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** What the app's tests share: the browser's start and the servers' stand-in. */
public class AppTests {
    /** Starts the browser as BrowserActivity.start does, with a path on mHost. */
    public static ActivityController<BrowserActivity> browser(String path) {
        return Robolectric.buildActivity(BrowserActivity.class, new Intent().putExtra("path", path)).setup();
    }

    /** Starts the servers' stand-in on stubs/data and points the app's client at it. */
    public static StandInServer serve() throws IOException {
        StandInServer server = new StandInServer(new File("stubs/data"));
        server.route(ApiClient.instance);
        return server;
    }

    /** Waits until no answer of this test's can reach the next test, then stops the server. */
    public static void stop(StandInServer server) {
        drain();
        server.stop();
    }

    /** Waits until every request of the app's client has been answered. */
    public static void drain() {
        await(() -> ApiClient.instance.client.dispatcher().runningCallsCount() == 0);
    }

    /** Idles the main looper, without moving its clock, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
