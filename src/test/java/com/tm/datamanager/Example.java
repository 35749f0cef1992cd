/*
 * Runs the library as an app would, printing each outcome. init makes the local server the only
 * environment and gives /hello a dummy response; /hello is sent once, then the environment picker
 * is opened on a real Activity, its first item chosen, and /hello sent again.
 */
package com.tm.datamanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.volley.Request;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import webservice.WebServiceStub;

/**
 * The app's part, run under Robolectric by: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

   @Test
   public void run() throws Exception {
      WebServiceStub webService = new WebServiceStub();
      HashMap<String, String> dummyResponses = new HashMap<>();
      dummyResponses.put("/hello", "[\"Hello from the DUMMY environment\"]");
      DataManager.init(RuntimeEnvironment.getApplication(), TestApp.preferences(0),
              new TestApp.Configuration(webService.getUrl()), dummyResponses);
      // Environment index 0 is the saved default, so this goes to the server, which echoes the
      // request.
      send("/hello");

      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      DataManager.getWebServicesManagerInstance().configureEnvironment(activity,
              environmentName -> System.out.println("Environment: " + environmentName));
      // Item 0 is DUMMY, as WebServicesManagerTest checks, so the second send is answered from
      // dummyResponses.
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
      send("/hello");
      webService.stop();
   }

   private void send(String path) throws InterruptedException {
      // Empty until a listener writes "Response: " or "Error: " into it, which is what ends the
      // wait.
      final StringBuilder answer = new StringBuilder();
      DataManager.getWebServicesManagerInstance().addRequest(new CustomRequest<String>(Request.Method.GET, path, null,
              response -> answer.append("Response: ").append(response),
              error -> answer.append("Error: ").append(error.getMessage())), "example");
      TestApp.await(() -> answer.length() > 0);
      System.out.println(answer);
   }
}
