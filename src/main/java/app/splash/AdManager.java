/*
 * Manages splash ads: onResponse keeps the server's ads that are active now, sorts them by
 * priority, stores them under adv.splash with index 0, and hands the first to every listener.
 * Later, nextSplashAd reads that list back and returns the next ad in order until it runs out or
 * the list is older than eight hours. openLink launches an ad's target; getInstance gives one
 * shared manager.
 */
package app.splash;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.download.ActionException;
import app.json.adapter.SplashConfigAdapter;
import app.json.model.SplashConfig;
import app.network.ResponseCallback;

import app.common.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManager implements ResponseCallback {
    public interface AdListener {
        void onAdLoaded(SplashConfig.SplashItem splashItem);
        void onAdError(String message);
    }

    /**
     * Stored form of the ad list: time is when onResponse saved it in milliseconds, index the
     * position last handed out.
     */
    static class SplashCache {
        public long time = 0;
        public int index = 0;
        public List<SplashConfig.SplashItem> ads = new ArrayList<>();

        public SplashCache() {}
    }

    public static AdManager instance = null;
    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Notified in the order added; adding or removing a listener during a notify call would throw
     * ConcurrentModificationException.
     */
    public ArrayList<AdListener> listeners = new ArrayList<>();

    public SplashConfig.SplashItem nextSplashAd() {
        final long now = new Date().getTime();
        SplashCache cache;
        // Any failure reading the stored JSON, including a missing entry, leaves an empty cache so
        // the method returns null.
        try {
            JSONObject data = Preconditions.getJson("adv.splash");
            cache = new SplashCache();
            cache.index = data.getInt("index");
            cache.time = data.getLong("time");
            final JSONArray ads = data.getJSONArray("ads");
            for (int i = 0; i < ads.length(); i++) {
                cache.ads.add(SplashConfig.fromJson(ads.getJSONObject(i)));
            }
        } catch (JSONException ignored) {
            cache = new SplashCache();
        } catch (Exception ignored) {
            cache = new SplashCache();
        }

        int index = 0;
        // A negative stored index restarts at 0. Example with 3 ads saved at index 0: calls return
        // ads 1, then 2, then null once index reaches 3.
        if (cache.index >= 0) {
            index = cache.index + 1;
        }

        if (cache.ads.size() > 0 && index < cache.ads.size()) {
            // 8 * 3600 * 1000 is 28,800,000 ms; saveCache keeps the original time, so handing out
            // ads does not extend the eight hours.
            if (cache.time > 0 && now - cache.time > 8 * 3600 * 1000) {
                // 缓存超过8小时
                return null;
            } else {
                // The advanced index is saved before returning so the next call moves on.
                cache.index = index;
                saveCache(cache);
                return cache.ads.get(index);
            }
        } else {
            return null;
        }

    }

    /**
     * Writes the same JSON layout nextSplashAd reads; on JSONException nothing is written and the
     * previous entry stays.
     */
    public static void saveCache(SplashCache cache) {
        try {
            JSONObject data = new JSONObject();
            data.put("index", cache.index);
            data.put("time", cache.time);
            JSONArray ads = new JSONArray();
            for (int i = 0; i < cache.ads.size(); i++) {
                ads.put(SplashConfig.toJson(cache.ads.get(i)));
            }
            data.put("ads", ads);
            Preconditions.edit().putString("adv.splash", data.toString()).commit();
        } catch (JSONException ignored) {

        }
    }

    public void notifyAd(SplashConfig.SplashItem item) {
        for (AdListener listener : listeners) {
            listener.onAdLoaded(item);
        }
    }

    public void notifyError(String err) {
        for (AdListener listener : listeners) {
            listener.onAdError(err);
        }
    }

    @Override
    public void onResponse(Object obj) {
        SplashConfigAdapter adapter = (SplashConfigAdapter) obj;
        SplashConfig.SplashItem item = null;
        String err = adapter.stat;
        // Exact, case-sensitive match on OK; any other stat, including null, goes to notifyError
        // unchanged.
        if ("OK".equals(err)) {
            SplashConfig config = (SplashConfig) adapter.data;
            List<SplashConfig.SplashItem> items = config.items;
            List<SplashConfig.SplashItem> validItems = new ArrayList<>();

            // Ad begin and end times are compared in seconds, while the cached time below is in
            // milliseconds.
            long now = new Date().getTime() / 1000;

            for (int i = 0; i < items.size(); i++) {
                SplashConfig.SplashItem candidate = items.get(i);
                // Kept when begun and either open-ended (endTime 0 or less) or not yet ended.
                // Example: now 1000, begin 900, end 0 kept; end 950 dropped.
                if (now >= candidate.beginTime
                        && (candidate.endTime <= 0 || now <= candidate.endTime)) {
                    validItems.add(candidate);
                }
            }
            Collections.sort(validItems, new AdPriorityComparator(this));

            try {
                JSONObject data = new JSONObject();
                // Index 0 marks the first item as already shown, since it is delivered below;
                // nextSplashAd therefore starts at item 1.
                data.put("index", 0);
                data.put("time", new Date().getTime());
                JSONArray ads = new JSONArray();
                for (int i = 0; i < validItems.size(); i++) {
                    ads.put(SplashConfig.toJson(validItems.get(i)));
                }
                data.put("ads", ads);
                Preconditions.edit().putString("adv.splash", data.toString()).commit();
            } catch (JSONException ignored) {

            }

            if (validItems.size() > 0) {
                item = validItems.get(0);
            }
            if (item != null) {
                notifyAd(item);
                return;
            } else {
                // An OK response with no currently valid items is reported as noAd.
                err = "noAd";
            }
        }
        notifyError(err);
    }

    /**
     * Opens an ad target: deeplink needs its dependence package, if named, installed; httplink
     * opens directly; each failure becomes an ActionException with its own code.
     */
    public static void openLink(Context context, SplashConfig.SplashTarget target) throws ActionException {
        if ("deeplink".equals(target.type)) {
            if (target.dependence != null && target.dependence.trim().length() > 0) {
                final PackageManager pm = context.getPackageManager();
                boolean found = false;
                try {
                    final PackageInfo info = pm.getPackageInfo(target.dependence, 0);
                    if (info != null) {
                        found = true;
                    }
                } catch (PackageManager.NameNotFoundException ignored) {}
                if (!found) {
                    throw new ActionException("packageNotInstalled", target.dependence);
                }
            }

            String uri = target.uri;
            try {
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(uri));
                context.startActivity(i);
            } catch (ActivityNotFoundException ex) {
                throw new ActionException("deepLinkNotSupported", ex.getMessage());
            }
        } else if("httplink".equals(target.type)) {
            String uri = target.uri;
            try {
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(uri));
                context.startActivity(i);
            } catch (ActivityNotFoundException ex) {
                throw new ActionException("httpLinkNotSupported", ex.getMessage());
            }
        } else {
            // A null type also lands here, since equals with null is false.
            throw new ActionException("targetTypeNotSupported", target.type);
        }
    }
}
