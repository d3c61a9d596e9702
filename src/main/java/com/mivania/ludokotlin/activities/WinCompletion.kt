/*
 * Runs after the win animation and marks it finished. It takes the winners from the server, or
 * computes them locally when no server end-game is required, and calls gameFinished with the
 * correct game's scoring and coin rewards if any are known. The shared BooleanRef makes any later
 * call return at once.
 */
package com.mivania.ludokotlin.activities

import kotlin.jvm.internal.Ref

internal class WinCompletion(private val owner: PieceMoveAnimationListener, private val completionHandlerCalled: Ref.BooleanRef) : () -> Unit {

    override fun invoke() {

        if (completionHandlerCalled.element) return
        owner.activity.winAnimationFinished = true

        val game = owner.correctGame

        var winnersFromServer = game.winnersFromServer

        if (owner.currentGame.requiresEndGameFromServer.not())
        {
            print("no need for requiresEndGameFromServer")
            winnersFromServer = owner.currentGame.getWinnersIndexes()
        }

        winnersFromServer?.let {
            print("have the winners already")
            owner.gameActivity.gameFinished(
                it,
                false,
                "",
                game.isScored,
                game.coinRewards
            )
        }
        completionHandlerCalled.element = true
    }
}
