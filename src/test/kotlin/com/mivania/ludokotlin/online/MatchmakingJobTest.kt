/*
 * Checks that tapping play in a one-vs-one party starts a search and that a game created by
 * another player opens the game screen with both players seated. The other TestPlayer creates its
 * own party and sends FindGame so that the server pairs it with my search. The final checks
 * compare the new game's id and player names with what the other side received.
 */
package com.mivania.ludokotlin.online

import android.view.View
import android.widget.TextView
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.TestPlayer
import com.mivania.ludokotlin.activities.GameActivity
import com.mivania.ludokotlin.activities.PartyActivity
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.runUntil
import com.mivania.ludokotlin.startAppAtHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MatchmakingJobTest {
    @Test
    fun playSearchesAndNewGameOpensTheGameForBothPlayers() {
        val home = startAppAtHome()
        val other = TestPlayer()
        // Card 0 opens a party screen, and the test waits for partyID so that play is tapped only
        // once the party exists.
        home.card(0).performClick()
        val party = openNext(PartyActivity::class.java)
        runUntil { tracker.partyID != null }
        party.findViewById<View>(R.id.tv_play).performClick()
        runUntil { party.findViewById<TextView>(R.id.tv_themetitle).text == party.getString(R.string.searching_for_players) }
        assertEquals(View.VISIBLE, party.findViewById<View>(R.id.searchingGameIndicator).visibility)
        // The search is also logged under the "Answers" tag, with a message starting with
        // "Searched For Game".
        assertTrue(ShadowLog.getLogsForTag("Answers").any { it.msg.startsWith("Searched For Game") })

        // Same type (1) and rule as my party, so the two searches can be paired; FindGame uses the
        // game_id from the other player's own echo.
        other.send("making_game", "onlineGameType" to 1, "quickMaster" to "master", "fee" to 1000)
        other.send("FindGame", "game_id" to other.await("making_game").getJSONObject("making_game").getString("game_id"))
        val newGame = other.await("new game").getJSONObject("game")
        val game = openNext(GameActivity::class.java)
        // Waits for the tracker's online game and for its scene to be this very activity (===),
        // not just any GameActivity.
        runUntil { tracker.haveOnlineGame() && tracker.getOnlineGame().gameScene === game }
        assertEquals(newGame.getString("game_id"), game.initialGame.game_id)
        assertEquals(UserUtils.session.nickname, game.findViewById<TextView>(R.id.name0).text.toString())
        val names = listOf(R.id.name1, R.id.name2, R.id.name3).map { game.findViewById<TextView>(it).text.toString() }
        // My nickname is in name0; the other player's nickname may be in any of the remaining
        // three slots, and the list is printed if the check fails.
        assertTrue(names.toString(), other.session.getString("nickname") in names)
    }
}
