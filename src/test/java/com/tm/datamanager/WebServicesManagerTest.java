/*
 * Tests WebServicesManager built through DataManager.init against a local WebServiceStub: the
 * request reaching the selected environment with the configured timeout, the DUMMY environment,
 * parallel requests and lists whose dispatcher threads end afterwards, cancelling by tag, the
 * environment picker and its saved choice, and the certified hook for https. Outcomes land in one
 * ordered answers list that the tests wait on by size.
 */
package com.tm.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.ListAdapter;

import com.android.volley.NetworkDispatcher;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.tm.datamanager.webservicesmanager.WebServicesManager;
import com.tm.datamanager.webservicesmanager.certifieds.BaseCertified;
import com.tm.datamanager.webservicesmanager.error.CancelError;
import com.tm.datamanager.webservicesmanager.requests.CustomJsonArrayObjectRequest;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;
import com.tm.datamanager.webservicesmanager.requests.CustomRequestParallelList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class WebServicesManagerTest {

   private final Context context = RuntimeEnvironment.getApplication();
   /**
    * Responses and errors share this list in arrival order, so tests with several requests wait
    * for each size in turn.
    */
   private final List<Object> answers = new ArrayList<>();
   private WebServiceStub stub;

   @Before
   public void startStub() throws Exception {
      stub = new WebServiceStub();
   }

   @After
   public void stopStub() {
      stub.stop();
   }

   /**
    * defaultEnvironment becomes the int preference default, read as the saved environment index
    * when none is stored.
    */
   private WebServicesManager init(TestApp.Configuration configuration, int defaultEnvironment, HashMap<String, String> dummyResponses) {
      DataManager.init(context, TestApp.preferences(defaultEnvironment), configuration, dummyResponses);
      return DataManager.getWebServicesManagerInstance();
   }

   /**
    * Omits the environment, so the request goes to the selected one; both listeners add to
    * answers.
    */
   private CustomRequest<String> request(String path) {
      return new CustomRequest<>(Request.Method.GET, path, null, response -> answers.add(response), error -> answers.add(error));
   }

   /**
    * Snapshots the live Volley NetworkDispatcher threads; a copy is taken so removeIf can drop the
    * others.
    */
   private static Set<Thread> dispatchers() {
      Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
      threads.removeIf(thread -> !(thread instanceof NetworkDispatcher));
      return threads;
   }

   @Test
   public void requestReachesTheSelectedEnvironmentAndItsAnswerTheListener() throws Exception {
      WebServicesManager manager = init(new TestApp.Configuration(stub.getUrl()), 0, null);
      CustomJsonArrayObjectRequest request = new CustomJsonArrayObjectRequest(Request.Method.GET, "/users", null,
              response -> answers.add(response), error -> fail(error.getMessage()));
      manager.addRequest(request, "users");
      TestApp.await(() -> answers.size() == 1);

      JSONArray answer = (JSONArray) answers.get(0);
      assertEquals("GET", answer.getString(0));
      assertEquals("/users", answer.getString(1));
      // 5000 is TestApp's getTIMEOUT, so the configuration's timeout reaches the request's retry
      // policy.
      assertEquals(5000, request.getRetryPolicy().getCurrentTimeout());
   }

   @Test
   public void dummyEnvironmentAnswersFromTheDummyResponsesByPath() throws Exception {
      HashMap<String, String> dummyResponses = new HashMap<>();
      dummyResponses.put("/users", "[\"Ana\"]");
      // -1, the DUMMY environment, is the saved one
      WebServicesManager manager = init(new TestApp.Configuration(stub.getUrl()), -1, dummyResponses);
      manager.addRequest(new CustomJsonArrayObjectRequest(Request.Method.GET, "/users", null,
              response -> answers.add(response), error -> answers.add(error)), "dummy");
      TestApp.await(() -> answers.size() == 1);
      assertEquals("Ana", ((JSONArray) answers.get(0)).getString(0));

      // "/missing" has no dummy entry, so the DUMMY queue fails it and the listener gets the
      // default message.
      manager.addRequest(request("/missing"), "dummy");
      TestApp.await(() -> answers.size() == 2);
      assertEquals(TestApp.DEFAULT_ERROR, ((VolleyError) answers.get(1)).getMessage());
   }

   @Test
   public void parallelRequestIsAnsweredAndItsQueueStopped() throws Exception {
      WebServicesManager manager = init(new TestApp.Configuration(stub.getUrl()), 0, null);
      Set<Thread> before = dispatchers();
      manager.addParallelRequest(request("/parallel"), "parallel");
      TestApp.await(() -> answers.size() == 1);
      assertTrue(((String) answers.get(0)).contains("/parallel"));
      // Waits until no dispatcher exists beyond those running before, that is, any thread started
      // for the parallel request has ended.
      TestApp.await(() -> before.containsAll(dispatchers()));
   }

   @Test
   public void parallelRequestListCallsItsListenerOnceAllHaveFinished() throws Exception {
      WebServicesManager manager = init(new TestApp.Configuration(stub.getUrl()), 0, null);
      Set<Thread> before = dispatchers();
      final int[] finished = {0};
      // Counts listener calls; finishRequest compares its count with the list size, so 1 of 2 does
      // nothing and 2 of 2 calls the listener once.
      CustomRequestParallelList list = new CustomRequestParallelList(() -> finished[0]++);
      list.add(request("/first"));
      list.add(request("/second"));
      manager.addParallelRequestList(list, "list");
      TestApp.await(() -> finished[0] > 0);

      // Both requests must be answered by the time the listener runs, and it must run just once.
      assertEquals(2, answers.size());
      assertEquals(1, finished[0]);
      TestApp.await(() -> before.containsAll(dispatchers()));
   }

   @Test
   public void cancelledRequestGetsACancelErrorAndNoResponse() throws Exception {
      WebServicesManager manager = init(new TestApp.Configuration(stub.getUrl()), 0, null);
      String tag = "cancel";
      manager.addRequest(request("/cancelled"), tag);
      // Cancelled right after queueing, before the looper runs any delivery.
      manager.cancelRequest(tag);
      final long end = System.currentTimeMillis() + 1000;
      // Waits a full second with no condition but time, so a late response would still show up in
      // answers.
      TestApp.await(() -> System.currentTimeMillis() > end);

      assertEquals(1, answers.size());
      // Exactly one outcome, a CancelError, means the error listener is told of the cancel and the
      // response listener never runs.
      assertTrue(answers.get(0) instanceof CancelError);
   }

   @Test
   public void pickedEnvironmentIsSelectedSavedAndAnnounced() throws Exception {
      // A second environment on the same server, told apart by its "/second" suffix.
      String second = stub.getUrl() + "/second";
      WebServicesManager manager = init(new TestApp.Configuration(stub.getUrl(), second), 0, null);
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      manager.configureEnvironment(activity, name -> answers.add(name));

      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      ListAdapter items = dialog.getListView().getAdapter();
      assertEquals("ENVIRONMENTS", shadowOf(dialog).getTitle());
      // Item 0 is DUMMY and the configured environments follow, so item 2 is ENV1, the URL at
      // index 1.
      assertEquals("DUMMY", items.getItem(0));
      assertEquals("ENV1", items.getItem(2));
      shadowOf(dialog).clickOnItem(2);

      // The listener gets the chosen name, and a toast shows the chosen URL.
      assertEquals("ENV1", answers.get(0));
      assertEquals(second, ShadowToast.getTextOfLatestToast());
      // A new configuration and init with default 0 still select "/second", so the choice was
      // saved and is read back at init.
      TestApp.Configuration next = new TestApp.Configuration(stub.getUrl(), second);
      init(next, 0, null);
      assertEquals(second, next.getEnvironment());
      assertEquals("ENV1", next.getEnvironmentName());
   }

   @Test
   public void httpsRequestCallsTheCertifiedToAllowSsl() {
      final int[] allowed = {0};
      TestApp.Configuration configuration = new TestApp.Configuration(stub.getUrl());
      configuration.certified = new BaseCertified() {
         @Override
         public void checkClientTrusted(X509Certificate[] chain, String authType) {
         }

         @Override
         public void checkServerTrusted(X509Certificate[] chain, String authType) {
         }

         @Override
         public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
         }

         @Override
         public void allowAllSSL() {
            allowed[0]++;
         }
      };
      WebServicesManager manager = init(configuration, 0, null);
      manager.addRequest(request("/plain"), "ssl");
      // A plain http base leaves the certified alone.
      assertEquals(0, allowed[0]);

      manager.addRequest(new CustomRequest<String>(Request.Method.GET, stub.getUrl().replace("http:", "https:"), "/secure", null,
              response -> answers.add(response), error -> answers.add(error)), "ssl");
      // An https base calls allowAllSSL once, already within addRequest since no wait precedes the
      // check; the request's outcome is not awaited.
      assertEquals(1, allowed[0]);
   }
}
