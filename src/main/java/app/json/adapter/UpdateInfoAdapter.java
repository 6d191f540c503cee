/*
 * Converts between UpdateInfo and JSON for the network layer: getData parses the object stored
 * under the key through UpdateInfo.parseJson, and putData stores UpdateInfo.toJson under the key,
 * writing nothing when the value is null.
 */
package app.json.adapter;

import app.json.model.UpdateInfo;
import app.network.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfoAdapter extends ApiResponse {
  @Override
  public Object getData(JSONObject source, String keyName) throws JSONException {
    JSONObject obj = source.getJSONObject(keyName);
    UpdateInfo info = new UpdateInfo(); 
    info.parseJson(obj);

    return info;
  }

  @Override
  public void putData(JSONObject source, String keyName, Object data) throws JSONException {
    UpdateInfo info = (UpdateInfo) data;

    if(info != null) {
      source.put(keyName, info.toJson());
    }
  }

  public UpdateInfoAdapter() {
    super("error", "", null);
  }
}
