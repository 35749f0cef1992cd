/*
 * Volley JSON request that prefixes its path with an environment base URL and routes both HTTP
 * errors and application errors through the shared configuration. It also reports cancellation
 * through the error listener. Each response or network error is logged to logcat and optionally
 * appended to the log file, then passed to configuration.checkError, which can turn a body into a
 * VolleyError. Anything else that fails becomes a generic error carrying the configured default
 * message. The body is the form-encoded params when any are set, and the raw requestBody
 * otherwise; for non-POST requests that raw body is also appended to the URL. Subclasses change
 * only parseResponse, to decode the text into T.
 */
package com.tm.datamanager.webservicesmanager.requests;

import android.os.Environment;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.tm.datamanager.webservicesmanager.WebServicesManager;
import com.tm.datamanager.webservicesmanager.error.CancelError;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;

public class CustomRequest<T> extends JsonRequest<T> {

   /**
    * Null means fall back to the base class's priority.
    */
   private Request.Priority priority;
   /**
    * When params or headers are null, getParams and getHeaders defer to the base class.
    */
   private Map<String, String> params;
   private String requestBody;
   private String path;
   /**
    * Kept apart from the base class's listener so that setListener can replace what
    * deliverResponse calls.
    */
   private Response.Listener listener;
   private Response.ErrorListener errorListener;
   private Map<String, String> headers;
   private final static String REQUEST_EXCEPTION = "REQUEST_EXCEPTION";
   private final static String RESPONSE = "response";

   public CustomRequest(int method, String path, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
      // Uses the environment currently selected in WebServicesManager's static configuration; for
      // example, prefix E and path /items give the URL E/items.
      super(method, WebServicesManager.configuration.getEnvironment() + path, requestBody, listener, errorListener);
      this.path = path;
      this.requestBody = requestBody;
      this.listener = listener;
      this.errorListener = errorListener;
   }

   public CustomRequest(int method, String path, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener, Request.Priority priority) {
      super(method, WebServicesManager.configuration.getEnvironment() + path, requestBody, listener, errorListener);
      this.priority = priority;
      this.path = path;
      this.requestBody = requestBody;
      this.listener = listener;
      this.errorListener = errorListener;
   }

   /**
    * Takes the base URL explicitly, independent of the selected environment.
    */
   public CustomRequest(int method, String environment, String path, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
      super(method, environment + path, requestBody, listener, errorListener);
      this.path = path;
      this.requestBody = requestBody;
      this.listener = listener;
      this.errorListener = errorListener;
   }

   public CustomRequest(int method, String environment, String path, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener, Request.Priority priority) {
      super(method, environment + path, requestBody, listener, errorListener);
      this.priority = priority;
      this.path = path;
      this.requestBody = requestBody;
      this.listener = listener;
      this.errorListener = errorListener;
   }

   @Override
   protected void deliverResponse(T response) {
      // A null parsed result is dropped without calling either listener.
      if (response != null) {
         listener.onResponse(response);
      }
   }

   @Override
   public void deliverError(VolleyError error) {
      errorListener.onErrorResponse(error);
   }

   /**
    * Parse Any error from the server
    */
   @Override
   protected VolleyError parseNetworkError(VolleyError volleyError) {
      // The request line is logged on errors too, so a failed call shows what was sent.
      if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS())
         Log.e("DATAMANAGER", "REQUEST: " + path + (getBody() == null ? "" : new String(getBody())));
      if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS_FILE())
         writeLogInFile("REQUEST: " + path + (getBody() == null ? "" : new String(getBody())));
      volleyError.printStackTrace();
      String error = "";
      VolleyError parseError = null;
      // At most one source is used, in this order: the exception message, then the response body
      // (the only case passed to checkError), then the status code. For example, a failure with no
      // message and body text B gives error = B, and checkError(B) decides the result.
      if (volleyError.getMessage() != null) {
         error = volleyError.getMessage();
      } else if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
         error = new String(volleyError.networkResponse.data);
         parseError = WebServicesManager.configuration.checkError(error);
      } else if (volleyError.networkResponse != null) {
         error = volleyError.networkResponse.statusCode + "";
      }
      Log.e("DATAMANAGER", "ERROR: " + error);
      if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS_FILE())
         writeLogInFile("ERROR:  " + error);
      if (parseError != null)
         return parseError;
      // The original error and its networkResponse are not passed on; listeners get only the
      // default message.
      return new VolleyError(WebServicesManager.configuration.getDEFAULT_REQUEST_ERROR_MESSAGE());
   }

   /**
    * Parse The response from the server
    */
   @Override
   protected Response<T> parseNetworkResponse(NetworkResponse response) {
      if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS())
         Log.e("DATAMANAGER", "REQUEST: " + path + (getBody() == null ? "" : new String(getBody())));
      if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS_FILE())
         writeLogInFile("REQUEST: " + path + (getBody() == null ? "" : new String(getBody())));
      try {
         String responseData = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
         if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS())
            Log.e("DATAMANAGER", "RESPONSE: " + path + " " + responseData);
         if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS_FILE())
            writeLogInFile("RESPONSE: " + path + " " + responseData);
         // A body that the configuration flags as an error fails the request even though the HTTP
         // call succeeded.
         VolleyError error = WebServicesManager.configuration.checkError(responseData);
         if (error != null)
            return Response.error(error);
         return Response.success(parseResponse(responseData), HttpHeaderParser.parseCacheHeaders(response));
      } catch (Exception e) {
         e.printStackTrace();
      }
      return Response.error(new VolleyError(WebServicesManager.configuration.getDEFAULT_REQUEST_ERROR_MESSAGE()));
   }

   /**
    * This unchecked cast matches only when T is String; other types override it, as
    * CustomJsonArrayObjectRequest does.
    */
   protected T parseResponse(String response) throws JSONException {
      return (T) response;
   }

   /**
    * Static and reopened in append mode on every call. It writes to the same file that
    * WebServicesManager truncates at startup, and failures are printed and ignored.
    */
   public static void writeLogInFile(String text) {
      File root = Environment.getExternalStorageDirectory();
      File log = new File(root.getAbsolutePath() + "/" + WebServicesManager.configuration.getFILE_LOG());
      try {
         FileWriter pw = new FileWriter(log, true);
         pw.append(text + "\n");
         pw.flush();
         pw.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   @Override
   public Request.Priority getPriority() {
      if (priority == null)
         return super.getPriority();
      return priority;
   }

   @Override
   public Map<String, String> getHeaders() {
      // Explicit headers replace the base headers rather than merging with them; if the base call
      // throws, null is returned.
      Map<String, String> aux = null;
      try {
         if (headers != null)
            aux = headers;
         else
            aux = super.getHeaders();
      } catch (Exception e) {
         aux = null;
      }
      return aux;
   }

   @Override
   public byte[] getBody() {
      // Params take precedence: when any are set, requestBody is ignored.
      if (getParams() != null)
         return encodeParameters(getParams());
      try {
         // A null body stays null, so no body is sent.
         return requestBody == null ? null : requestBody.getBytes("utf-8");
      } catch (UnsupportedEncodingException uee) {
         return null;
      }
   }

   /**
    * Builds key=value pairs joined by &, each URL-encoded in UTF-8, in the map's iteration order.
    * For example, {a=1, b=x y} gives a=1&b=x+y. String.valueOf turns a null value into the text
    * null.
    */
   private byte[] encodeParameters(Map<String, String> params) {
      try {
         StringBuilder postData = new StringBuilder();

         for (Map.Entry<String, String> param : params.entrySet()) {
            if (postData.length() != 0) {
               postData.append('&');
            }
            postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            postData.append('=');
            postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
         }
         return postData.toString().getBytes("UTF-8");
      } catch (UnsupportedEncodingException uee) {
         // Every Java platform must support UTF-8, so this branch is not expected to run.
         throw new RuntimeException("Encoding not supported: utf-8", uee);
      }
   }

   public void setHeaders(Map<String, String> headers) {
      this.headers = headers;
   }

   @Override
   public Map<String, String> getParams() {
      Map<String, String> aux = null;
      if (params != null)
         aux = params;
      else
         try {
            // An AuthFailureError is logged and null is returned, which makes getBody fall back to
            // requestBody.
            aux = super.getParams();
         } catch (AuthFailureError e) {
            Log.e(REQUEST_EXCEPTION, "Error en las cabeceras");
         }
      return aux;
   }

   public void setParams(Map<String, String> params) {
      this.params = params;
   }

   public Response.Listener getListener() {
      return listener;
   }

   /**
    * Replaces the listener that deliverResponse calls, not the one held by the base class.
    */
   public void setListener(Response.Listener listener) {
      this.listener = listener;
   }

   public String getPath() {
      return path;
   }

   /**
    * With prefix E, path /items and a GET body ?id=5, the URL is E/items?id=5; a POST keeps the
    * plain URL and sends the body instead. The URL is rebuilt on every call, so the https check in
    * WebServicesManager sees the appended form.
    */
   @Override
   public String getUrl() {
      // Non-POST requests carry the body appended to the URL
      if (getMethod() == Method.POST || requestBody == null)
         return super.getUrl();
      else
         return super.getUrl() + requestBody;
   }

   @Override
   public void cancel() {
      // super.cancel runs first, then the error listener receives a CancelError, so callers can
      // recognise cancellation with instanceof.
      super.cancel();
      errorListener.onErrorResponse(new CancelError());
   }
}
