package com.mivania.ludokotlin.activities

import android.util.Log
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.MyUtils.haveSound
import com.mivania.ludokotlin.model.MyUtils.playSound

/**
 * Runs after the dice-roll animation and its delay. It plays cue sounds, then sets the board from
 * initialGame.
 */
internal class ThrowDelayedRunnable (private val listener: ThrowAnimationListener) : Runnable {

    override fun run() {
        // initialGame must be set by now: it is lateinit, so reading it unset throws.
        val initialGame = listener.activity.initialGame
        Log.d(listener.activity.localClassName, "setting board")

        if (listener.currentGame.canHitAnyPiece(
                listener.playerIndex,
                listener.value
            ) && haveSound() && listener.activity.isActive
        ) {
            // load gun sound
            playSound(listener.context, R.raw.gun_loading3)
        }
        // my_turn plays only when diceValue is 0 and initialGame.myIndex holds the turn.
        if (listener.currentGame.diceValue == 0 && listener.currentGame.currentTurn == initialGame.myIndex && haveSound() && listener.activity.isActive) {
            playSound(listener.context, R.raw.my_turn)
        }
        // when the dice animation is over, set the proper position of the pieces
        listener.activity.setBoard(initialGame)
    }
}
