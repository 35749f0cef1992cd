/*
 * Sends Volley requests under one shared configuration and lets the user switch the target
 * environment at runtime. The constructor publishes the configuration in a static field that
 * CustomRequest reads when it builds its URL, so it has to run before such requests are created.
 * It also restores the environment index saved in preferences, clears the log file when file
 * logging is on, and installs a cookie manager that accepts all cookies. Ordinary requests go to
 * one long-lived queue. Parallel ones each get their own queue, which stops after its request
 * finishes. Changing the environment rebuilds the main queue, choosing a dummy or a real Volley
 * queue from the DUMMY flag.
 */
package com.tm.datamanager.webservicesmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tm.datamanager.DataManager;
import com.tm.datamanager.webservicesmanager.certifieds.BaseCertified;

import com.tm.datamanager.webservicesmanager.configurations.DummyResponses;
import com.tm.datamanager.webservicesmanager.configurations.WebServicesConfiguration;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;
import com.tm.datamanager.webservicesmanager.requests.CustomRequestParallelList;
import com.tm.datamanager.webservicesmanager.requests.DummyRequestQueue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class WebServicesManager implements RequestQueue.RequestFinishedListener {

   private Context context;
   private RequestQueue requestQueue;
   /**
    * Requests held back locally. addRequest appends here only when the list is already non-empty,
    * and onRequestFinished moves its head into requestQueue.
    */
   private LinkedList<Request> queue = new LinkedList<Request>();
   /**
    * Per-request queues made by the parallel methods, kept so cancelRequest can reach them; each
    * removes itself when its request finishes.
    */
   private ArrayList<RequestQueue> parallelRequestQueues = new ArrayList<>();
   public static WebServicesConfiguration configuration;
   /**
    * May be null, in which case allowAllSSL is never called.
    */
   private BaseCertified certified;

   public WebServicesManager(Context context, WebServicesConfiguration configuration, HashMap<String, String> dummyResponses) {
      this.context = context;
      WebServicesManager.configuration = configuration;
      this.certified = configuration.getCertified();
      // A null map keeps whatever dummy responses the static holder already has.
      if (dummyResponses != null)
         DummyResponses.DUMMY_RESPONSES = dummyResponses;
      //Select the current environment (saved in Shared Preferences)
      selectEnvironment(DataManager.getPreferencesManagerInstance().getIntValue("ENVIRONMENT"));
      // selectEnvironment has already built a queue, so this stops it and builds another from the
      // same DUMMY flag.
      requestQueue.stop();
      requestQueue = generateRequestQueue();
      if (configuration.isSHOW_REQUEST_LOGS_FILE())
         generateLogFile();
      CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
      // Installed as the process-wide default, so it applies to every connection that consults
      // CookieHandler, not only this manager's.
      CookieHandler.setDefault(cookieManager);
   }

   /*********************
    *
    * LOG FILES
    *
    **********************/
   private void generateLogFile() {
      File root = Environment.getExternalStorageDirectory();
      File log = new File(root.getAbsolutePath() + "/" + configuration.getFILE_LOG());
      try {
         // Append false truncates the file, so each manager starts a fresh log that
         // CustomRequest.writeLogInFile then appends to; an IOException is printed and
         // construction continues.
         FileWriter pw = new FileWriter(log, false);
         pw.append("");
         pw.flush();
         pw.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   private RequestQueue generateRequestQueue() {
      // The DUMMY flag is read on each call, so selectEnvironment sets it before calling this to
      // get the matching queue type.
      if (configuration.isDUMMY())
         return new DummyRequestQueue();
      return Volley.newRequestQueue(context.getApplicationContext());
   }

   /*********************
    *
    * REQUEST QUEUE
    *
    **********************/
   @Override
   public void onRequestFinished(Request request) {
      // Moves one held request into the live queue per finished request, which keeps held requests
      // in arrival order.
      if (queue.size() != 0)
         requestQueue.add(queue.removeFirst());
   }

   /*******************
    *
    * REQUESTS METHOD
    *
    ******************/
   public void addRequest(Request request, String tag) {
      // The tag is set first so cancelRequest can find the request in whichever queue holds it.
      request.setTag(tag);
      configureRetryPolicy(request);
      if (certified != null && request.getUrl().contains("https://")) {
         certified.allowAllSSL();
      }
      // With nothing held, the request goes straight to the live queue; otherwise it waits behind
      // the held ones.
      if (queue.size() == 0)
         requestQueue.add(request);
      else
         queue.addLast(request);
   }

   /**
    * Allow to run in a parallel thread a request
    *
    * @param request
    */
   public void addParallelRequest(Request request, final String tag) {
      // A fresh queue per call, so this request does not wait behind any others.
      final RequestQueue requestQueue = generateRequestQueue();
      request.setTag(tag);
      configureRetryPolicy(request);
      if (certified != null && request.getUrl().contains("https://")) {
         certified.allowAllSSL();
      }
      requestQueue.add(request);
      // When the request finishes, its queue removes itself from the tracking list and stops, so
      // each parallel queue serves exactly one request.
      requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
         @Override
         public void onRequestFinished(Request<Object> request) {
            parallelRequestQueues.remove(requestQueue);
            requestQueue.stop();
         }
      });
      parallelRequestQueues.add(requestQueue);
   }

   /**
    * Allos to run a list of Parallel resquests
    *
    * @param requestList
    */
   public void addParallelRequestList(final CustomRequestParallelList requestList, final String tag) {
      // Each list element gets its own queue, as in addParallelRequest, and the list's
      // finishRequest is called each time one of them finishes.
      for (final CustomRequest request : requestList) {
         final RequestQueue requestQueue = generateRequestQueue();
         request.setTag(tag);
         configureRetryPolicy(request);
         requestQueue.add(request);
         if (certified != null && request.getUrl().contains("https://")) {
            certified.allowAllSSL();
         }
         requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
               parallelRequestQueues.remove(requestQueue);
               requestQueue.stop();
               requestList.finishRequest();
            }
         });
         parallelRequestQueues.add(requestQueue);
      }
   }

   private void configureRetryPolicy(Request request) {
      // Volley's DefaultRetryPolicy takes the initial timeout in milliseconds, the maximum retries
      // and the backoff multiplier; all three come from the shared configuration, so every request
      // gets the same policy.
      request.setRetryPolicy(new DefaultRetryPolicy(configuration.getTIMEOUT(),
              configuration.getATTEMPTS(),
              configuration.getBACKOFFMULTIPLIER()));
   }

   /*******************
    *
    * CANCEL_METHOD
    *
    ******************/
   public void cancelRequest(String tag) {
      // cancelAll calls cancel() on matching requests, which in CustomRequest also reports a
      // CancelError to the error listener.
      requestQueue.cancelAll(tag);
      for (RequestQueue requestQueue : parallelRequestQueues)
         requestQueue.cancelAll(tag);
      // Held requests are only removed, not cancelled, so no error listener fires for them. Only
      // the first held request with the tag is removed, and the break ends iteration right after
      // that removal.
      for (Request request : queue) {
         if (request.getTag().equals(tag)) {
            queue.remove(request);
            break;
         }
      }
   }

   /*******************
    *
    * ENVIRONMENT METHOD
    *
    ******************/
   public void configureEnvironment(final Context context, final OnEnvironmentSelectedListener onEnvironmentSelectedListener) {
      // Index 0 of the dialog list is always DUMMY and the real names follow, so list position p
      // maps to environment index p - 1. For example, names {DEV, PROD} give {DUMMY, DEV, PROD};
      // tapping PROD (2) selects ENVIRONMENTS[1], and tapping DUMMY (0) selects -1.
      String[] environmentNames = {"DUMMY"};
      if (configuration.getENVIRONMENTS_NAMES() != null) {
         environmentNames = new String[configuration.getENVIRONMENTS_NAMES().length + 1];
         environmentNames[0] = "DUMMY";
         for (int i = 0; i < configuration.getENVIRONMENTS_NAMES().length; i++)
            environmentNames[i + 1] = configuration.getENVIRONMENTS_NAMES()[i];
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle("ENVIRONMENTS");
      ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
              android.R.layout.select_dialog_singlechoice,
              environmentNames);
      builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int position) {
            selectEnvironment(position - 1);
            if (onEnvironmentSelectedListener != null)
               onEnvironmentSelectedListener.onEnvironmentSelected(configuration.getEnvironmentName());
            // Shows the selected base URL prefix, which is the empty string for DUMMY.
            Toast.makeText(context, configuration.getEnvironment(), Toast.LENGTH_SHORT).show();
         }
      });
      builder.create().show();
   }

   /**
    * -1 means dummy mode: it sets the DUMMY flag, an empty URL prefix and the name DUMMY. Any
    * other value indexes ENVIRONMENTS and ENVIRONMENTS_NAMES in parallel. The index is saved under
    * ENVIRONMENT, and the constructor reads it back on the next start.
    */
   private void selectEnvironment(int position) {
      // The flag is set before the queue is rebuilt so generateRequestQueue picks the matching
      // type; the old queue is stopped first.
      configuration.setDUMMY(position == -1);
      if (requestQueue != null)
         requestQueue.stop();
      requestQueue = generateRequestQueue();
      configuration.setEnvironment(position == -1 ? "" : configuration.getENVIRONMENTS()[position]);
      configuration.setEnvironmentName(position == -1 ? "DUMMY" : configuration.getENVIRONMENTS_NAMES()[position]);
      DataManager.getPreferencesManagerInstance().setValue(position, "ENVIRONMENT");
   }

   public interface OnEnvironmentSelectedListener {
      void onEnvironmentSelected(String environmentName);
   }
}
