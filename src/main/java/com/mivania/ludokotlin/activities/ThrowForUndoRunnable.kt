package com.mivania.ludokotlin.activities

import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.Game
import com.mivania.ludokotlin.model.Move
import com.mivania.ludokotlin.model.MyUtils.MoveType
import com.mivania.ludokotlin.model.MyUtils.haveSound
import com.mivania.ludokotlin.model.MyUtils.playSound

/**
 * Runs after the undo dice roll. It switches the layout to undo and shows the pieces as they stand
 * after the throw.
 */
internal class ThrowForUndoRunnable (private val listener: ThrowForUndoAnimationListener): Runnable {

    override fun run() {
        // set layout for undo status
        listener.activity.setUndo()
        // initialGame is lateinit, so reading it before it is set throws.
        val initialGame = listener.activity.initialGame
        val throwMove = Move(MoveType.Throw, listener.playerIndex, listener.value)
        // apply the throw to a copy so the initial game stays unchanged
        val thrownGame = initialGame.clone() as Game
        thrownGame.handleMove(throwMove)
        // Only the displayed pieces change; the activity's initialGame is not replaced.
        listener.activity.setPieces(thrownGame)
        if (thrownGame.canHitAnyPiece(
                listener.playerIndex,
                listener.value
            ) && haveSound() && listener.activity.isActive
        ) {
            // load gun sound
            playSound(listener.context, R.raw.gun_loading3)
        }
    }
}
