/*
 * Ends a one-vs-one by having the opponent leave, then tries a rematch in both directions. The
 * opponent's RematchRequested must raise a Rematch dialog whose positive button starts a new game
 * with a new id. After that game ends the same way, the rematch button sends a request that the
 * opponent declines with RematchResponse value false, which must raise the refusal dialog.
 */
package com.mivania.ludokotlin.online

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.TestPlayer
import com.mivania.ludokotlin.activities.GameActivity
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.runUntil
import com.mivania.ludokotlin.startAppAtHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class RematchJobTest {
    /**
     * Title of the newest alert dialog, or null when no dialog or no title exists.
     */
    private fun latestTitle() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }

    /**
     * Ends the game by sending ExitOnlineGame with the screen's game id; the end is seen when
     * reward_label appears, and the rematch button must then be visible.
     */
    private fun GameActivity.endsAsOtherLeaves(other: TestPlayer) {
        other.send("ExitOnlineGame", "game_id" to initialGame.game_id)
        runUntil { findViewById<TextView>(R.id.reward_label) != null }
        assertEquals(View.VISIBLE, findViewById<View>(R.id.rematch_button).visibility)
    }

    @Test
    fun rematchRequestReachesTheOpponentAcceptStartsANewGameDeclineShowsTheReason() {
        val home = startAppAtHome()
        val me = UserUtils.session.user_id
        val other = TestPlayer()
        val (first, _) = matchOneVsOne(home, other)
        first.endsAsOtherLeaves(other)

        // the opponent's request reaches me; accepting starts a new game
        other.send("RematchRequested", "onlineGameType" to 1, "quickMaster" to "master", "to" to me, "fee" to 1000)
        runUntil { latestTitle() == home.getString(R.string.Rematch) }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Accepting must make the server send the opponent a new game, whose id the new screen has
        // to carry.
        val newGame = other.await("new game").getJSONObject("game")
        val second = openNext(GameActivity::class.java)
        // The tracker's online game must be bound to this very screen object, not merely to some
        // game screen.
        runUntil { tracker.haveOnlineGame() && tracker.getOnlineGame().gameScene === second }
        assertEquals(newGame.getString("game_id"), second.initialGame.game_id)
        assertNotEquals(first.initialGame.game_id, second.initialGame.game_id)

        // my request reaches the opponent; declining shows the reason
        second.endsAsOtherLeaves(other)
        second.findViewById<View>(R.id.rematch_button).performClick()
        // The request carries this user's id in userInfo.
        val request = other.await("RematchRequested")
        assertEquals(me, request.getJSONObject("userInfo").getString("user_id"))
        // value false declines the rematch that this user requested.
        other.send("RematchResponse", "onlineGameType" to 1, "quickMaster" to "master", "requestingUser" to me, "value" to false)
        runUntil { latestTitle() == home.getString(R.string.user_didnt_accept_your_rematch_request) }
    }
}
