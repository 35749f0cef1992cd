/*
 * Contract that supplies the default int, boolean and String preference values and the name of the
 * preferences file.
 */
package com.tm.datamanager.preferencesmanager;

public interface PreferencesConfigurations {
   /*
   * Default values
   * */
   int getIntPreferenceDefaultValue();
   boolean getBooleanPreferenceDefaultValue();
   String getStringPreferenceDefaultValue();

   /**
    * Preferences file name
    * */
   String getPreferencesFileName();
}
