/*
 * Picks a computer player's move with a shallow expectiminimax search over cloned Game states.
 * evaluatePieceScore rates one piece, and getGameScore sums those ratings, adding allies and
 * subtracting opponents. minmax averages the six dice faces when a throw is pending; once the dice
 * is rolled, the side to move picks the piece move that maximizes or minimizes that sum.
 * getBestMoveDiceOrAdvanceMove is the entry point: it throws when no dice is rolled and otherwise
 * searches.
 */
package com.mivania.ludokotlin.model

import com.mivania.ludokotlin.model.MyUtils.MoveType
import com.mivania.ludokotlin.model.MyUtils.QuickMaster
import com.mivania.ludokotlin.model.MyUtils.myAssert
import kotlin.math.max
import kotlin.math.min

fun evaluatePieceScore(game: Game, playerIndex: Int, pieceIndex: Int): Double {
    val color = game.getColor(playerIndex)

    // Pieces still on a home position are worth zero.
    val isPieceInHome = getHomePoses(color).contains(game.piecePos[playerIndex][pieceIndex])
    if (isPieceInHome) {
        return 0.0
    }

    var value = when {
        isSafePos(game.piecePos[playerIndex][pieceIndex]) -> 10.0
        else -> 6.0
    }
    val planIsToLeaveHome = getInitPos(color) == game.piecePos[playerIndex][pieceIndex]
    if (planIsToLeaveHome) {
        value += 5
    }

    val distance = game.getDistanceToDestination(playerIndex, pieceIndex)

    // Example: an unsafe piece 10 steps away scores 6 + (52 - 10) + 2/11 ≈ 48.2. Within 5 steps
    // the flat 54 replaces the linear term.
    value += when {
        0 < distance && distance <= 5 -> 54.0
        distance == 0 -> 56.0
        else -> 52.0 - distance
    }
    value += 2.0 / (1.0 + distance)
    // In quick mode a finished piece gets a huge score that outweighs any ordinary piece score.
    if (game.quickMaster == QuickMaster.quick && distance == 0) {
        //finished already
        value = AIConstants.goodFinalScore
    }
    return value
}

fun getGameScore(game: Game, interestedPlayerIndex: Int): Double {
    var result = 0.0
    for (playerIndex in 0..game.user_ids.size - 1)
    {
        // Players who share the interested player's goal add their score, and all others subtract
        // it.
        val c = if (game.haveSameGoal(interestedPlayerIndex, playerIndex)) 1.0 else -1.0
        for (pieceIndex in 0..3)
            result += evaluatePieceScore(game, playerIndex, pieceIndex) * c
    }
    return result
}

fun minmax(
    game: Game,
    depth: Int,
    interestedPlayerIndex: Int,
    alpha: DoubleObject,
    beta: DoubleObject
): ValueMove {
    // With maxDepth 1, every node below the root is scored statically, so the search looks one
    // move ahead. The caller uses only this value.
    if (depth == AIConstants.maxDepth) {
        return ValueMove(getGameScore(game, interestedPlayerIndex), Move(MoveType.Throw,
                game.currentTurn, 1000))
    }
    // No dice rolled yet makes this a chance node: each face from 1 to 6 is tried on a clone, and
    // the results are averaged equally.
    if (game.diceValue == 0) {
        var expectedValue = 0.0
        for (i in 1..6) {
            val clone = game.clone() as Game
            clone.handleMove(Move(MoveType.Throw, game.currentTurn, i))
            expectedValue += minmax(clone, depth + 1, interestedPlayerIndex, alpha, beta).value
        }
        return ValueMove(expectedValue / 6.0, Move(MoveType.Throw, game.currentTurn, 1000))
    }
    // Starts at the worst bound for the mover: -Big when maximizing and Big when minimizing.
    var value = if (game.haveSameGoal(game.currentTurn, interestedPlayerIndex)) -AIConstants.Big else AIConstants.Big
    var bestMove: Move? = null
    for (pieceIndex in game.getAllPlayablePieces(game.currentTurn)) {
        val clone = game.clone() as Game
        val move = Move(MoveType.PieceMove, game.currentTurn, pieceIndex)
        clone.handleMove(move)
        val newValueMove = minmax(clone, depth + 1, interestedPlayerIndex, alpha, beta)
        if (game.haveSameGoal(game.currentTurn, interestedPlayerIndex)) {
            if (newValueMove.value > value) {
                value = newValueMove.value
                bestMove = move
            }
            alpha.value = max(alpha.value, newValueMove.value)
        } else {
            if (newValueMove.value < value) {
                value = newValueMove.value
                bestMove = move
            }
            beta.value = min(beta.value, newValueMove.value)
        }
    }
    // Requires at least one playable piece, since bestMove must have been set.
    return ValueMove(value, bestMove!!)
}

fun getBestMoveAdvance(game: Game): Move {
    // Must be called after a throw, so the root is a move node, not a chance node.
    myAssert(game.diceValue != 0)

    val (_, move) = minmax(game, 0, game.currentTurn,
            alpha = DoubleObject(-AIConstants.Big), beta = DoubleObject(AIConstants.Big)
    )
    return move
}

fun getBestMoveDiceOrAdvanceMove(game: Game): Move {
    return when {
        // With no dice yet, it throws using the game's next dice value instead of searching.
        game.diceValue == 0 -> Move(MoveType.Throw, game.currentTurn, game.getNextDiceValue())
        else -> getBestMoveAdvance(game)
    }
}
