/*
 * Sends one ping with random text through the tracker, but only while it is connected and not yet
 * updated.
 */
package com.mivania.ludokotlin.model

internal class PingRunnable(private val openRunnable: OnOpenRunnable) : Runnable {
    override fun run() {
        if (openRunnable.tracker.isConnected && !openRunnable.tracker.isUpdated) {
            openRunnable.tracker.sendPing("" + Math.random())
        }
    }
}
