package com.mivania.ludokotlin.activities

import android.os.Handler
import com.mivania.ludokotlin.utils.CircularMusicProgressBar

internal class UndoProgressLoop(val activity: GameActivity, private val handler: Handler, val progressBar: CircularMusicProgressBar, val limitForMove: Int): Runnable {
    override fun run() {
        // Same cadence as ProgressBarLoop: every 50 ms a new UndoProgressUpdate is posted to the
        // handler's thread until the game screen is destroyed.
        while (!activity.isDestroyed) {
            handler.post(UndoProgressUpdate(this))
            try {
                Thread.sleep(50)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }// while
    }// run
}
