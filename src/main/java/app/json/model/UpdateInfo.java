/*
 * Carries an app update description (version name and code, url, title, description) and converts
 * it to and from a flat JSON object. UpdateInfoAdapter calls parseJson and toJson, and toString
 * prints the toJson text.
 */
package app.json.model;

import app.network.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo implements ApiResponse.Marker {
  public long versionCode;
  public String versionName, url, title, description;

  /**
   * Every key is required: a missing one throws JSONException and leaves the fields read before it
   * already set.
   */
  public void parseJson(JSONObject source) throws JSONException {
    versionName = source.getString("versionName");
    versionCode = source.getLong("versionCode");

    url = source.getString("url");
    title = source.getString("title");
    description = source.getString("description");
  }

  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("versionName", versionName);
    json.put("versionCode", versionCode);
    json.put("url", url);
    json.put("title", title);
    json.put("description", description);
    return json;
  }

  @Override
  public String toString() {
    String result;
    try {
      result = toJson().toString();
    } catch (JSONException e) {
      // The fallback keeps toString returning valid JSON.
      result = "{}";
    }

    return result;
  }
}
