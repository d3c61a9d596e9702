/*
 * Runs on the handler's thread on each ProgressBarLoop tick to redraw the players' circular
 * timers. Every bar is cleared to 0, then only the current turn's bar shows how much of
 * limitForMove is left since lastMoveTime.
 */
package com.mivania.ludokotlin.activities

import com.mivania.ludokotlin.utils.CircularMusicProgressBar
import java.util.Date

internal class ProgressBarUpdate(private val loop: ProgressBarLoop): Runnable {
    override fun run() {
        for (i in loop.game.user_ids.indices)
        {
            (loop.activity.images[i] as CircularMusicProgressBar).setValueWithNoAnimation(0f)
        }
        if (loop.activity.lastMoveTime != null)
        {
            var intervalSinceLastMove = Date().time - loop.activity.lastMoveTime!!.time
            // Once any move has been made, 500 ms of grace is taken off the elapsed time.
            if (loop.game.cntMoves > 0)
                intervalSinceLastMove -= 500

            // The empty branch keeps the full time; 2000 ms more are deducted only when undo is
            // enabled, another player is on turn and no dice value is showing.
            if (!loop.game.isUndoEnabled || loop.game.currentTurn == loop.game.myIndex || loop.game.diceValue != 0)
            {
            } else
                intervalSinceLastMove -= 2000

            // Clamping to 0..limitForMove keeps the bar between 100 and 0. For example, with a
            // limit of 10000 and 4000 ms elapsed after deductions, the bar shows 100 − 40 = 60.
            intervalSinceLastMove = maxOf(intervalSinceLastMove, 0)
            intervalSinceLastMove = Math.min(intervalSinceLastMove, loop.limitForMove.toLong())
            (loop.activity.images[loop.game.currentTurn] as CircularMusicProgressBar).setValueWithNoAnimation((100 - 100.toFloat() * intervalSinceLastMove / loop.limitForMove).toFloat())
            if (loop.game.isOver)
            {
                (loop.activity.images[loop.game.currentTurn] as CircularMusicProgressBar).setValueWithNoAnimation(0f)
            }
            // The bar is forced back to 0 when the game is over, offline, or the start-screen
            // animation has not finished.
            if (!loop.game.isOnline || !loop.activity.finishedAnimationStartGameScreen)
            {
                (loop.activity.images[loop.game.currentTurn] as CircularMusicProgressBar).setValueWithNoAnimation(0f)
            }
        }
    }
}
