/*
 * Holds a list of splash items and converts a single item to and from JSON; the adapter loops over
 * the list and calls these static helpers once per element. fromJson requires every item field and
 * each target's type and uri, because the get* calls throw JSONException when a key is missing.
 * Only dependence is optional, in both directions.
 */
package app.json.model;

import app.network.ApiResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashConfig implements ApiResponse.Marker {
  public ArrayList<SplashItem> items;

  public static class SplashTarget {
    public String type;
    public String uri;
    public String dependence;
  }

  public static class SplashItem {
    public long duration, minTick, cTime, mTime;
    public long beginTime, endTime;
    public ArrayList<SplashTarget> targets;
    public String image;
    public int right;
  }

  static public SplashItem fromJson(final JSONObject source) throws JSONException {
    SplashItem item = new SplashItem();
    item.duration = source.getLong("duration");
    item.image = source.getString("image");
    item.minTick = source.getLong("minTick");
    item.cTime = source.getLong("cTime");
    item.mTime = source.getLong("mTime");
    item.right = source.getInt("right");
    item.beginTime = source.getLong("beginTime");
    item.endTime = source.getLong("endTime");

    JSONArray targets = source.getJSONArray("targets");
    ArrayList<SplashTarget> objs = new ArrayList<>(targets.length());

    for(int i = 0; i < targets.length(); i++) {
      JSONObject obj = targets.getJSONObject(i);
      SplashTarget t = new SplashTarget();
      t.type = obj.getString("type");
      t.uri = obj.getString("uri");

      // An absent dependence stays null; toJson then omits the key, so an item without it
      // round-trips unchanged.
      if(obj.has("dependence")) {
        t.dependence = obj.getString("dependence");
      }

      objs.add(t);
    }

    item.targets = objs;
    return item;
  }

  /**
   * Mirrors fromJson key for key; org.json's put removes a key whose value is null, so a null
   * image, type or uri is left out of the result.
   */
  static public JSONObject toJson(final SplashItem item) throws JSONException {
    JSONObject source = new JSONObject();

    source.put("duration", item.duration);
    source.put("image", item.image);
    source.put("minTick", item.minTick);
    source.put("cTime", item.cTime);
    source.put("mTime", item.mTime);
    source.put("right", item.right);
    source.put("beginTime", item.beginTime);
    source.put("endTime", item.endTime);

    JSONArray targets = new JSONArray();

    for(int i = 0; i < item.targets.size(); i++) {
      JSONObject obj = new JSONObject();
      SplashTarget t = item.targets.get(i);

      obj.put("type", t.type);
      obj.put("uri", t.uri);

      if(t.dependence != null) {
        obj.put("dependence", t.dependence);
      }

      // The indexed put fills positions 0 to n-1 in order, the same as appending.
      targets.put(i, obj);
    }

    source.put("targets", targets);
    return source;
  }
}
