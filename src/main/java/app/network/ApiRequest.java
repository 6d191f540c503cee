/*
 * Runs one GET request and hands the parsed result to a callback. execute builds the URL and
 * enqueues the call with a JsonCallback that points back to this request. JsonCallback later calls
 * onResponse with a JSONObject, which is parsed into the caller-supplied response object and
 * passed on.
 */
package app.network;

import okhttp3.Request;

import app.common.Preconditions;

import app.download.ActionException;

import org.json.JSONObject;

public class ApiRequest<T extends ApiResponse> implements ResponseCallback
{
  public T response;
  public ResponseCallback<T> callback;
  public ApiClient client;
  
  public ApiRequest(ResponseCallback<T> callback, T response)
  {
    this.client = ApiClient.instance;
    this.response = response;
    this.callback = callback;
  }
  
  public ApiRequest<T> execute(String url, JSONObject param)
  {
    try
    {
      Preconditions.check(url != null && url.length() > 0, "badParams");
      String urlString = ApiClient.buildUrl(url, param);
      Request request = new Request.Builder()
        .url(urlString)
        .method("GET", null)
        .build();
      
      // enqueue returns at once, and OkHttp later calls JsonCallback on a worker thread, which in
      // turn calls onResponse here.
      ApiClient.instance.client.newCall(request).enqueue(new JsonCallback(this));
    }
    catch (ActionException e)
    {
      JSONObject result = ApiClient.errorJson(e.code, e.getMessage());
      e.printStackTrace();
      onResponse(result);
    }
    
    return this;
  }
  
  @Override
  public void onResponse(Object response)
  {
    JSONObject json = (JSONObject) response;
    this.response.parse(json);
    if (callback != null)
      callback.onResponse(this.response);
  }
  
  /**
   * Reports a failure without parsing: the fields are set directly, and the callback runs on the
   * calling thread before this returns.
   */
  public ApiRequest<T> fail(String stat, String message)
  {
    response.stat = stat;
    response.message = message;
    response.data = null;
    if (callback != null)
      callback.onResponse(response);
    return this;
  }
}
