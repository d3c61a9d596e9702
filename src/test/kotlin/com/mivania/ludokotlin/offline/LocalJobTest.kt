package com.mivania.ludokotlin.offline

import com.mivania.ludokotlin.runFor
import com.mivania.ludokotlin.runUntil
import com.mivania.ludokotlin.startAppAtHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalJobTest {
    @Test
    fun everySeatIsPlayedFromThisDevice() {
        val home = startAppAtHome()
        val scene = chooseAndOpen(openChooser(home), 2, true) { g ->
            g.currentTurn = 0
            for (p in 0..1) g.piecePos[p] = mutableListOf(g.path(p)[0], g.path(p)[7], g.yard(p)[2], g.yard(p)[3])
        }
        val game = scene.initialGame
        assertEquals("Player 1", game.user_ids[1])
        val played = mutableSetOf<Int>()
        while (played.size < 2) {
            // the seat to play has its dice to tap, the other seat waits
            val seat = game.currentTurn
            assertTrue(scene.dice(seat).isEnabled)
            assertFalse(scene.dice(1 - seat).isEnabled)
            scene.dice(seat).performClick()
            runUntil { scene.pieces[seat][0].isEnabled }
            assertTrue(scene.pieces[seat][1].isEnabled)
            val path = game.path(seat)
            val to = path[path.indexOf(game.piecePos[seat][0]) + game.diceValue]
            val six = game.diceValue == 6
            scene.pieces[seat][0].performClick()
            runUntil { scene.dice(game.currentTurn).isEnabled }
            assertEquals(to, game.piecePos[seat][0])
            assertEquals(if (six) seat else 1 - seat, game.currentTurn)
            played += seat
        }
        // no bot: nothing happens while a seat waits for its tap
        val moves = game.cntMoves
        runFor(3000)
        assertEquals(moves, game.cntMoves)
    }
}
