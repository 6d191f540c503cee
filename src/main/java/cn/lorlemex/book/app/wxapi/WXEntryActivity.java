/*
 * Receives WeChat SDK callbacks for share requests. onCreate and onNewIntent pass the incoming
 * intent to IWXAPI.handleIntent, which calls onReq or onResp. onResp looks up the response's
 * transaction in ShareManager's entries. When an entry exists, it opens BrowserActivity with
 * action "shareResult", that transaction and the error code. In every case it then finishes.
 */
package cn.lorlemex.book.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.share.ShareEntry;
import app.share.ShareManager;

import cn.lorlemex.book.app.R;
import cn.lorlemex.book.app.browser.BrowserActivity;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public IWXAPI api;
    @Override
    public void onReq(BaseReq baseReq) {
        // Only logs the transaction of an incoming request; nothing else handles it.
        Log.d("bookapp.wx", String.format("response(%s)", baseReq.transaction));
    }

    @Override
    public void onResp(BaseResp baseResp) {
        String respInfo = String.format("response(%s):%d => %s", baseResp.transaction, baseResp.errCode, baseResp.errStr);
        Log.d("bookapp.wx", respInfo);

        ShareManager manager = ShareManager.instance;
        String transaction = baseResp.transaction;
        // A response whose transaction has no matching entry opens nothing.
        ShareEntry entry = manager.entries.get(transaction);
        if (null != entry) {
            openShareResult(entry.transaction, baseResp.errCode);
        }

        // Runs whether or not a result page was opened, so this activity never stays on the back
        // stack.
        finish();
    }

    public void openShareResult(String transaction, int errCode) {
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra("action", "shareResult");
        intent.putExtra("transaction", transaction);
        intent.putExtra("code", errCode);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the layout used by the payment entry activity.
        setContentView(R.layout.activity_wx_pay_entry);

        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");

        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest callback.
        setIntent(intent);
        api.handleIntent(intent, this);
    }
}
