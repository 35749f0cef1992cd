/*
 * The Configuration names its environments ENV0, ENV1 and so on, returns fixed retry and log
 * settings, and keeps public fields that tests set before init; preferences builds defaults around
 * a given environment index; await polls a condition while driving the main looper.
 */
package com.tm.datamanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.tm.datamanager.preferencesmanager.PreferencesConfigurations;
import com.tm.datamanager.webservicesmanager.certifieds.BaseCertified;
import com.tm.datamanager.webservicesmanager.configurations.WebServicesConfiguration;

import java.util.function.BooleanSupplier;

/**
 * The app's part in the tests: its configurations, and a wait for the answers
 * that Volley delivers on the main looper.
 */
public class TestApp {

   public static final String DEFAULT_ERROR = "default error";
   /**
    * Also the marker checkError looks for, so any response text containing it becomes an error.
    */
   public static final String SERVER_ERROR = "SERVER_ERROR";

   public static class Configuration extends WebServicesConfiguration {
      public String[] environments;
      public String[] names;
      public boolean logs;
      public boolean logsFile;
      public BaseCertified certified;

      /**
       * Names line up with the URLs by index: two URLs give "ENV0" and "ENV1".
       */
      public Configuration(String... environments) {
         this.environments = environments;
         this.names = new String[environments.length];
         for (int i = 0; i < environments.length; i++)
            names[i] = "ENV" + i;
      }

      @Override
      public String[] getENVIRONMENTS() {
         return environments;
      }

      @Override
      public String[] getENVIRONMENTS_NAMES() {
         return names;
      }

      @Override
      public int getTIMEOUT() {
         // 5000 ms, which WebServicesManagerTest expects as each request's retry-policy timeout.
         return 5000;
      }

      @Override
      public int getATTEMPTS() {
         return 0;
      }

      @Override
      public float getBACKOFFMULTIPLIER() {
         return 1;
      }

      @Override
      public boolean isSHOW_REQUEST_LOGS() {
         return logs;
      }

      @Override
      public boolean isSHOW_REQUEST_LOGS_FILE() {
         return logsFile;
      }

      @Override
      public String getFILE_LOG() {
         // CustomRequestTest reads this name under the external storage directory.
         return "requests.log";
      }

      @Override
      public String getDEFAULT_REQUEST_ERROR_MESSAGE() {
         return DEFAULT_ERROR;
      }

      @Override
      public BaseCertified getCertified() {
         return certified;
      }

      @Override
      public VolleyError checkError(String response) {
         // contains matches the marker anywhere, including an echoed path or body; null means the
         // answer holds no error.
         return response.contains(SERVER_ERROR) ? new VolleyError(SERVER_ERROR) : null;
      }
   }

   /**
    * The int default is what the manager reads as the saved environment index when none is stored:
    * 0 is the first URL, -1 the DUMMY environment.
    */
   public static PreferencesConfigurations preferences(final int defaultEnvironment) {
      return new PreferencesConfigurations() {
         @Override
         public int getIntPreferenceDefaultValue() {
            return defaultEnvironment;
         }

         @Override
         public boolean getBooleanPreferenceDefaultValue() {
            return true;
         }

         @Override
         public String getStringPreferenceDefaultValue() {
            return "none";
         }

         @Override
         public String getPreferencesFileName() {
            return "app_preferences";
         }
      };
   }

   /**
    * Polls for up to 10000 ms.
    */
   public static void await(BooleanSupplier done) throws InterruptedException {
      long end = System.currentTimeMillis() + 10000;
      while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
         // Idling runs the deliveries queued on the main looper, which under Robolectric wait
         // until it is idled.
         shadowOf(Looper.getMainLooper()).idle();
         // Gives Volley's network threads time to finish between checks.
         Thread.sleep(10);
      }
      // The last check fails the test with a message if the deadline passed first.
      assertTrue("no answer in time", done.getAsBoolean());
   }
}
