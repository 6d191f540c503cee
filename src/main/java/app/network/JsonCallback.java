/*
 * Adapts OkHttp's callback to ResponseCallback. It reads the response body as text, parses it as a
 * JSONObject and hands that object on. Network failures and bodies that are not a JSON object
 * become errorJson replies, with stat networkError or jsonResponseError, so the receiver gets a
 * JSONObject in those cases too.
 */
package app.network;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okhttp3.internal.Util;

import okio.BufferedSource;

import kotlin.io.CloseableKt;
import kotlin.text.Charsets;

import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonCallback implements Callback
{
  public final ResponseCallback callback;
  
  @Override
  public void onFailure(Call call, IOException e)
  {
    // A connection failure becomes a networkError reply carrying the exception message.
    JSONObject result = ApiClient.errorJson("networkError", e.getMessage());
    e.printStackTrace();
    callback.onResponse(result);
  }
  
  @Override
  public void onResponse(Call call, Response response) throws IOException
  {
    ResponseBody body = response.body();
    BufferedSource source = body.source();
    String str;
    try
    {
      // Use the charset of the content type, falling back to UTF-8
      MediaType contentType = body.contentType();
      Charset charset;
      if (contentType != null)
      {
        charset = Charsets.UTF_8;
        // Charset.forName throws IllegalArgumentException subclasses for illegal or unsupported
        // names, in which case UTF-8 is kept.
        try
        {
          String charsetName = contentType.parameter("charset");
          if (charsetName != null)
            charset = Charset.forName(charsetName);
        }
        catch (IllegalArgumentException e)
        {
        }
        if (charset == null)
          charset = Charsets.UTF_8;
      }
      else
      {
        charset = Charsets.UTF_8;
      }
      // A byte order mark at the start of the body overrides the chosen charset and is consumed.
      str = source.readString(Util.readBomAsCharset(source, charset));
    }
    catch (Throwable t)
    {
      // On failure the source is closed with the error attached and the error is rethrown to
      // OkHttp; on success it is closed below, so both paths close it once.
      CloseableKt.closeFinally(source, t);
      throw t;
    }
    CloseableKt.closeFinally(source, null);
    JSONObject result;
    
    try
    {
      // A body that is not a JSON object, including an empty one, becomes a jsonResponseError
      // reply.
      result = new JSONObject(str);
    }
    catch (JSONException e)
    {
      result = ApiClient.errorJson("jsonResponseError", e.getMessage());
    }
    
    callback.onResponse(result);
  }
  
  public JsonCallback(ResponseCallback callback)
  {
    this.callback = callback;
  }
}
