/*
 * Plays the my-turn sound only when no dice value is set yet, it is this player's turn, sound is
 * on and the game screen is active.
 */
package com.mivania.ludokotlin.activities

import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.MyUtils.haveSound
import com.mivania.ludokotlin.model.MyUtils.playSound

internal class PlayMyTurnSound(private val owner: PieceMoveAnimationListener) : () -> Unit {

    override fun invoke() {
        if (owner.currentGame.diceValue == 0 && owner.currentGame.currentTurn == owner.currentGame.myIndex && haveSound() && owner.gameActivity.isActive) {
            playSound(owner.activity, R.raw.my_turn)
        }
    }
}
