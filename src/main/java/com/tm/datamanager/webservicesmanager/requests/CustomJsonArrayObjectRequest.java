/*
 * Request whose successful response text is parsed into a JSONArray. Everything else, including
 * URL building, logging, error checks, body encoding and cancellation, comes from CustomRequest.
 * The four constructors mirror the parent's: with or without an explicit base URL, and with or
 * without a priority.
 */
package com.tm.datamanager.webservicesmanager.requests;

import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class CustomJsonArrayObjectRequest extends CustomRequest<JSONArray> {

   public CustomJsonArrayObjectRequest(int method, String path, String requestBody, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
      super(method, path, requestBody, listener, errorListener);
   }

   public CustomJsonArrayObjectRequest(int method, String path, String requestBody, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, Request.Priority priority) {
      super(method, path, requestBody, listener, errorListener, priority);
   }

   /**
    * An explicit environment bypasses the one selected in WebServicesManager's configuration.
    */
   public CustomJsonArrayObjectRequest(int method, String environment, String path, String requestBody, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
      super(method, environment, path, requestBody, listener, errorListener);
   }

   public CustomJsonArrayObjectRequest(int method, String environment, String path, String requestBody, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, Request.Priority priority) {
      super(method, environment, path, requestBody, listener, errorListener, priority);
   }

   /**
    * A JSONException from malformed text is caught in CustomRequest.parseNetworkResponse and
    * turned into the default-message error, so listeners never see it.
    */
   @Override
   protected JSONArray parseResponse(String response) throws JSONException {
      return new JSONArray(response);
   }
}
