/*
 * Per-frame update for the undo dice animation: the animated Int value picks which bitmap the dice
 * view shows, and the view is sized to that bitmap.
 */
package com.mivania.ludokotlin.activities

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.ImageView

internal class ThrowForUndoUpdateListener(
    activity: GameActivity,
    dice: ImageView,
    bitmaps: List<Bitmap>,
    playerIndex: Int,
    value: Int,
    context: GameActivity
) : ValueAnimator.AnimatorUpdateListener {

    private val activity: GameActivity
    private val dice: ImageView
    private val bitmaps: List<Bitmap>
    private val playerIndex: Int
    private val value: Int
    private val context: GameActivity

    init {
        this.activity = activity
        this.dice = dice
        this.bitmaps = bitmaps
        this.playerIndex = playerIndex
        this.value = value
        this.context = context
    }
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The index must be an Int within the bounds of bitmaps; a value of 0 shows the first
        // bitmap.
        val index = animation.animatedValue as Int
        dice.setImageBitmap(bitmaps.get(index))
        // The params are changed in place and then reassigned, so the view is laid out again at
        // the new size.
        val params: ViewGroup.LayoutParams = dice.layoutParams
        params.height = bitmaps.get(index).height
        params.width = bitmaps.get(index).width
        dice.layoutParams = params
    }
}
