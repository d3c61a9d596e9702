/*
 * Handles an opened tracker connection. It sets the shared tracker's isConnected flag and delivers
 * a ConnectionStatus event both to the tracker itself and as a local broadcast. It then schedules
 * PingRunnable one second later on the given handler. PingRunnable reads isConnected through this
 * object's tracker field, so the flag must be set before the ping is posted.
 */
package com.mivania.ludokotlin.model

import android.content.Intent
import android.os.Handler
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.mivania.ludokotlin.model.MyUtils.EventNames
import com.mivania.ludokotlin.model.MyUtils.MyApplication

import java.io.Serializable

internal class OnOpenRunnable(val tracker: HAActivityTracker, private val mainHandler: Handler) : Runnable {

    // Marks the tracker as connected, broadcasts the connection status and schedules a ping check.
    override fun run() {
        tracker.isConnected = true
        Log.i(tracker.TAG, "onOpen")
        Log.d("sender", "Broadcasting message")
        val params: HashMap<String, Any> = hashMapOf<String, Any>("eventName" to EventNames.ConnectionStatus.rawValue, "isConnected" to true)
        tracker.handleMessage(params)
        val intent = Intent(EventNames.ConnectionStatus.rawValue)
        intent.putExtra("event", params as Serializable)
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent)
        mainHandler.postDelayed(PingRunnable(this), 1000)
    }
}
