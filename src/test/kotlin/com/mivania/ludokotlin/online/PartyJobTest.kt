/*
 * Drives the party screen as its leader with a second socket player and checks two ways the guest
 * leaves: the leader's delete button on the guest's row, and the exit button, whose confirmation
 * dialog takes the leader out of the party. The local guestJoins brings the guest in through the
 * invite screen and runs twice, because the first part drops the guest again. State is shared
 * through the tracker singleton's partyID and accepted_users and through the guest's received
 * events, read with await.
 */
package com.mivania.ludokotlin.online

import android.app.AlertDialog
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.TestPlayer
import com.mivania.ludokotlin.activities.ChallengeOrInviteActivity
import com.mivania.ludokotlin.activities.PartyActivity
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.runUntil
import com.mivania.ludokotlin.startAppAtHome
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PartyJobTest {
    /**
     * Turns a making_game event's accepted_users array into a list of user ids in the array's
     * order; {"making_game":{"accepted_users":["a","b"]}} gives ["a","b"], and a missing key makes
     * org.json throw.
     */
    private fun accepted(event: JSONObject) = event.getJSONObject("making_game").getJSONArray("accepted_users").let { a -> (0 until a.length()).map { a.getString(it) } }

    @Test
    fun leaderRemovesAMemberAndExitLeavesTheParty() {
        val home = startAppAtHome()
        val me = UserUtils.session
        val guest = TestPlayer()
        val guestName = guest.session.getString("nickname")
        home.card(0).performClick()
        val party = openNext(PartyActivity::class.java)
        // The buttons below act on the tracker's party, so the test waits until partyID is set.
        runUntil { tracker.partyID != null }
        val players = party.findViewById<RecyclerView>(R.id.rv_players)
        // Opens the invite screen, invites the guest from its row, lets the guest accept, then
        // waits until both the tracker and the player list show the guest.
        fun guestJoins() {
            party.findViewById<View>(R.id.tv_challenge).performClick()
            val invite = openNext(ChallengeOrInviteActivity::class.java)
            val online = invite.findViewById<RecyclerView>(R.id.rv_onlineplayers)
            // Exactly one online row is expected; row(guestName) throws if no row carries that
            // name.
            runUntil { online.childCount == 1 }
            online.row(guestName).findViewById<View>(R.id.add_friend_button).performClick()
            // The game_id comes from the invite_to_game event the guest receives, and is sent back
            // with value true to accept.
            guest.send("accept_game", "game_id" to guest.await("invite_to_game").getString("game_id"), "value" to true)
            // The list must equal [leader, guest] in that order, not just contain both names.
            runUntil { guest.userId in tracker.accepted_users && players.names() == listOf(me.nickname, guestName) }
            // Closes the invite screen so the party screen takes the clicks that follow.
            invite.finish()
        }

        // the leader removes a member
        guestJoins()
        players.row(guestName).findViewById<View>(R.id.iv_delete).performClick()
        runUntil { players.names() == listOf(me.nickname) }
        // Waits for a making_game event whose accepted list no longer holds the guest.
        guest.await("making_game") { guest.userId !in accepted(it) }

        // Exit asks, then leaves the party
        guestJoins()
        party.findViewById<View>(R.id.tv_accept_friend).performClick()
        runUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(party.getString(R.string.exit_party), shadowOf(alert).title.toString())
        // The negative button confirms leaving: the guest then sees only itself accepted and the
        // tracker's partyID becomes null.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        guest.await("making_game") { accepted(it) == listOf(guest.userId) }
        assertNull(tracker.partyID)
    }
}
