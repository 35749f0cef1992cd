package com.tm.datamanager.webservicesmanager.configurations;

import java.util.HashMap;

/**
 * Hashmap with the dummy responses
 */
public class DummyResponses {
   /**
    * Must fill in the hash map with the api paths (as key parameter) with
    * the dummy response in string
    */
   public static HashMap<String, String> DUMMY_RESPONSES = new HashMap<>();
}
