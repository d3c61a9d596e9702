package com.mivania.ludokotlin.activities

import com.mivania.ludokotlin.CustomUIs.Piece
import com.mivania.ludokotlin.model.Game

/**
 * Puts pieces of the player whose turn it is first. Pieces within the same group are ordered by
 * ascending y.
 */
class PieceOrderComparator(game: Game) : Comparator<Piece> {

    private val game: Game

    init {
        this.game = game
    }
    override fun compare(o1: Piece, o2: Piece): Int {
        // pieces of the player whose turn it is come first
        return if (o1.playerIndex != null && o1.playerIndex == game.currentTurn && (o2.playerIndex == null || o2.playerIndex != game.currentTurn)) {
            -1
        }
        // other players' pieces come after the current player's
        else if (o2.playerIndex != null && o2.playerIndex == game.currentTurn && (o1.playerIndex == null || o1.playerIndex != game.currentTurn)) {
            1
        } else {
            // This is reached when both pieces or neither belong to the current turn; the smaller
            // y comes first.
            o1.y.compareTo(o2.y);
        }
    }
}
