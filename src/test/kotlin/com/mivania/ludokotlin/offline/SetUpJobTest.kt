/*
 * Checks the offline chooser and the game it creates: the chosen rule is remembered, team-up
 * limits the player count, and a three-player bot game starts with every piece in its yard and
 * only my dice active. The chooser is reopened from the home screen between steps so that
 * remembered state is read back fresh. The last part checks the info table's text and its fade-in.
 */
package com.mivania.ludokotlin.offline

import android.view.View
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.MyUtils.QuickMaster
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.runFor
import com.mivania.ludokotlin.startAppAtHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetUpJobTest {
    @Test
    fun offlineCardSetsUpAGame() {
        val home = startAppAtHome()
        var chooser = openChooser(home)
        // Classic is ticked on a fresh start, before any rule has been picked.
        assertEquals(View.VISIBLE, chooser.findViewById<View>(R.id.iv_classictick).visibility)
        chooser.findViewById<View>(R.id.rl_quick).performClick()
        // the rule chosen is remembered the next time
        chooser = openChooser(home)
        assertEquals(View.VISIBLE, chooser.findViewById<View>(R.id.iv_quicktick).visibility)
        assertEquals(View.INVISIBLE, chooser.findViewById<View>(R.id.iv_classictick).visibility)
        // team-up leaves four players as the only choice
        val counts = listOf(R.id.tv_twoplayers, R.id.tv_threeplayers, R.id.tv_fourplayers).map { chooser.findViewById<View>(it) }
        // Team-up on disables the two- and three-player options; the second click turns it off and
        // re-enables all three.
        chooser.findViewById<View>(R.id.teamUpSwitch).performClick()
        assertEquals(listOf(false, false, true), counts.map { it.isEnabled })
        chooser.findViewById<View>(R.id.teamUpSwitch).performClick()
        assertEquals(listOf(true, true, true), counts.map { it.isEnabled })

        // Three players with team-up off; currentTurn is forced to 0 so that the dice checks below
        // are about my dice.
        val scene = chooseAndOpen(chooser, 3, false) { it.currentTurn = 0 }
        val game = scene.initialGame
        // Slot 0 is my session user and the bots are named in order, "Bot 1" then "Bot 2".
        assertEquals(listOf(UserUtils.session.user_id, "Bot 1", "Bot 2"), game.user_ids)
        assertEquals(QuickMaster.quick, game.quickMaster)
        // Without team-up the teams list stays empty rather than holding single-player teams.
        assertTrue(game.teams.isEmpty())
        assertEquals(listOf(UserUtils.session.nickname, "Bot 1", "Bot 2"), (0..2).map { scene.name(it) })
        // every piece waits in its own yard slot, none can be tapped yet; only my dice can
        for (p in 0..2) for (i in 0..3) {
            assertEquals(game.yard(p)[i], game.piecePos[p][i])
            assertEquals(scene.spot(game.yard(p)[i]), scene.pieces[p][i].spot())
            assertFalse(scene.pieces[p][i].isEnabled)
        }
        assertTrue(scene.dice(0).isEnabled)
        // The other players' dice are hidden, not just disabled, while it is my turn.
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE), (1..2).map { scene.dice(it).visibility })
        // the info table tells the mode and the rule, and fades in on a tap
        assertEquals("Bots", scene.text(R.id.typeValue))
        assertEquals("Quick", scene.text(R.id.ruleValue))
        scene.findViewById<View>(R.id.infoTitle).performClick()
        // 600 ms of running time lets the fade complete, so alpha can be compared exactly to 1.
        runFor(600)
        assertEquals(1f, scene.findViewById<View>(R.id.infoTable).alpha)
    }
}
