package com.mivania.ludokotlin.model

internal class PingRunnable(private val openRunnable: OnOpenRunnable) : Runnable {
    override fun run() {
        if (openRunnable.tracker.isConnected && !openRunnable.tracker.isUpdated) {
            val message: String = "" + Math.random()
            openRunnable.tracker.sendPing(message)
        }
    }
}
