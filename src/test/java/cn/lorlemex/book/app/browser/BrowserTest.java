package cn.lorlemex.book.app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.common.Preconditions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    static BrowserActivity open(String path) {
        return Robolectric.buildActivity(BrowserActivity.class, new Intent().putExtra("path", path)).setup().get();
    }

    @Test
    public void opensHostPathWithRootParams() {
        BrowserActivity browser = open("/app/index.html?book=7#/book");
        String url = shadowOf(browser.mWebView).getLastLoadedUrl();

        assertTrue(url, url.startsWith("https://a.reader.example/app/index.html?"));
        assertTrue(url, url.endsWith("&book=7#/book"));
        String udid = Preconditions.getUuid(RuntimeEnvironment.getApplication());
        for (String param : new String[] {"fromPage=h5_android_app", "taskid=18001137", "appVersion=1.0.0",
                "__udid=" + udid, "_v="}) {
            assertTrue(url, url.contains(param));
        }
    }
}
