/*
 * Finishes a dice-throw animation. It shows the last dice bitmap and resizes the dice view to
 * match it. It then posts a ThrowDelayedRunnable, which reads this listener's fields to play
 * sounds and redraw the board from the activity's initialGame.
 */
package com.mivania.ludokotlin.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Bitmap
import android.os.Handler
import android.util.Log
import android.view.ViewGroup
import android.widget.ImageView
import com.mivania.ludokotlin.model.Game

internal class ThrowAnimationListener (
    activity: GameActivity,
    dice: ImageView,
    bitmaps: List<Bitmap>,
    canMovePieces: Array<Int>,
    currentGame: Game,
    playerIndex: Int,
    value: Int,
    context: GameActivity
) : AnimatorListenerAdapter() {

    /**
     * These fields are public so that ThrowDelayedRunnable can read them.
     */
    val activity: GameActivity
    val dice: ImageView
    val bitmaps: List<Bitmap>
    /**
     * Only its size is read here: an empty array delays the follow-up by 500 ms.
     */
    val canMovePieces: Array<Int>
    val currentGame: Game
    val playerIndex: Int
    val value: Int
    val context: GameActivity

    init {
        this.activity = activity
        this.dice = dice
        this.bitmaps = bitmaps
        this.canMovePieces = canMovePieces
        this.currentGame = currentGame
        this.playerIndex = playerIndex
        this.value = value
        this.context = context
    }

    override fun onAnimationEnd(animation: Animator) {
        Log.d(activity.localClassName, "animation end")
        // always end on the last dice image
        val index = bitmaps.size - 1
        // bitmaps must not be empty; for an empty list index would be -1.
        dice.setImageBitmap(bitmaps[index])
        // The layout params are rewritten so the view matches the final bitmap's pixel size.
        val params: ViewGroup.LayoutParams = dice.getLayoutParams()
        params.height = bitmaps[index].height
        params.width = bitmaps[index].width
        dice.setLayoutParams(params)

        // wait a little longer when no piece can be moved
        val delay = if(canMovePieces.size == 0) 500 else 0
        // Handler() uses the current thread's Looper; even with a delay of 0, the runnable runs
        // only after this callback returns.
        Handler().postDelayed(ThrowDelayedRunnable(this), delay.toLong())
    }
}
