// Stand-in for WeChat's open SDK, which is served only as an AAR and talks to the WeChat app, not here.
// WeChat here always answers as when the user cancels: it never shares and never pays.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean sendReq(BaseReq req) {
                BaseResp resp = new BaseResp(req.getType());
                resp.transaction = req.transaction;
                resp.errCode = BaseResp.ERR_USER_CANCEL;
                resp.errStr = "cancelled";

                // WeChat answers in the app's own wxapi entry activities.
                String entry = req.getType() == ConstantsAPI.COMMAND_PAY_BY_WX
                        ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity";
                Bundle extras = new Bundle();
                resp.toBundle(extras);
                Intent intent = new Intent()
                        .setClassName(context, context.getPackageName() + entry)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtras(extras);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                BaseResp resp = BaseResp.fromBundle(intent.getExtras());
                if (resp == null) {
                    return false;
                }
                handler.onResp(resp);
                return true;
            }
        };
    }
}
