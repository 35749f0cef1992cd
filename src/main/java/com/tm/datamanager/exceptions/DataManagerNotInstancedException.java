/*
 * Unchecked exception whose fixed message tells callers to call DataManager's init before anything
 * else.
 */
package com.tm.datamanager.exceptions;

public class DataManagerNotInstancedException extends RuntimeException {

   @Override
   public String getMessage() {
      return "The DataManager is not initialized, you must call to the init function " +
              "to generate the first instance of DataManager";
   }
}
