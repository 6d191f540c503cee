/*
 * Holds the shared OkHttpClient and base address that ApiRequest uses. It also builds GET URLs
 * from a path and a JSONObject of parameters, and builds error replies in the server's own shape.
 */
package app.network;

import android.content.Context;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient
{
  /**
   * Must be assigned before an ApiRequest is created or buildUrl gets a relative path, since both
   * read it.
   */
  public static ApiClient instance;
  
  public String baseUrl = "https://service.example";
  public OkHttpClient client;
  
  public ApiClient(Context context)
  {
    // Allows modern TLS, compatible TLS and plain HTTP connections.
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    builder.connectionSpecs(Arrays.asList(
        ConnectionSpec.MODERN_TLS,
        ConnectionSpec.COMPATIBLE_TLS,
        ConnectionSpec.CLEARTEXT
    ));
    client = new OkHttpClient(builder);
  }
  
  public static String buildUrl(String url, JSONObject param)
  {
    // A path not starting with http is appended to baseUrl, so "/items" becomes baseUrl followed
    // by "/items".
    if (!url.startsWith("https") && !url.startsWith("http"))
      url = instance.baseUrl + url;
    
    String paramString = "";
    if (param != null)
    {
      StringBuilder kv = new StringBuilder();
      // Each non-null value is written with its toString and joined by &. With {"id":3,"q":"x"}
      // the query is id=3&q=x, in key iteration order.
      for (Iterator i = param.keys(); i.hasNext(); )
      {
        if (kv.length() > 0) kv.append("&");
        String key = (String)i.next();
        Object value = null;
        try { value = param.get(key); } catch (JSONException e) { }
        if (value != null)
        {
          kv.append(key);
          kv.append("=");
          kv.append(value);
        }
      }
      paramString = kv.toString();
    }
    
    // A ? after the first character means a query already exists, so parameters follow an &;
    // otherwise ? starts the query. A null param still leaves the trailing separator.
    if (url.indexOf("?") > 0)
      return url + "&" + paramString;
    else
      return url + "?" + paramString;
  }
  
  /**
   * Built in the server's reply shape so ApiResponse.parse reads local errors the same way.
   */
  public static JSONObject errorJson(String stat, String errorMessage)
  {
    JSONObject result = new JSONObject();
    try
    {
      result.put("stat", stat);
      result.put("message", errorMessage);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    return result;
  }
}
