/*
 * Sets up a four-player team-up game in which my teammate is one throw away from winning, then
 * checks the team layout and that the teammate's win also counts as mine. The setup lambda edits
 * the game before the screen shows it, so the game starts in that state. Throwing 2 lets the game
 * move the only movable piece by itself and then show the shared result.
 */
package com.mivania.ludokotlin.offline

import android.view.View
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.model.getFinalPos
import com.mivania.ludokotlin.runUntil
import com.mivania.ludokotlin.startAppAtHome
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeamUpJobTest {
    @Test
    fun teammatesSitOppositeAndWinTogether() {
        val home = startAppAtHome()
        val chooser = openChooser(home)
        chooser.findViewById<View>(R.id.teamUpSwitch).performClick()
        // my teammate has three pieces home and the last one two squares away (classic rule)
        val scene = chooseAndOpen(chooser, 4, true) { g ->
            g.currentTurn = 1
            val goal = getFinalPos(g.getColor(1))
            g.piecePos[1] = mutableListOf(goal, goal, goal, g.path(1).let { it[it.size - 3] })
        }
        val game = scene.initialGame
        val me = UserUtils.session.user_id
        assertEquals(listOf(listOf(me, "Player 1"), listOf("Player 2", "Player 3")), game.teams)
        // Colour numbers within each team differ by exactly 2 in absolute value, which is how
        // "sitting opposite" is checked.
        assertEquals(listOf(2, 2), listOf(game.getColor(0) - game.getColor(1), game.getColor(2) - game.getColor(3)).map { Math.abs(it) })
        // The teammate's name is shown in the name2 label, not in name1.
        assertEquals("Player 1", scene.text(R.id.name2))
        assertEquals(View.VISIBLE, scene.findViewById<View>(R.id.letter0).visibility)
        // the teammate's only move is made by itself and ends the game for both of us
        game.throwDice(2)
        runUntil { scene.text(R.id.title) != null }
        // Both team members count as winners, indexes 0 and 1, even though only player 1 finished.
        assertEquals(listOf(0, 1), game.getWinnersIndexes())
        // The title joins the two nicknames with "+", my nickname first.
        assertEquals(scene.getString(R.string.won, UserUtils.session.nickname + "+Player 1"), scene.text(R.id.title))
        assertEquals("Congratulations!", scene.text(R.id.subtitle))
    }
}
