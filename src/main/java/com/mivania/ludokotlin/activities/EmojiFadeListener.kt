/*
 * When an emoji's animation ends, keeps the emoji shown for 1500 ms, fades it out over 500 ms,
 * then removes the view from its parent so it stops taking up layout space.
 */
package com.mivania.ludokotlin.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewGroup

class EmojiFadeListener(private val emojiView: View): AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        emojiView.animate().setStartDelay(1500).alpha(0f).setDuration(500).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                (emojiView.parent as ViewGroup).removeView(emojiView)
            }
        })
    }
}
