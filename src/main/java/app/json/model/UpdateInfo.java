package app.json.model;

import app.network.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo implements ApiResponse.Marker {
  public long versionCode;
  public String url, title, description;

  public void parseJson(JSONObject source) throws JSONException {
    source.getString("versionName");
    versionCode = source.getLong("versionCode");

    url = source.getString("url");
    title = source.getString("title");
    description = source.getString("description");
  }
}
