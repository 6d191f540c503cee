package cn.lorlemex.book.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.common.Preconditions;
import app.network.ApiClient;
import app.share.ShareManager;

import cn.lorlemex.book.app.ic.InfoC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void applicationSetsUpPrefsClientShareAndReports() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof KApplication);
        assertNotNull(Preconditions.prefs);
        assertNotNull(ApiClient.instance.client);
        assertNotNull(ShareManager.instance.api);
        assertEquals(Preconditions.getUuid(app), InfoC.uuid);
        assertEquals("app_start", InfoC.prevAction);
    }

    @Test
    public void splashShowsVersion() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("v1.0.0 for Android App", splash.copyrightText.getText().toString());
    }
}
