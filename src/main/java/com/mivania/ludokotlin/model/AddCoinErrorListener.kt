/*
 * Turns any Volley request error into a false result for the waiting completion handler.
 */
package com.mivania.ludokotlin.model

import com.android.volley.Response
import com.android.volley.VolleyError

class AddCoinErrorListener (val completionHandler: (Boolean) -> Unit) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        completionHandler(false)
    }
}
