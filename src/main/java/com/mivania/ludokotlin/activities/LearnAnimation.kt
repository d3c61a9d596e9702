/*
 * Plays a dice-roll animation on a single ImageView and lands on a random face from 1 to 6. Once
 * the layout has given the dice view a size, onCreate builds two bitmap sets scaled to that size
 * and only then enables clicks. The first set is the roll frames from createTextures, which grow
 * and then shrink. The second is the finished faces from createDiceBitmaps. Each click copies the
 * roll frames, appends the chosen face and steps a ValueAnimator through them, swapping the bitmap
 * and resizing the view on every frame.
 */
package com.mivania.ludokotlin.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.util.SizeF
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.MyUtils.myAssert

import java.util.Random

class LearnAnimation : AppCompatActivity() {

    /**
     * Holds the 37 roll frames in play order; createTextures replaces the list rather than
     * appending, so the frames are never doubled.
     */
    private var savedTextures: MutableList<Bitmap> = mutableListOf()
    private val savedDiceBitmaps: MutableList<Bitmap> = mutableListOf()

    /**
     * Only 0..5 are valid; any other value throws ArrayIndexOutOfBoundsException.
     */
    private fun getResourceForDiceAnimation(value: Int): Int {
        val values = intArrayOf(
            R.drawable.x0, R.drawable.x1, R.drawable.x2,
            R.drawable.x3, R.drawable.x4, R.drawable.x5
        )
        return values[value]
    }

    /**
     * Assigned only in onGlobalLayout from the dice view's laid-out size; both bitmap builders
     * read it, so calling them before layout throws UninitializedPropertyAccessException.
     */
    lateinit var diceSize: SizeF

    /**
     * Decodes seven face drawables in order, so an index into savedDiceBitmaps equals the die
     * value for 1..6.
     */
    fun createDiceBitmaps() {
        val values = intArrayOf(
            R.drawable.d0, R.drawable.d1, R.drawable.d2, R.drawable.d3,
            R.drawable.d4, R.drawable.d5, R.drawable.d6
        )

        for (value in values) {
            val raw = BitmapFactory.decodeResource(resources, value)
            val scaled = Bitmap.createScaledBitmap(
                raw,
                diceSize.width.toInt(),
                diceSize.height.toInt(),
                false
            )
            savedDiceBitmaps.add(scaled)
        }
    }

    fun createTextures() {
        val tempTextures: MutableList<Bitmap> = mutableListOf()
        // Frames run x1..x5 and then wrap around to x0
        for (i in 1..6) {
            val iSix = i % 6
            val rawDice = BitmapFactory.decodeResource(
                resources,
                getResourceForDiceAnimation(iSix)
            )
            val scaled = Bitmap.createScaledBitmap(
                rawDice,
                diceSize.width.toInt(),
                diceSize.height.toInt(),
                false
            )
            tempTextures.add(scaled)
        }

        val newList: MutableList<Bitmap> = mutableListOf()
        // Six passes over the six-frame cycle give 36 frames, and re-inserting frame 0 at the
        // front makes 37.
        for (i in 0..5) {
            newList.addAll(tempTextures)
        }
        myAssert(newList.size == 36)
        newList.add(0, newList[0])
        savedTextures = mutableListOf()

        var width = diceSize.width
        var height = diceSize.height
        // The total growth is twice the starting size spread over 37 steps; with a height of 100
        // each step is about 5.4, the peak after 18 steps is about 197, and the last frame ends
        // near 94.6.
        val heightIncrease = 2 * height
        val widthIncrease = 2 * width

        // Grow the frames during the first half of the roll, shrink them during the second
        val listCount = newList.size
        for ((i, texture) in newList.withIndex()) {
            // With 37 frames, indices 0..17 grow and 18..36 shrink, one more shrinking step than
            // growing. The size changes before each frame is scaled, so even the first frame is
            // already larger than the starting size.
            if (i < listCount / 2) {
                height += heightIncrease / listCount
                width += widthIncrease / listCount
            }else {
                height -= heightIncrease / listCount
                width -= widthIncrease / listCount
            }

            val resized = Bitmap.createScaledBitmap(texture, width.toInt(), height.toInt(), false)
            savedTextures.add(resized)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_learn_animation)
        val layout = findViewById<ConstraintLayout>(R.id.root)
        // The dice view has zero width and height until it is laid out. The listener removes
        // itself first, so the bitmaps are built only once.
        layout.viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    layout.viewTreeObserver
                        .removeOnGlobalLayoutListener(this)

                    diceSize = SizeF(
                        findViewById<ImageView>(R.id.dice).width.toFloat(),
                        findViewById<ImageView>(R.id.dice).height.toFloat()
                    )
                    createTextures()
                    createDiceBitmaps()
                    // The click listener is attached only after both bitmap lists are filled, so
                    // animateTouched never indexes an empty list.
                    findViewById<ImageView>(R.id.dice).setOnClickListener(
                        object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                animateTouched(view!!)
                            }
                        }
                    )
                    Log.d(localClassName, "layout finished")
                }
            })
    }

    fun animateTouched(view: View) {
        val diceResult = Random().nextInt(6) + 1
        Log.d(localClassName, "dice value is $diceResult")
        // Working on a copy keeps the rolled face out of the shared savedTextures. The 37 roll
        // frames plus the face make 38, so the animator runs 0..37 in 1000 ms.
        val mutableTextures = savedTextures.toMutableList()
        mutableTextures.add(savedDiceBitmaps[diceResult])
        val frames = mutableTextures
        val animator = ValueAnimator.ofInt(0, frames.size - 1).apply {
            duration = 1000
            interpolator = LinearInterpolator()
            addUpdateListener { animator ->
                val frame = animator.animatedValue as Int
                findViewById<ImageView>(R.id.dice).setImageBitmap(frames[frame])
                // Resizing the view to each bitmap's pixel size is what makes the die visibly grow
                // and shrink, not just the image scaling inside it.
                val layoutParams = findViewById<ImageView>(R.id.dice).layoutParams
                layoutParams.height = frames[frame].height
                layoutParams.width = frames[frame].width

                findViewById<ImageView>(R.id.dice).layoutParams = layoutParams
            }
            addListener(object : AnimatorListenerAdapter() {
                // Re-applies the last frame, the rolled face, so the view ends on the result at
                // its scaled size.
                override fun onAnimationEnd(animation: Animator) {
                    Log.d(localClassName, "animation end")
                    val index = frames.size - 1
                    findViewById<ImageView>(R.id.dice).setImageBitmap(frames[index])
                    val layoutParams = findViewById<ImageView>(R.id.dice).layoutParams
                    layoutParams.height = frames[index].height
                    layoutParams.width = frames[index].width

                    findViewById<ImageView>(R.id.dice).layoutParams = layoutParams
                }
            })
        }
        animator.start()
    }

}
