/*
 * Tests that DataManager's getters throw until init has run and return both managers after it, and
 * that PreferencesManager answers the configured defaults, stores values and keeps them in the
 * configured file.
 */
package com.tm.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.tm.datamanager.exceptions.DataManagerNotInstancedException;
import com.tm.datamanager.preferencesmanager.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

   private final Context context = RuntimeEnvironment.getApplication();

   @Test
   public void initCreatesTheManagersThatThrowBeforeIt() throws Exception {
      // as in a new process, before the app calls init
      Field instance = DataManager.class.getDeclaredField("instance");
      // The field is private, so reflection must lift access before clearing it.
      instance.setAccessible(true);
      // The first null is the owner, ignored for a static field; the second resets the instance.
      instance.set(null, null);
      assertThrows(DataManagerNotInstancedException.class, DataManager::getPreferencesManagerInstance);
      assertThrows(DataManagerNotInstancedException.class, DataManager::getWebServicesManagerInstance);

      // No request is sent in this test, so the URL is never contacted.
      DataManager.init(context, TestApp.preferences(0), new TestApp.Configuration("http://localhost"), null);

      assertNotNull(DataManager.getPreferencesManagerInstance());
      assertNotNull(DataManager.getWebServicesManagerInstance());
   }

   @Test
   public void preferencesKeepValuesInTheNamedFileAndAnswerDefaults() {
      DataManager.init(context, TestApp.preferences(0), new TestApp.Configuration("http://localhost"), null);
      PreferencesManager preferences = DataManager.getPreferencesManagerInstance();

      // Nothing stored yet, so each getter answers TestApp.preferences' defaults: 0, true and
      // "none".
      assertEquals(0, preferences.getIntValue("count"));
      assertTrue(preferences.getBooleanValue("flag"));
      assertEquals("none", preferences.getStringValue("name"));

      preferences.setValue(3, "count");
      preferences.setValue(false, "flag");
      preferences.setValue("Ana", "name");

      assertEquals(3, preferences.getIntValue("count"));
      assertFalse(preferences.getBooleanValue("flag"));
      assertEquals("Ana", preferences.getStringValue("name"));
      // Reading "app_preferences" directly checks that values land in the file named by
      // getPreferencesFileName under the same keys.
      SharedPreferences file = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
      assertEquals(3, file.getInt("count", 0));
      assertEquals("Ana", file.getString("name", null));
   }
}
