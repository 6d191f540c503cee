/*
 * Envelope for replies of the form {stat, message, data}. parse fills the three fields from a
 * JSONObject, and toString writes them back out. getData and putData are the hooks through which
 * data is read and written.
 */
package app.network;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse<T>
{
  public static interface Marker { }
  
  public String stat;
  public String message;
  public T data;
  
  public static String getStringOrDefault(JSONObject jsonObject, String key, String defaultValue)
  {
    String result = defaultValue;
    try
    {
      result = jsonObject.getString(key);
    }
    catch (JSONException e)
    {
    }
    
    return result;
  }
  
  /**
   * The cast is unchecked because T is erased, so data of any JSON type is stored here.
   */
  public T getData(JSONObject jsonObject, String key) throws JSONException
  {
    return (T) jsonObject.get(key);
  }
  
  public void putData(JSONObject jsonObject, String key, T value) throws JSONException
  {
    jsonObject.put(key, value);
  }
  
  public void parse(JSONObject json)
  {
    // A missing stat becomes networkError, a missing message becomes empty, and missing data
    // becomes null.
    stat = getStringOrDefault(json, "stat", "networkError");
    message = getStringOrDefault(json, "message", "");
    try
    {
      data = getData(json, "data");
    }
    catch (JSONException e)
    {
      data = null;
    }
  }
  
  @Override
  public String toString()
  {
    String result;
    try
    {
      JSONObject json = new JSONObject();
      json.put("stat", stat);
      json.put("message", message);
      putData(json, "data", data);
      result = json.toString();
    }
    catch (JSONException e)
    {
      // Fallback so toString still returns valid JSON when building the object fails.
      result = "{\"stat\":\"jsonError\"}";
    }
    
    return result;
  }
  
  public ApiResponse(String stat, String message, T data)
  {
    this.stat = stat;
    this.message = message;
    this.data = data;
  }
  
  /**
   * Until parse runs, stat reads error.
   */
  public ApiResponse()
  {
    this.stat = "error";
    this.message = "";
    this.data = null;
  }
}
