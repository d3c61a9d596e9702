package com.mivania.ludokotlin.offline

import android.view.View
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.runUntil
import com.mivania.ludokotlin.startAppAtHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayBotsJobTest {
    private val faces = listOf(R.drawable.d0, R.drawable.d1, R.drawable.d2, R.drawable.d3, R.drawable.d4, R.drawable.d5, R.drawable.d6)

    @Test
    fun playAgainstABotToTheEnd() {
        val home = startAppAtHome()
        val chooser = openChooser(home)
        chooser.findViewById<View>(R.id.rl_quick).performClick()
        lateinit var mine: List<Int>
        val scene = chooseAndOpen(chooser, 2, false) { g ->
            mine = g.path(0)
            g.currentTurn = 0
            g.piecePos[0] = mutableListOf(mine[0], mine[7], g.yard(0)[2], g.yard(0)[3])
        }
        val game = scene.initialGame
        val me = scene.pieces[0]
        val dice = scene.dice(0)
        fun settled() = runUntil(40000) { game.currentTurn == 0 && dice.isEnabled }

        // my dice rolls, then shows its value; the pieces that can move light up, and a tap walks one
        dice.performClick()
        assertFalse(dice.isEnabled)
        runUntil { me[0].isEnabled }
        val v = game.diceValue
        assertEquals(faces[v], shadowOf(dice.drawable).createdFromResId)
        assertEquals(listOf(true, true, v == 6, v == 6), me.map { it.isEnabled })
        me[0].performClick()
        runUntil { me[0].spot() == scene.spot(mine[v]) }
        assertEquals(mine[v], game.piecePos[0][0])
        // unless it was a six, the bot now plays on its own until it is my turn again
        var moves = game.cntMoves
        settled()
        assertEquals(v != 6, game.cntMoves > moves)

        // a capture sends the bot's piece to its yard and gives me another turn
        val bot = game.yard(1)
        game.piecePos[0] = mutableListOf(mine[1], mine[7], game.yard(0)[2], game.yard(0)[3])
        game.piecePos[1] = mutableListOf(mine[5], bot[1], bot[2], bot[3])
        game.throwDice(4)
        runUntil { me[0].isEnabled }
        me[0].performClick()
        runUntil { scene.pieces[1][0].spot() == scene.spot(bot[0]) }
        assertEquals(listOf(mine[5], bot[0]), listOf(game.piecePos[0][0], game.piecePos[1][0]))
        assertEquals(0, game.currentTurn)
        settled()

        // a six gives another turn
        game.throwDice(6)
        runUntil { me[1].isEnabled }
        me[1].performClick()
        assertEquals(listOf(0, mine[13]), listOf(game.currentTurn, game.piecePos[0][1]))
        settled()

        // with one possible move (a 5 would overshoot the goal) the piece goes by itself, then the bot plays
        game.piecePos[0] = mutableListOf(mine[5], game.yard(0)[1], mine[mine.size - 3], game.yard(0)[3])
        moves = game.cntMoves
        game.throwDice(5)
        runUntil { game.piecePos[0][0] == mine[10] }
        settled()
        assertTrue(game.cntMoves > moves + 2)

        // one piece home wins under the quick rule
        game.throwDice(2)
        runUntil { me[2].isEnabled }
        me[2].performClick()
        runUntil { scene.text(R.id.title) != null }
        assertEquals("You won!", scene.text(R.id.title))
        assertEquals("Nice job!", scene.text(R.id.subtitle))
        scene.findViewById<View>(R.id.exit_button).performClick()
        assertTrue(scene.isFinishing)
        assertFalse(HAActivityTracker.sharedInstance.haveOfflineGame())
        assertNull(UserUtils.defaults.getString("offline_game", null))
    }
}
