/*
 * Hosts the app's web pages in a WebView and exposes a BrowerContext to them as the JavaScript
 * object "native". The client marks each page as trusted when its URL is under mHost, then injects
 * a bridge script and hides the splash once the page finishes loading. Every intent goes through
 * handleIntent. Pay and share results are forwarded to the bridge by transaction id. Any other
 * intent loads mHost plus a path that setupInfo has extended with tracking query parameters. On
 * root pages, back presses are counted so that a second press exits, and other pages step back
 * through history.
 */
package cn.lorlemex.book.app.browser;

import app.common.Preconditions;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.update.DownloadReceiver;
import app.download.UpdateChecker;

import cn.lorlemex.book.app.R;
import cn.lorlemex.book.app.ic.InfoC;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class BrowserActivity extends AppCompatActivity {
    public UpdateChecker mUpdateChecker;
    public DownloadReceiver mReceiver;
    public WebView mWebView;
    public BrowerContext mBrowserContext;

    /**
     * Hash routes treated as top-level pages, where back asks for a second press instead of
     * navigating. Only the keys are checked.
     */
    public HashMap<String, Boolean> mRootUrlFilters = new HashMap<>();
    /**
     * Query parameters added to every start URL by setupInfo. "_v" is refreshed on each call.
     */
    public Map<String, String> mRootUrlParams = new HashMap();

    public String mHost = "https://a.reader.example";
    /**
     * Back presses counted on root pages. It is reset whenever a page starts loading or back
     * navigates within the WebView.
     */
    public long mBackpressedTimes = 0;

    private void registerReceiver () {
        // The null check stops a second registration, and unregisterReceiver clears the field so
        // registration can happen again.
        if ( null == mReceiver ) {
            mReceiver = new DownloadReceiver();
            IntentFilter intentFilter = new IntentFilter( DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            this.registerReceiver(mReceiver, intentFilter);
        }
    }

    public static void start(Context ctx) {
        // Opens the default book route. The path is resolved against mHost in onStartBrowser.
        start(ctx, "/app/index.html#/book");
    }

    public static void start(Context ctx, String path) {
        Intent intent = new Intent(ctx, BrowserActivity.class);
        intent.putExtra("path", path);
        ctx.startActivity(intent);
    }

    public static void startByScheme(Context ctx) {
        String url = "storyapp://novel";

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK allows starting from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ctx.startActivity(intent);
    }

    private void unregisterReceiver() {
        if (null != mReceiver) {
            this.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    public void configWebView(WebView view) {
        WebSettings webSettings = view.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webSettings.setDomStorageEnabled(true);
        // File and content URLs are blocked, so pages can only reach the network and assets the
        // app injects itself.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);

            // Blocks HTTP subresources on HTTPS pages. The helper itself applies this only from
            // Lollipop on.
            setMixedContentMode(webSettings, "never");
        }
    }

    private class KWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Recomputed after loading because redirects can end on a different URL than the one
            // seen in onPageStarted. The trailing slash keeps a longer host name that merely
            // begins with mHost from matching.
            mBrowserContext.mTrusted = url.startsWith(mHost + "/");
            // Injected after every finished page, so each new document gets the bridge script
            // again.
            injectScriptFile(view, "scripts/kso-native.js");
            hideSplash();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error aborts the load instead of proceeding.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("weixin://")) {
                openWechat(url);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("referer", view.getUrl());
                view.loadUrl(url, extraHeaders);
            } else {
                view.loadUrl(url);
            }
            // Returns true because the navigation has already been started above.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mBackpressedTimes = 0;
            // only the app's own pages may call the native bridge
            mBrowserContext.mTrusted = url.startsWith(mHost + "/");
            super.onPageStarted(view, url, favicon);
        }
    }

    public void doBackPressed() {
        // With the count incremented before this call, the first press on a root page shows a
        // toast and the second exits.
        if (mBackpressedTimes < 2) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    public InputStream getInjectJavascript(String fileName) {
        // Returns null when the asset cannot be opened.
        InputStream inputStream = null;
        try {
            inputStream = getAssets().open(fileName);
        } catch (IOException e) {

        }
        return inputStream;
    }

    public void handleIntent(Intent intent) {
        String action = intent.getStringExtra("action");
        // A null extra would make the string switch throw, so it is treated as "" and falls
        // through to loading the browser.
        if (null == action) {
            action = "";
        }
        switch (action) {
            case "shareResult":
                onShareResult(intent);
                break;

            case "payResult":
                onPayResult(intent);
                break;

            default:
                onStartBrowser(intent);
                break;
        }
    }

    public void hide() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    public void hideSplash() {
        View vw = findViewById(R.id.vw_cover);
        if (vw != null) {
            vw.setVisibility(View.GONE);
        }
    }

    public void initRootUrlFilters() {
        mRootUrlFilters.put("/", true);
        mRootUrlFilters.put("/book", true);
        mRootUrlFilters.put("/mine", true);
    }

    public void initRootUrlParams() {
        mRootUrlParams.put("fromPage", "h5_android_app");
        mRootUrlParams.put("taskid", InfoC.taskId);
        mRootUrlParams.put("appVersion", Preconditions.getVersion(this));
        mRootUrlParams.put("os", Build.MANUFACTURER);
        // These values are sent in the query string of every start URL built by setupInfo.
        mRootUrlParams.put("__udid", Preconditions.getUuid(this));
    }

    public void injectScriptFile(WebView view, String path) {
        try {
            InputStream inputStream = getAssets().open(path);
            // Reads the whole asset in one call sized by available(). If the asset is missing, the
            // IOException is logged and nothing is injected.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            // Base64 keeps quotes and newlines in the script from breaking the JavaScript string.
            // The page decodes it with atob and appends it as a script element in head.
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            view.loadUrl("javascript:(function() {"
                    + "var parent = document.getElementsByTagName('head').item(0);"
                    + "var script = document.createElement('script');"
                    + "script.type = 'text/javascript';"
                    + "script.innerHTML = window.atob('" + encoded + "');"
                    + "parent.appendChild(script)"
                    + "})()");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isRootView() {
        String url = mWebView.getUrl();
        // With nothing loaded yet, the page counts as root, so back goes through the
        // exit-confirmation path.
        if (url == null) {
            return true;
        }

        // Only app pages of the form index.html#/route can be root; any other URL returns false.
        if (url.indexOf("reader.example") == -1) {
            return false;
        }

        if (url.indexOf("index.html") == -1) {
            return false;
        }
        int idx = url.indexOf("#/");
        if (idx < 0) {
            return false;
        } else {
            // Keeps the text after "#". For ".../app/index.html#/mine" this gives "/mine", which
            // is in the filters, but "#/book/12" gives "/book/12", which is not.
            url = url.substring(idx + 1);
        }

        return mRootUrlFilters.containsKey(url);
    }

    @Override
    public void onBackPressed() {
        if ( isRootView() ) {
            ++mBackpressedTimes;
            doBackPressed();
        }
        else if (mWebView.canGoBack()) {
            mBackpressedTimes = 0;
            mWebView.goBack();
        } else {
            mBackpressedTimes = 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        hide();
        registerReceiver();

        mUpdateChecker = new UpdateChecker(this);

        mWebView = findViewById(R.id.web);
        // The bridge and client are set before any URL loads. The client's callbacks write
        // mBrowserContext.mTrusted, and the interface must be registered before the page that uses
        // it loads.
        mBrowserContext = new BrowerContext(this, mWebView);
        mWebView.addJavascriptInterface(mBrowserContext, "native");
        mWebView.setWebViewClient(new KWebViewClient());
        configWebView(mWebView);

        initRootUrlFilters();
        // Must run before handleIntent, since the first load builds its query string from these
        // params.
        initRootUrlParams();
        mUpdateChecker.checkUpdate();

        handleIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        unregisterReceiver();
        super.onDestroy();
    }

    public void onDownload(View vw) {
        startByScheme(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent makes getIntent return the latest intent. Result intents reach the bridge
        // without reloading the page.
        setIntent(intent);
        handleIntent(intent);
    }

    public void onPayResult(Intent intent) {
        String transaction = intent.getStringExtra("transaction");
        // A missing code defaults to 0, which the bridge treats as success.
        int status = intent.getIntExtra("code", 0);

        mBrowserContext.onPayResult(transaction, status);
    }

    public void onShareResult(Intent intent) {
        String transaction = intent.getStringExtra("transaction");
        int status = intent.getIntExtra("code", 0);

        mBrowserContext.onShareResult(transaction, status);
    }

    public void onStartBrowser(Intent intent) {
        String path = intent.getStringExtra("path");
        // For "/app/index.html#/book" this yields
        // "/app/index.html?fromPage=h5_android_app&…&_v=<millis>#/book". Parameter order follows
        // the HashMap.
        path = setupInfo(path);
        String url = mHost + path;
        mWebView.loadUrl(url);
    }

    public void openWechat(String url) {
        try {
            //启动微信
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setMixedContentMode(WebSettings webSettings, String value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int mode = -1;
            // null and "never" both mean never allow. Any unrecognized value leaves mode at -1,
            // and the setting is not changed.
            if (value == null || "never".equals(value)) {
                mode = WebSettings.MIXED_CONTENT_NEVER_ALLOW;
            }
            else if ("always".equals(value)) {
                mode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW;
            } else if ("compatibility".equals(value)) {
                mode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE;
            }

            if ( mode > -1 ) {
                webSettings.setMixedContentMode(mode);
            }
        }
    }

    public String setupInfo(String url) {
        // The hash is split off first so the parameters go before it. For "/a?x=1#/b", hashParts
        // is ["/a?x=1", "/b"] and parts is ["/a", "x=1"].
        String hashParts[] = url.split("#");
        String targetUrl = hashParts[0];

        String parts[] = targetUrl.split("\\?");
        StringBuilder sb = new StringBuilder();
        sb.append(parts[0]);

        boolean isFirst = true;
        // Refreshes "_v" first, so the map always has at least one entry and the loop below always
        // writes the "?".
        updateRootUrlParams();
        for (Map.Entry<String, String> entry : mRootUrlParams.entrySet()) {
            if (isFirst) {
                sb.append("?");
                isFirst = false;
            } else {
                sb.append("&");
            }
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
        }

        // Appends the caller's own query after the added parameters. In the example above it adds
        // "&x=1", giving "/a?fromPage=…&x=1#/b".
        for (int i = 1; i < parts.length; i++) {
            if (!isFirst) {
                sb.append("&");
                isFirst = true;
            } else {
                sb.append("?");
            }
            sb.append(parts[i]);
        }

        for (int i = 1; i < hashParts.length; i++) {
            sb.append("#");
            sb.append(hashParts[i]);
        }

        return sb.toString();

    }

    public void updateRootUrlParams() {
        // The current time in milliseconds gives each start load a different URL.
        mRootUrlParams.put("_v", String.valueOf(System.currentTimeMillis()));
    }
}
