/*
 * Runs on each frame of a dice animation. It shows the bitmap whose index equals the animated
 * value and sizes the dice view to that bitmap.
 */
package com.mivania.ludokotlin.activities

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.ImageView
import com.mivania.ludokotlin.model.Game

internal class ThrowDiceUpdateListener(
    activity: GameActivity,
    dice: ImageView,
    bitmaps: List<Bitmap>,
    canMovePieces: Array<Int>,
    currentGame: Game,
    playerIndex: Int,
    value: Int,
    context: GameActivity
) : ValueAnimator.AnimatorUpdateListener {

    private val activity: GameActivity
    private val dice: ImageView
    private val bitmaps: List<Bitmap>
    private val canMovePieces: Array<Int>
    private val currentGame: Game
    private val playerIndex: Int
    private val value: Int
    private val context: GameActivity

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
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // animatedValue must be an Int from 0 to bitmaps.size - 1, or the cast or get throws; for
        // example, a value of 2 shows bitmaps[2].
        val index = animation.animatedValue as Int
        dice.setImageBitmap(bitmaps.get(index))
        // Height and width take the bitmap's pixel size, so the view may change size every frame.
        // Reassigning layoutParams requests a new layout.
        val params: ViewGroup.LayoutParams = dice.layoutParams
        params.height = bitmaps.get(index).height
        params.width = bitmaps.get(index).width
        dice.layoutParams = params
    }
}
