/*
 * Checks the invite flow between the app and two TestPlayers: a friend request is accepted, the
 * invite screen lists friends and online players with search, inviting disables the button, and an
 * invitation to the friend's party can be declined and later accepted. Server state is checked
 * through the friend's "making_game" echoes, read with the small JSON helpers here. Accepting
 * after the decline only works because declining left the party's request list empty, so the same
 * invite can be sent again.
 */
package com.mivania.ludokotlin.online

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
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
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class InviteJobTest {
    /**
     * Polls until the latest alert is both showing and has the given title; the ?.let with == true
     * treats "no dialog yet" as not ready.
     */
    private fun alertTitled(title: String): AlertDialog {
        runUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == title } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun party(event: JSONObject) = event.getJSONObject("making_game")
    /**
     * Turns a JSONArray of ids into a List<String> so that it can be compared with listOf(...).
     */
    private fun JSONObject.ids(key: String) = getJSONArray(key).let { a -> (0 until a.length()).map { a.getString(it) } }

    @Test
    fun inviteScreenListsAndInvitesAndTheInvitedAcceptsOrDeclines() {
        val home = startAppAtHome()
        val me = UserUtils.session
        val friend = TestPlayer()
        val stranger = TestPlayer()
        val friendName = friend.session.getString("nickname")
        val strangerName = stranger.session.getString("nickname")
        friend.send("friend_request", "to" to me.user_id)
        // Accepting the request is what makes the friend appear in the friends list later;
        // new_friend is awaited so the friendship is in place first.
        alertTitled(home.getString(R.string.friend_request)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        friend.await("new_friend")

        // from my party, the invite screen lists friends and online players, with search
        home.card(1).performClick()
        val myParty = openNext(PartyActivity::class.java)
        // partyID becoming non-null shows my party exists before the invite screen is opened from
        // it.
        runUntil { tracker.partyID != null }
        myParty.findViewById<View>(R.id.tv_challenge).performClick()
        val invite = openNext(ChallengeOrInviteActivity::class.java)
        val friends = invite.findViewById<RecyclerView>(R.id.rv_friends)
        val online = invite.findViewById<RecyclerView>(R.id.rv_onlineplayers)
        // Both TestPlayers are online, so two rows; only the friend is also in the friends list.
        runUntil { online.childCount == 2 }
        assertEquals(listOf(friendName), friends.names())
        assertEquals(setOf(friendName, strangerName), online.names().toSet())
        invite.findViewById<EditText>(R.id.edt_search).setText(strangerName)
        // Searching for the stranger empties the friends list too, since the stranger is not a
        // friend.
        runUntil { online.childCount == 1 && friends.childCount == 0 }
        assertEquals(listOf(strangerName), online.names())

        // inviting sends invite_to_game
        val button = online.row(strangerName).findViewById<Button>(R.id.add_friend_button)
        button.performClick()
        assertEquals(me.user_id, stranger.await("invite_to_game").getJSONObject("userInfo").getString("user_id"))
        runUntil { button.text == invite.getString(R.string.invited) }
        // After inviting, the button shows the invited text and cannot be clicked again.
        assertFalse(button.isEnabled)

        // invited to the friend's party: declining leaves it, accepting joins it and both see each other
        friend.send("making_game", "onlineGameType" to 2, "quickMaster" to "master", "fee" to 1200)
        val partyId = party(friend.await("making_game")).getString("game_id")
        friend.send("invite_to_game", "game_id" to partyId, "to" to me.user_id)
        alertTitled(home.getString(R.string.invitation_to_a_game)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // After declining, the server's party has no pending requests and only the friend
        // accepted.
        friend.await("making_game") { party(it).ids("requested_users").isEmpty() && party(it).ids("accepted_users") == listOf(friend.userId) }
        friend.send("invite_to_game", "game_id" to partyId, "to" to me.user_id)
        alertTitled(home.getString(R.string.invitation_to_a_game)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Accepting appends my id after the friend's, and the same order is expected in the party
        // list below: leader first, then me as accepted.
        friend.await("making_game") { party(it).ids("accepted_users") == listOf(friend.userId, me.user_id) }
        val joined = openNext(PartyActivity::class.java)
        val players = joined.findViewById<RecyclerView>(R.id.rv_players)
        runUntil { players.childCount == 2 }
        assertEquals(listOf("$friendName ${joined.getString(R.string.party_leader)}", "${me.nickname} ${joined.getString(R.string.accepted)}"), players.rows())
    }
}
