/*
 * Receives WeChat SDK payment callbacks. The launching intent and any new intent go to
 * IWXAPI.handleIntent, which calls onResp. Only pay responses open BrowserActivity with action
 * "payResult", the transaction and the error code. Every response then finishes the activity.
 */
package cn.lorlemex.book.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.lorlemex.book.app.R;
import cn.lorlemex.book.app.browser.BrowserActivity;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    public IWXAPI api;
    @Override
    public void onReq(BaseReq baseReq) {}

    @Override
    public void onResp(BaseResp resp) {
        Log.d("bookapp.wxpay", "onPayFinish, errCode = " + resp.errCode);

        // Responses of any other type open nothing.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            openPayResult(resp.transaction, resp.errCode);
        }

        finish();
    }

    public void openPayResult(String transaction, int errCode) {
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra("action", "payResult");
        intent.putExtra("transaction", transaction);
        intent.putExtra("code", errCode);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_pay_entry);

        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest callback intent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }
}
