package cn.lorlemex.book.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.network.ApiClient;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** What the tests that talk to the servers' stand-in share. */
public class AppTests {
    /** Starts the servers' stand-in on stubs/data and points the app's client at it. */
    public static StandInServer serve() throws IOException {
        StandInServer server = new StandInServer(new File("stubs/data"));
        server.route(ApiClient.instance);
        return server;
    }

    /** Waits until no answer of this test's can reach the next test, then stops the server. */
    public static void stop(StandInServer server) {
        await(() -> ApiClient.instance.client.dispatcher().runningCallsCount() == 0);
        server.stop();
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
