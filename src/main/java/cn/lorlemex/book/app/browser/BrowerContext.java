/*
 * Bridges JavaScript calls from the app's WebView to native actions and sends each answer back to
 * the page. A page calls request with a transaction id, an action name and a JSON message. obtain
 * registers a Promise under that id, doService picks the handler by lowercased action, and the
 * handler resolves or rejects it. pay and share only start the work through ShareManager. Their
 * outcome returns later through onPayResult or onShareResult, which find the Promise by id. Every
 * resolve or reject ends in promise(), which runs a script in the page and drops the id from
 * mPromises.
 */
package cn.lorlemex.book.app.browser;

import app.common.Preconditions;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.download.ActionException;
import app.json.JsonType;
import app.json.JsonMapper;
import app.json.JsonValue;
import app.json.JsonValueException;
import app.share.ShareManager;

import cn.lorlemex.book.app.ic.InfoC;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowerContext {
    public static String TAG = "storyapp.browser";
    public Context mCtx;
    public WebView mWeb;
    /**
     * Pending promises keyed by transaction id. The map is synchronized because request runs on
     * the WebView's JavaScript bridge thread, while results from intents arrive on the main
     * thread.
     */
    public Map<String, Promise> mPromises;
    // set by the page's client: true while the WebView shows one of the app's own pages
    public volatile boolean mTrusted;


    @JsMethod
    public void getUDID(JsonValue value, Promise promise) {
        // Answers synchronously with the device id. A failure from getUuid becomes a rejection
        // carrying its code and detail.
        try {
            String udid = Preconditions.getUuid(mCtx);
            JsonValue result = JsonMapper.toJsonValue(udid);

            promise.resolve(result);
        } catch (ActionException e) {
            promise.reject(e.code, e.detail);
        }
    }

    @JsMethod
    public void pay(JsonValue value, Promise promise) {
        try {
            // Every field except extData is required, so one missing key throws and rejects the
            // promise. The JSON key "package" is read into packageValue because package is a Java
            // keyword.
            String appid = value.getString("appid");
            String partnerid = value.getString("partnerid");
            String prepayid = value.getString("prepayid");
            String noncestr = value.getString("noncestr");
            String timestamp = value.getString("timestamp");
            String packageValue = value.getString("package");
            String sign = value.getString("sign");
            String extData = value.optString("extData", "");

            // The promise stays pending after this call. ShareManager is handed the transaction
            // id, and the result comes back through onPayResult with that same id.
            ShareManager.instance.newRequest(promise.getId())
                    .pay(appid, partnerid, prepayid,
                            noncestr, timestamp, packageValue, sign, extData);
        } catch (ActionException e) {
            promise.reject(e.code, e.detail);
        }
    }

    @JavascriptInterface
    public void request(String transaction, String action, String message) {
        // The promise is registered before the trust check so that even a denied or malformed
        // request gets a rejection the page can match to its transaction.
        Promise promise = obtain(transaction);

        try {
            // Pages outside mHost fail here. Like a JSON parse error, this ends in the catch
            // below, which rejects with the exception's code.
            Preconditions.check(mTrusted, "accessDenied");
            // the payload may carry payment data, so only the action is logged
            Log.d(TAG, String.format("request:%s", action));
            JsonValue value;
            try {
                JSONObject object = new JSONObject(message);
                value = new JsonValue(JsonType.object, object);
            } catch (JSONException e) {
                throw new JsonValueException("parseError", e);
            }

            // Action names are matched case-insensitively, so "getUDID" and "GetUdid" both reach
            // the "getudid" case.
            doService(action.toLowerCase(), value, promise);
        } catch (ActionException e) {
            promise.reject(e.code, e.detail);
        }
    }

    @JsMethod
    public void setUserId(JsonValue value, Promise promise) {
        try {
            // A missing uid is stored as "-1" in both the preference "g.uid" and InfoC.userId. Any
            // exception, not just ActionException, is turned into an "error" rejection.
            long uid = value.optLong("uid", -1);
            Preconditions.edit().putString("g.uid", "" + uid).commit();
            InfoC.userId = "" + uid;
            promise.resolve();
        } catch (Exception e) {
            promise.reject("error", e.getMessage());
        }
    }

    @JsMethod
    public void share(JsonValue value, Promise promise) {
        try {
            JsonValue v = value.getValue("scene");
            Preconditions.check(v.type == JsonType.number, "wrongType");
            // JSON numbers are expected to be held as Long here. A scene of 1 becomes int 1 after
            // the type check above.
            int scene = ((Long) v.value).intValue();
            String url = value.getString("url");
            String title = value.getString("title");
            String description = value.optString("description", "");

            // Like pay, this only starts the share. The answer arrives later through onShareResult
            // under promise.getId().
            ShareManager.instance.createEntry(promise.getId(), scene)
                    .shareWebpage(url, title, description);
        } catch (ActionException e) {
            promise.reject(e.code, e.detail);
        }
    }

    public BrowerContext(Context ctx, WebView web) {
        this.mCtx = ctx;
        this.mWeb = web;
        this.mPromises = Collections.synchronizedMap(new HashMap<>());
    }

    public void doService(String action, JsonValue value, Promise promise) {
        // Case labels must stay lowercase because request lowercases the action before dispatch.
        switch (action) {
            case "pay":
                pay(value, promise);
                break;

            case "getudid":
                getUDID(value, promise);
                break;

            case "setuserid":
                setUserId(value, promise);
                break;

            case "share":
                share(value, promise);
                break;

            default:
                // Unknown actions reject with code "notSupported" and the action name as the
                // message.
                promise.reject("notSupported", action);
                break;
        }
    }

    public Promise get(String id) {
        return mPromises.get(id);
    }

    /**
     * A repeated transaction id replaces the earlier pending promise, so a late result for the old
     * one would reach the new one.
     */
    public Promise obtain(String id) {
        Promise promise = new Promise(this, id);
        mPromises.put(id, promise);
        return promise;
    }

    public void onPayResult(String id, int status) {
        Promise promise = get(id);
        // A result for an id that is already released or was never registered is ignored.
        if (promise != null) {
            // Status 0 means success. Any other value rejects with code "error" and an empty
            // message.
            if (status != 0) {
                promise.reject("error");
            } else {
                promise.resolve();
            }
        }
    }

    public void onShareResult(String id, int status) {
        Promise promise = get(id);
        if (promise != null) {
            if (status != 0) {
                // The status is kept in the message, so a status of -2 rejects with "code:-2".
                promise.reject("error", "code:" + status);
            } else {
                promise.resolve();
            }
        }
    }

    public void promise(String transaction, String result) {
        // The serialized Promise JSON is placed verbatim as the argument of the page's
        // __kso_native_invoke callback.
        final String script = "javascript:window.__kso_native_invoke(" + result + ");";
        // loadUrl is posted to the WebView's thread because this can be called from the bridge
        // thread.
        mWeb.post(new Runnable() {
            @Override
            public void run() {
                mWeb.loadUrl(script);
            }
        });
        // The id is released at once, before the posted script runs, so no second answer can be
        // sent for this transaction.
        release(transaction);
    }

    public void release(String id) {
        if (mPromises.containsKey(id)) {
            mPromises.remove(id);
        }
    }
}
