// Stand-in for WeChat's open SDK, which is served only as an AAR and talks to the WeChat app, not here.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

/** An answer from WeChat; it travels to the app's entry activity as the intent's extras. */
public class BaseResp {
    public static final int ERR_USER_CANCEL = -2;

    public int type;
    public int errCode;
    public String errStr;
    public String transaction;

    public BaseResp(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void toBundle(Bundle bundle) {
        bundle.putInt("_wxresp_type", type);
        bundle.putInt("_wxresp_errcode", errCode);
        bundle.putString("_wxresp_errstr", errStr);
        bundle.putString("_wxresp_transaction", transaction);
    }

    /** Null where the bundle holds no answer. */
    public static BaseResp fromBundle(Bundle bundle) {
        if (bundle == null || !bundle.containsKey("_wxresp_type")) {
            return null;
        }
        BaseResp resp = new BaseResp(bundle.getInt("_wxresp_type"));
        resp.errCode = bundle.getInt("_wxresp_errcode");
        resp.errStr = bundle.getString("_wxresp_errstr");
        resp.transaction = bundle.getString("_wxresp_transaction");
        return resp;
    }
}
