/*
 * Reads and writes typed values in one SharedPreferences file whose name comes from the
 * configurations; a key never written returns the configured default for its type, so the tests'
 * configurations answer 0, true and "none".
 */
package com.tm.datamanager.preferencesmanager;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {

   private SharedPreferences preferences;
   private PreferencesConfigurations configurations;

   public PreferencesManager(Context context, PreferencesConfigurations configurations) {
      this.configurations = configurations;
      // MODE_PRIVATE keeps the file to this app.
      this.preferences = context.getSharedPreferences(configurations.getPreferencesFileName(), Context.MODE_PRIVATE);
   }

   public int getIntValue(String key) {
      return preferences.getInt(key, configurations.getIntPreferenceDefaultValue());
   }

   public boolean getBooleanValue(String key) {
      return preferences.getBoolean(key, configurations.getBooleanPreferenceDefaultValue());
   }

   public String getStringValue(String key) {
      return preferences.getString(key, configurations.getStringPreferenceDefaultValue());
   }

   /**
    * Arguments come value first, the reverse of the put call; apply updates the in-memory values
    * at once and writes the file in the background, so a get right after sees the new value.
    */
   public void setValue(int value, String key) {
      preferences.edit().putInt(key, value).apply();
   }

   public void setValue(boolean value, String key) {
      preferences.edit().putBoolean(key, value).apply();
   }

   public void setValue(String value, String key) {
      preferences.edit().putString(key, value).apply();
   }
}
