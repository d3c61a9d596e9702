/*
 * When a chat bubble's animation ends, waits 3000 ms on a new Handler, then hands this player's
 * bubble to ChatFadeRunnable to fade out.
 */
package com.mivania.ludokotlin.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Handler

class ChatFadeListener(val activity: GameActivity, val playerIndex: Int): AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        Handler().postDelayed(ChatFadeRunnable(this), 3000)
    }
}
