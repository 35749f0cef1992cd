/*
 * Callback interface with one no-argument method, named for the finish of a parallel request list.
 */
package com.tm.datamanager.webservicesmanager.intetrfaces;

public interface ListParallelRequestFinishedListener {
   void onListParallelRequestFinish();
}
