/*
 * Single-method listener that receives a request's result once it is ready.
 */
package app.network;

public interface ResponseCallback<T>
{
  void onResponse(T response);
}
