/*
 * A Volley queue with no cache whose network never opens a connection: each request is answered by
 * looking up its path in DummyResponses.DUMMY_RESPONSES, ignoring method and body.
 */
package com.tm.datamanager.webservicesmanager.requests;

import com.android.volley.Network;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;
import com.tm.datamanager.webservicesmanager.configurations.DummyResponses;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Request queue of the DUMMY environment: answers each request
 * with the dummy response of its path
 */
public class DummyRequestQueue extends RequestQueue {

   public DummyRequestQueue() {
      super(new NoCache(), new Network() {
         @Override
         public NetworkResponse performRequest(Request<?> request) throws VolleyError {
            // The cast means every request added here must be a CustomRequest.
            String response = DummyResponses.DUMMY_RESPONSES.get(((CustomRequest) request).getPath());
            // A path with no entry fails as a NetworkError, which the tests see as the configured
            // default error message.
            if (response == null)
               throw new NetworkError();
            // The charset in Content-Type lets Volley's string parsing decode the bytes as UTF-8.
            return new NetworkResponse(response.getBytes(StandardCharsets.UTF_8),
                    Collections.singletonMap("Content-Type", "text/plain; charset=utf-8"));
         }
      });
      // Started here, so callers can add requests without starting the queue themselves.
      start();
   }
}
