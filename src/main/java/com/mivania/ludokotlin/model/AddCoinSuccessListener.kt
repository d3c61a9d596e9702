/*
 * Parses the response body as a JSON object and passes its "success" entry, cast to Boolean, to
 * the completion handler.
 */
package com.mivania.ludokotlin.model

import com.android.volley.Response
import com.mivania.ludokotlin.model.MyUtils.MyJavaUtils

import org.json.JSONObject

class AddCoinSuccessListener(val completionHandler: (Boolean) -> Unit) : Response.Listener<String> {
    override fun onResponse(response: String) {
        completionHandler(MyJavaUtils.jsonToMap(JSONObject(response))["success"] as Boolean)
    }
}
