/*
 * Clears the undo bar, then, if a dice throw time is set, fills it with the share of limitForMove
 * left since that throw; 1500 ms into 3000 shows 50.
 */
package com.mivania.ludokotlin.activities

internal class UndoProgressUpdate(private val loop: UndoProgressLoop): Runnable {
    override fun run() {
        loop.progressBar.setValueWithNoAnimation(0f)
        if (loop.activity.lastDiceThrowTimeForUndo != null) {
            val progress = (System.currentTimeMillis() - loop.activity.lastDiceThrowTimeForUndo!!.time).toFloat() / loop.limitForMove
            loop.progressBar.setValueWithNoAnimation(100 - progress * 100)
        }
    }
}
