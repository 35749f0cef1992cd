/*
 * Tests CustomRequest sent through WebServicesManager to a local WebServiceStub, which echoes each
 * request as a JSON array of method, path with query, lower-cased headers and body. Each test
 * starts a fresh server and a Configuration with it as the only environment, runs
 * DataManager.init, queues requests and records each outcome in answers under its path; answer
 * pumps the main looper until that path's outcome arrives.
 */
package com.tm.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.tm.datamanager.webservicesmanager.WebServicesManager;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class CustomRequestTest {

   /**
    * Holds the response String or the VolleyError for each path, so the paths within one test must
    * differ.
    */
   private final Map<String, Object> answers = new HashMap<>();
   private WebServiceStub stub;
   private TestApp.Configuration configuration;

   @Before
   public void startStub() throws Exception {
      stub = new WebServiceStub();
      configuration = new TestApp.Configuration(stub.getUrl());
   }

   @After
   public void stopStub() {
      stub.stop();
   }

   private WebServicesManager init() {
      // preferences(0) makes index 0, the server's URL, the default environment.
      DataManager.init(RuntimeEnvironment.getApplication(), TestApp.preferences(0), configuration, null);
      return DataManager.getWebServicesManagerInstance();
   }

   /**
    * Both listeners store under the path, so a test reads either outcome through answer.
    */
   private CustomRequest<String> request(int method, String environment, final String path, String body) {
      return new CustomRequest<>(method, environment, path, body,
              response -> answers.put(path, response), error -> answers.put(path, error));
   }

   /**
    * Uses the server's URL as base; the longer overload lets one request target another base, as
    * "/closed" does.
    */
   private CustomRequest<String> request(int method, String path, String body) {
      return request(method, stub.getUrl(), path, body);
   }

   /**
    * TestApp.await fails the test if the path gets no outcome within 10 seconds.
    */
   private Object answer(String path) throws InterruptedException {
      TestApp.await(() -> answers.containsKey(path));
      return answers.get(path);
   }

   @Test
   public void errorsReachTheErrorListenerWithCheckErrorsErrorElseTheDefaultMessage() throws Exception {
      WebServicesManager manager = init();
      // Stopped at once, so its URL refuses connections and the request fails before any answer.
      WebServiceStub closed = new WebServiceStub();
      closed.stop();
      // Status 200, but the echoed body holds the SERVER_ERROR marker, so checkError turns the
      // answer into a VolleyError with that message.
      manager.addRequest(request(Request.Method.POST, "/found", TestApp.SERVER_ERROR), "errors");
      // The marker sits in the echoed path, so the test expects checkError to see even the 500
      // answer's body before the default message applies.
      manager.addRequest(request(Request.Method.GET, "/status?status=500&" + TestApp.SERVER_ERROR, null), "errors");
      manager.addRequest(request(Request.Method.GET, "/status?status=500", null), "errors");
      manager.addRequest(request(Request.Method.GET, closed.getUrl(), "/closed", null), "errors");

      assertEquals(TestApp.SERVER_ERROR, ((VolleyError) answer("/found")).getMessage());
      assertEquals(TestApp.SERVER_ERROR, ((VolleyError) answer("/status?status=500&" + TestApp.SERVER_ERROR)).getMessage());
      assertEquals(TestApp.DEFAULT_ERROR, ((VolleyError) answer("/status?status=500")).getMessage());
      assertEquals(TestApp.DEFAULT_ERROR, ((VolleyError) answer("/closed")).getMessage());
   }

   @Test
   public void getAppendsTheBodyToTheUrlAndPostSendsIt() throws Exception {
      WebServicesManager manager = init();
      manager.addRequest(request(Request.Method.GET, "/get", "?q=1"), "body");
      manager.addRequest(request(Request.Method.POST, "/post", "{\"q\":1}"), "body");

      // Echo indexes: 0 method, 1 path with query, 2 headers, 3 body; a GET's body "?q=1" shows up
      // in the path and leaves the body empty.
      JSONArray get = new JSONArray((String) answer("/get"));
      assertEquals("/get?q=1", get.getString(1));
      assertEquals("", get.getString(3));
      JSONArray post = new JSONArray((String) answer("/post"));
      assertEquals("POST", post.getString(0));
      assertEquals("/post", post.getString(1));
      assertEquals("{\"q\":1}", post.getString(3));
   }

   @Test
   public void paramsAreFormEncodedAndHeadersSent() throws Exception {
      CustomRequest<String> request = request(Request.Method.POST, "/form", null);
      request.setParams(Collections.singletonMap("q", "a b&c"));
      request.setHeaders(Collections.singletonMap("X-Token", "abc"));
      init().addRequest(request, "form");

      JSONArray form = new JSONArray((String) answer("/form"));
      // Form encoding turns the space into "+" and "&" into "%26", so the one pair stays one pair.
      assertEquals("q=a+b%26c", form.getString(3));
      // The server lower-cases header names, hence "x-token".
      assertEquals("abc", form.getJSONObject(2).getString("x-token"));
   }

   @Test
   public void requestsWithAndWithoutBodyAreLoggedAndAnswered() throws Exception {
      configuration.logs = true;
      configuration.logsFile = true;
      File log = new File(Environment.getExternalStorageDirectory(), configuration.getFILE_LOG());
      // A line written before init; six lines after the requests, three REQUEST, two RESPONSE and
      // one ERROR, mean it no longer remains.
      Files.write(log.toPath(), "before init\n".getBytes(StandardCharsets.UTF_8));
      WebServicesManager manager = init();
      manager.addRequest(request(Request.Method.GET, "/nobody", null), "logs");
      manager.addRequest(request(Request.Method.POST, "/body", "hello"), "logs");
      manager.addRequest(request(Request.Method.GET, "/fail?status=500", null), "logs");

      String nobody = (String) answer("/nobody");
      String body = (String) answer("/body");
      assertEquals(TestApp.DEFAULT_ERROR, ((VolleyError) answer("/fail?status=500")).getMessage());
      List<String> lines = Files.readAllLines(log.toPath());
      assertEquals(6, lines.size());
      // The REQUEST line appends the body directly to the path, giving "/bodyhello".
      assertTrue(lines.containsAll(Arrays.asList("REQUEST: /nobody", "RESPONSE: /nobody " + nobody,
              "REQUEST: /bodyhello", "RESPONSE: /body " + body, "REQUEST: /fail?status=500")));
      // The ERROR line for the 500 answer carries the echoed array, which starts with the method.
      assertTrue(lines.stream().anyMatch(line -> line.startsWith("ERROR:  [\"GET\"")));
      // The same lines also go to Logcat under the tag DATAMANAGER.
      assertTrue(ShadowLog.getLogsForTag("DATAMANAGER").stream().anyMatch(entry -> entry.msg.equals("REQUEST: /nobody")));
   }
}
