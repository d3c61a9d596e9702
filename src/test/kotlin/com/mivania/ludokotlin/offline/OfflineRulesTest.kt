package com.mivania.ludokotlin.offline

import com.mivania.ludokotlin.model.Game
import com.mivania.ludokotlin.model.Move
import com.mivania.ludokotlin.model.MyUtils.MoveType
import com.mivania.ludokotlin.model.MyUtils.MyJavaUtils
import com.mivania.ludokotlin.model.MyUtils.OfflineGameType
import com.mivania.ludokotlin.model.MyUtils.QuickMaster
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.model.getFinalPos
import com.mivania.ludokotlin.model.isSafePos
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules on games with no screen, flagged as the bot's search copies are (nothing saved, no bot scheduled). */
@RunWith(RobolectricTestRunner::class)
class OfflineRulesTest {
    @Before
    fun signIn() {
        UserUtils.setRegisterData(hashMapOf("session_id" to "s", "user_id" to "me", "username" to "u", "nickname" to "Me", "url" to "",
            "password" to "p", "game_won" to 0, "game_lost" to 0, "xp" to 0, "country" to "DE"))
    }

    private fun game(players: Int, rule: QuickMaster = QuickMaster.quick, teamUp: Boolean = false) =
        Game(true, OfflineGameType.Bot, rule, arrayOf("me", "Bot 1", "Bot 2", "Bot 3").copyOfRange(0, players), teamUp).apply {
            isAIGame = true
            currentTurn = 0
        }

    private fun Game.move(piece: Int) = handleMove(Move(MoveType.PieceMove, currentTurn, piece))

    @Test
    fun capturesSendAPieceToItsYardButNotOnSafeSquares() {
        val g = game(2)
        val mine = g.path(0)
        val yard = g.yard(1)
        g.piecePos[0] = mutableListOf(mine[1], mine[4], g.yard(0)[2], g.yard(0)[3])
        g.piecePos[1] = mutableListOf(mine[5], mine[8], yard[2], yard[3])
        assertTrue(isSafePos(mine[8]))
        g.throwDice(4)
        g.move(0)
        // the bot's piece takes its first free yard slot, and the capture gives me another turn
        assertEquals(listOf(mine[5], yard[0]), listOf(g.piecePos[0][0], g.piecePos[1][0]))
        assertEquals(0, g.currentTurn)
        g.throwDice(4)
        g.move(1)
        assertEquals(listOf(mine[8], mine[8]), listOf(g.piecePos[0][1], g.piecePos[1][1]))
        assertEquals(1, g.currentTurn)
    }

    @Test
    fun leavingTheYardNeedsASixAndASixGivesAnotherTurn() {
        val g = game(2)
        g.throwDice(5)
        assertEquals(listOf(0, 1), listOf(g.diceValue, g.currentTurn))
        g.throwDice(6)
        g.move(2)
        assertEquals(listOf(g.path(1)[0], 1), listOf(g.piecePos[1][2], g.currentTurn))
        g.throwDice(3)
        g.move(2)
        assertEquals(listOf(g.path(1)[3], 0), listOf(g.piecePos[1][2], g.currentTurn))
    }

    @Test
    fun onlyTheExactRollEntersTheGoalAndWinsByTheRule() {
        val quick = game(2)
        val mine = quick.path(0)
        val goal = getFinalPos(quick.getColor(0))
        assertEquals(listOf(57, goal), listOf(mine.size, mine.last()))
        quick.piecePos[0][0] = mine[mine.size - 3]
        assertFalse(quick.canMovePiece(0, 0, 3))
        quick.throwDice(2)
        quick.move(0)
        assertEquals(listOf(0), quick.getWinnersIndexes())
        // classic needs all four pieces home
        val classic = game(2, QuickMaster.master)
        val path = classic.path(0)
        classic.piecePos[0] = mutableListOf(path.last(), path.last(), path.last(), path[path.size - 3])
        assertFalse(classic.isOver())
        classic.throwDice(2)
        classic.move(3)
        assertEquals(listOf(0), classic.getWinnersIndexes())
    }

    @Test
    fun teammatesSitOppositeAndWinTogether() {
        val g = game(4, teamUp = true)
        assertEquals(listOf(listOf("me", "Bot 1"), listOf("Bot 2", "Bot 3")), g.teams)
        assertEquals(2, Math.abs(g.getColor(0) - g.getColor(1)))
        assertEquals(2, Math.abs(game(2).let { it.getColor(0) - it.getColor(1) }))
        g.piecePos[3][1] = getFinalPos(g.getColor(3))
        assertEquals(listOf(2, 3), g.getWinnersIndexes())
    }

    @Test
    fun theBotTakesACapture() {
        val g = game(2)
        val bots = g.path(1)
        g.currentTurn = 1
        g.piecePos[1] = mutableListOf(bots[10], bots[30], g.yard(1)[2], g.yard(1)[3])
        g.piecePos[0] = mutableListOf(bots[14], g.yard(0)[1], g.yard(0)[2], g.yard(0)[3])
        g.throwDice(4)
        val best = g.getBestMove()
        assertEquals(listOf(MoveType.PieceMove, 1, 0), listOf(best.moveType, best.playerIndex, best.value))
    }

    @Test
    fun aSavedGameReadsBackTheSame() {
        val g = game(4, QuickMaster.master, teamUp = true)
        g.piecePos[2][1] = g.path(2)[9]
        g.throwDice(6)
        val back = Game(MyJavaUtils.jsonToMap(JSONObject(g.getJSONGame())))
        assertEquals(g.getJSONGame(), back.getJSONGame())
        assertEquals(g.game_hash(), back.game_hash())
    }
}
