/*
 * Converts splash configuration between JSON and SplashConfig for the network layer. getData reads
 * the object under the given key and parses each element of its "item" array through
 * SplashConfig.fromJson. putData writes the same {"item": [...]} shape back, so the output of one
 * can be read by the other.
 */
package app.json.adapter;

import app.json.model.SplashConfig;
import app.network.ApiResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashConfigAdapter extends ApiResponse {
  @Override
  public Object getData(JSONObject source, String keyName) throws JSONException {
    JSONObject object = source.getJSONObject(keyName);
    SplashConfig config = new SplashConfig();
    JSONArray items = object.getJSONArray("item");

    config.items = new ArrayList<>(items.length());

    for(int i = 0; i < items.length(); i++) {
      SplashConfig.SplashItem item = SplashConfig.fromJson(items.getJSONObject(i));
      config.items.add(item);
    }

    return config;
  }

  @Override
  public void putData(JSONObject source, String keyName, Object data) throws JSONException {
    SplashConfig config = (SplashConfig) data;

    // A null config writes nothing, so the key stays absent.
    if(config != null) {
      JSONArray items = new JSONArray();
      for(SplashConfig.SplashItem item : config.items) {
        items.put(SplashConfig.toJson(item));
      }
      source.put(keyName, new JSONObject().put("item", items));
    }
  }

  public SplashConfigAdapter() {
    super("error", "", null);
  }
}
