package com.tm.datamanager.webservicesmanager.requests;

import com.tm.datamanager.webservicesmanager.intetrfaces.ListParallelRequestFinishedListener;

import java.util.ArrayList;

/**
 * List of requests run in parallel, the listener is called
 * once all of them have finished
 */
public class CustomRequestParallelList extends ArrayList<CustomRequest> {

   private ListParallelRequestFinishedListener listener;
   private int finishedRequests;

   public CustomRequestParallelList(ListParallelRequestFinishedListener listener) {
      this.listener = listener;
   }

   /**
    * Fires only when the count equals size(). An empty list never fires, and requests added after
    * the last call are never counted.
    */
   public void finishRequest() {
      finishedRequests++;
      if (finishedRequests == size() && listener != null)
         listener.onListParallelRequestFinish();
   }
}
