/*
 * Keeps one process-wide DataManager that bundles a PreferencesManager and a WebServicesManager,
 * built by init from the app's context, configurations and dummy responses. init must run before
 * either static getter, which otherwise throws DataManagerNotInstancedException. Each init call
 * builds a new instance with both managers afresh, so managers fetched earlier stay the old
 * objects.
 */
package com.tm.datamanager;

import android.content.Context;

import com.tm.datamanager.exceptions.DataManagerNotInstancedException;
import com.tm.datamanager.preferencesmanager.PreferencesConfigurations;
import com.tm.datamanager.preferencesmanager.PreferencesManager;
import com.tm.datamanager.webservicesmanager.WebServicesManager;
import com.tm.datamanager.webservicesmanager.configurations.WebServicesConfiguration;

import java.util.HashMap;

public class DataManager {

   /**
    * Null until the first init; both getters check it on every call.
    */
   private static DataManager instance;
   private PreferencesManager preferencesManager;
   private WebServicesManager webServicesManager;

   private DataManager() {
   }

   public static void init(Context context, PreferencesConfigurations preferencesConfigurations, WebServicesConfiguration webServicesConfiguration, HashMap<String, String> dummyResponses) {
      instance = new DataManager();
      // The WebServicesManager reads the saved environment from the preferences
      instance.preferencesManager = new PreferencesManager(context, preferencesConfigurations);
      // dummyResponses may be null, as most tests pass it when no DUMMY answers are needed.
      instance.webServicesManager = new WebServicesManager(context, webServicesConfiguration, dummyResponses);
   }

   public static PreferencesManager getPreferencesManagerInstance() {
      if (instance == null)
         throw new DataManagerNotInstancedException();
      return instance.preferencesManager;
   }

   public static WebServicesManager getWebServicesManagerInstance() {
      if (instance == null)
         throw new DataManagerNotInstancedException();
      return instance.webServicesManager;
   }
}
