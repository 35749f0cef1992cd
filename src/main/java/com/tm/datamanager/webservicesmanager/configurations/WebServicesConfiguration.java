package com.tm.datamanager.webservicesmanager.configurations;

import com.android.volley.VolleyError;
import com.tm.datamanager.webservicesmanager.certifieds.BaseCertified;

/**
 * Web services settings, supplied by the app,
 * and the environment selected by the WebServicesManager
 */
public abstract class WebServicesConfiguration {

   /**
    * Java defaults apply until set: DUMMY is false, and both environment fields are null.
    */
   private boolean DUMMY;
   private String environment;
   private String environmentName;

   /**
    * Base URLs of the environments and their names
    */
   public abstract String[] getENVIRONMENTS();

   /**
    * Paired by index with getENVIRONMENTS. The tests expect the name at index i to label the URL
    * at index i.
    */
   public abstract String[] getENVIRONMENTS_NAMES();

   /**
    * Retry policy
    */
   public abstract int getTIMEOUT();

   public abstract int getATTEMPTS();

   public abstract float getBACKOFFMULTIPLIER();

   /**
    * Logs
    */
   public abstract boolean isSHOW_REQUEST_LOGS();

   public abstract boolean isSHOW_REQUEST_LOGS_FILE();

   public abstract String getFILE_LOG();

   public abstract String getDEFAULT_REQUEST_ERROR_MESSAGE();

   /**
    * Certified for https requests, null if there is none
    */
   public abstract BaseCertified getCertified();

   /**
    * The error that the server response holds, null if it holds none
    */
   public abstract VolleyError checkError(String response);

   public boolean isDUMMY() {
      return DUMMY;
   }

   public void setDUMMY(boolean DUMMY) {
      this.DUMMY = DUMMY;
   }

   public String getEnvironment() {
      return environment;
   }

   public void setEnvironment(String environment) {
      this.environment = environment;
   }

   public String getEnvironmentName() {
      return environmentName;
   }

   public void setEnvironmentName(String environmentName) {
      this.environmentName = environmentName;
   }
}
