/*
 * Handles one of the hit animations owned by a PieceMoveAnimationListener. Only the listener whose
 * index is the last entry of owner.hits acts: it plays the kill sound at start when sound is on
 * and the game screen is active, and it redraws the board from owner.correctGame at the end.
 */
package com.mivania.ludokotlin.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.util.Log
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.MyUtils.haveSound
import com.mivania.ludokotlin.model.MyUtils.playSound

class HitAnimationListener internal constructor(private val index: Int, private val owner: PieceMoveAnimationListener) : AnimatorListenerAdapter() {

    override fun onAnimationStart(animation: Animator?) {
        if (index == owner.hits.size - 1 && haveSound() && owner.gameActivity.isActive)
        {
            playSound(owner.activity, R.raw.kill_alter)
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        Log.d(owner.gameActivity.localClassName, "hit animation finished")
        // With three hits, only index 2 calls setBoard, so the earlier hit animations finish
        // without the board being replaced under them.
        if (index == owner.hits.size - 1) owner.gameActivity.setBoard(owner.correctGame)
    }
}
