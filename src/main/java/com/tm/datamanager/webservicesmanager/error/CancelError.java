package com.tm.datamanager.webservicesmanager.error;

import com.android.volley.VolleyError;

/**
 * Extends from Volley Error,
 * delivered to the error listener when a request is cancelled
 */
public class CancelError extends VolleyError {

}
