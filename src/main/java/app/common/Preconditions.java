/*
 * Keeps the app's SharedPreferences in a static field and turns false conditions into
 * ActionException or JsonValueException carrying an error code. edit, getJson and getUuid all read
 * prefs, so prefs must be assigned before any of them is called, or they throw
 * NullPointerException.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import app.download.ActionException;
import app.json.JsonValueException;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks that throw the app's error codes, and the app's one SharedPreferences ("localStorage"),
 * which KApplication opens into prefs.
 */
public class Preconditions {
    public static SharedPreferences prefs;

    public static SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    /**
     * Returns null when the key was never stored; stored text that isn't a JSON object makes the
     * constructor throw JSONException.
     */
    public static JSONObject getJson(String key) throws JSONException {
        String text = prefs.getString(key, null);
        return text == null ? null : new JSONObject(text);
    }

    public static void check(boolean condition, String code) throws ActionException {
        if (!condition) {
            throw new ActionException(code, code);
        }
    }

    /**
     * The code doubles as the detail, so a caller with no extra text reports the code alone.
     */
    public static void checkJson(boolean condition, String code) throws JsonValueException {
        checkJsonWithDetail(condition, code, code);
    }

    public static void checkJsonWithDetail(boolean condition, String code, String detail)
            throws JsonValueException {
        if (!condition) {
            throw new JsonValueException(code, detail);
        }
    }

    public static String newSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The id is made on the first call and committed at once, so every later read of the same
     * preferences gets the same value.
     */
    public static String getUuid(Context context) {
        String uuid = prefs.getString("g.uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            edit().putString("g.uuid", uuid).commit();
        }
        return uuid;
    }

    /**
     * Falls back to an empty string when the package manager doesn't know this package.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
