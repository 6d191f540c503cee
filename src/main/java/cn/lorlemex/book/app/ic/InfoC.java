/*
 * Sends analytics events as static, process-wide state. init must run first: it stores the
 * context, creates the response listener, and fills uuid, version, userId and the OS fields. Each
 * report call builds a flat map from the shared fields, the page name and the non-null fields of a
 * Params object. It turns the map into a query string, base64-encodes it, wraps it in JSON under
 * "d", and posts it through ApiRequest. The Listener only logs success.
 */
package cn.lorlemex.book.app.ic;

import app.common.Preconditions;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import app.network.ApiRequest;
import app.network.ApiResponse;
import app.network.ResponseCallback;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoC {
    public static Context sContext;
    public static Listener sListener;
    /**
     * Created once when the class loads, so every report from this process shares one session id.
     */
    public static String sessionId = Preconditions.newSessionId();
    public static final String fromPage = "h5_android_app";

    public static String action = "reader_novel";
    public static String channel = "";
    public static String prevAction = "";
    public static String dm = "/2019/reader/client/app";
    public static String taskId = "18001137";
    public static String manufacturer = Build.MANUFACTURER.toLowerCase();
    public static String brand = Build.BRAND.toLowerCase();
    public static String model = Build.MODEL.toLowerCase();
    public static String osType = "android";
    public static String osVersionName = "";
    public static String osVersionCode = "";
    public static String uuid;
    public static String version;
    public static String userId;
    public static String guid = "";
    public static String hdid = "";
    public static String workboard = "";

    public static void init(Context context) {
        sContext = context;
        sListener = new Listener();
        uuid = Preconditions.getUuid(context);
        version = Preconditions.getVersion(context);
        userId = Preconditions.prefs.getString("g.uid", "");
        // Both OS fields get the device name from Build.DEVICE.
        osVersionCode = osVersionName = Build.DEVICE;
    }

    public static void report(String page, Params params) {
        Map<String, Object> obj = makeParams(page, params);
        // Set after makeParams, so p3 in each event is the page of the previous report. On the
        // first report it is empty.
        prevAction = page;
        String data = encode(obj);
        JSONObject json = new JSONObject();
        // Uses the listener created by init, so report depends on init having run.
        ApiRequest api = new ApiRequest<>(sListener, new ApiResponse<>());
        try {
            json.put("v", "D1S1E1");
            json.put("d", data);
            api.execute("https://outside.reader.example/dot-report/readerv6internet/infos.ads", json);
        } catch (JSONException e) {
            // A JSON failure is handed to api.fail instead of being thrown to the caller.
            api.fail("badParams", e.getMessage());
        }
    }

    public static String encode(Map<String, Object> params) {
        return base64EncodeURI(toQuery(params));
    }

    public static Map<String, Object> makeParams(String page, Params params) {
        Map<String, Object> obj = new HashMap<>();
        obj.put("dm", dm);
        obj.put("action", action);
        obj.put("sessionId", sessionId);
        obj.put("brand", brand);
        obj.put("manufacturer", manufacturer);
        obj.put("model", model);
        obj.put("osType", osType);
        obj.put("osVersionName", osVersionName);
        obj.put("osVersionCode", osVersionCode);
        obj.put("guid", guid);
        obj.put("hdid", hdid);
        obj.put("uuid", uuid);
        obj.put("version", version);
        obj.put("channel", channel);
        obj.put("workboard", workboard);
        obj.put("userid", userId);
        obj.put("taskId", taskId);
        obj.put("p0", fromPage);
        obj.put("p1", page);
        obj.put("p2", userId);
        obj.put("p3", prevAction);
        // Event time in epoch milliseconds.
        obj.put("ct", (new Date()).getTime());
        // Params values are added last and only when non-null; none of its field names collide
        // with the keys above.
        parseParams(Params.class, params, obj);
        return obj;
    }

    public static void parseParams(Class<?> clz, Object obj, Map<String, Object> map) {
        // Declared fields of clz only: makeParams passes Params, whose fields each subclass fills
        // in, so a subclass's own fields are not reported.
        Field[] fields = clz.getDeclaredFields();
        for (Field f: fields) {
            // Skips synthetic fields so that only the declared Params fields become keys.
            if (f.isSynthetic()) continue;
            f.setAccessible(true);
            Object value = getValue(obj, f);
            if (null != value) {
                map.put(f.getName(), value);
            }
        }
    }

    public static String toQuery(Map<String, Object> params) {
        StringBuilder builder = new StringBuilder();
        // HashMap iteration order is unspecified, so the order of pairs in the query can vary
        // between events.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = encodeURIComponent(entry.getValue());
            // Null values, such as uuid or version before init, are dropped entirely. Keys are
            // written unescaped.
            if (null == value)
                continue;
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(key);
            builder.append('=');
            builder.append(value);
        }
        return builder.toString();
    }

    public static Object getValue(Object obj, Field field) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            // An inaccessible field is reported as an empty string instead of being dropped.
            return "";
        }
    }

    // Replaces the query separators so a value cannot break the query string.
    public static String encodeURIComponent(Object value) {
        if (null == value) {
            return null;
        }
        String str = value.toString();
        // replaceAll takes a regex, hence the escaped "?". Example: "a=b&c?" becomes "a#b**c^".
        return str
            .replaceAll("=", "#")
            .replaceAll("&", "**")
            .replaceAll("\\?", "^")
        ;
    }

    public static String base64EncodeURI(String source) {
        // Encodes with the platform default charset.
        byte[] bytes = source.getBytes();
        // URL-safe alphabet, no line breaks, no '=' padding.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void report(String page) {
        // Every Params field is null here, so only the shared fields and the page are sent.
        report(page, new Params());
    }

    static class Listener implements ResponseCallback<ApiResponse> {

        public Listener() {}

        @Override
        public void onResponse(ApiResponse response) {
            Log.d("stat", "ok");
        }
    }
}
