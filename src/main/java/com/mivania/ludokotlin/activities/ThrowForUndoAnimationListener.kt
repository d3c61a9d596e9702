/*
 * Ends a dice animation in undo mode. It shows the final dice bitmap and sizes the view to it. It
 * then posts a ThrowForUndoRunnable, which sets the undo layout and applies the throw to a clone
 * of initialGame.
 */
package com.mivania.ludokotlin.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Bitmap
import android.os.Handler
import android.util.Log
import android.view.ViewGroup
import android.widget.ImageView

internal class ThrowForUndoAnimationListener (
    activity: GameActivity,
    dice: ImageView,
    bitmaps: List<Bitmap>,
    playerIndex: Int,
    value: Int,
    context: GameActivity
) : AnimatorListenerAdapter() {

    /**
     * These fields are public so that ThrowForUndoRunnable can read activity, playerIndex, value
     * and context.
     */
    val activity: GameActivity
    val dice: ImageView
    val bitmaps: List<Bitmap>
    val playerIndex: Int
    val value: Int
    val context: GameActivity

    init {
        this.activity = activity
        this.dice = dice
        this.bitmaps = bitmaps
        this.playerIndex = playerIndex
        this.value = value
        this.context = context
    }
    override fun onAnimationEnd(animation: Animator) {
        Log.d(activity.localClassName, "animation end")
        // always end on the last dice image
        val index = bitmaps.size - 1
        dice.setImageBitmap(bitmaps[index])
        val params: ViewGroup.LayoutParams = dice.getLayoutParams()
        params.height = bitmaps[index].height
        params.width = bitmaps[index].width
        dice.setLayoutParams(params)
        // Posting with zero delay still defers the runnable until after this end callback returns.
        Handler().postDelayed(ThrowForUndoRunnable(this), 0)
    }
}
