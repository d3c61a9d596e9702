/*
 * Covers friend requests from both sides and then a game invitation from a friend. Player a's
 * request arrives as an alert on the home screen and is accepted there. Requests from b and c then
 * appear on the Friends list above the existing friend; c's is declined and b's accepted. A server
 * query sent as c confirms no request is left pending. Finally a creates a game and invites the
 * session user, who accepts, reaches PartyActivity and switches its rule.
 */
package com.mivania.ludokotlin.social

import android.content.DialogInterface
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.TestPlayer
import com.mivania.ludokotlin.activities.FriendsActivity
import com.mivania.ludokotlin.activities.PartyActivity
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.online.openNext
import com.mivania.ludokotlin.runUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FriendsJobTest {
    @Test
    fun listsFriendsAndRequestsAndAnswersRequests() {
        val home = home()
        val me = UserUtils.session.user_id
        val (a, b, c) = listOf(TestPlayer(), TestPlayer(), TestPlayer())
        // a's request is accepted from its alert
        a.send("friend_request", "to" to me)
        // The expected text is built from the same string resource filled with a's nickname, so
        // the check does not depend on the language.
        runUntil { alertMessage() == home.getString(R.string.wants_to_be_friend_with_you, a.session.getString("nickname")) }
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        a.await("new_friend")
        val friends = home.tap(R.id.ll_friends, FriendsActivity::class.java)
        val list = friends.findViewById<RecyclerView>(R.id.rv_friends)
        // Request rows and friend rows keep the name in different views, so the lookup falls back
        // from tv_name to tv_name2.
        fun names() = rows(list).map { (it.findViewById<TextView>(R.id.tv_name) ?: it.findViewById(R.id.tv_name2)).text.toString() }
        val (na, nb, nc) = listOf(a, b, c).map { it.session.getString("nickname") }
        assertEquals(listOf(na), names())
        b.send("friend_request", "to" to me)
        c.send("friend_request", "to" to me)
        // The two pending requests come first in either order, followed by the friend a at index
        // 2.
        runUntil { names().take(2).toSet() == setOf(nb, nc) && names()[2] == na }
        // Rows are looked up by name on each call because the list reorders after every answer.
        fun row(name: String) = rows(list)[names().indexOf(name)]
        row(nc).findViewById<android.view.View>(R.id.tv_decline_friend).performClick()
        row(nb).findViewById<android.view.View>(R.id.tv_accept_friend).performClick()
        b.await("new_friend")
        runUntil { names() == listOf(na, nb) }
        // Clearing c's received events first makes the await below return the reply to this
        // update_me, not an older one.
        c.received.clear()
        c.send("update_me")
        // After the decline, c's reply must carry an empty friend_i_requests array.
        assertEquals(0, c.await("UpdateOtherThings").getJSONArray("friend_i_requests").length())

        // a friend's invitation accepted over Friends: changing the party's rule goes on
        a.send("making_game", "onlineGameType" to 2, "quickMaster" to "master", "fee" to 1200)
        // The game_id comes from the server's making_game reply to a, so the invitation points at
        // the game a just created.
        a.send("invite_to_game", "game_id" to a.await("making_game").getJSONObject("making_game").getString("game_id"), "to" to me)
        runUntil { alertTitle() == home.getString(R.string.invitation_to_a_game) }
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Accepting the invitation is expected to bring up the party screen.
        val party = openNext(PartyActivity::class.java)
        party.findViewById<android.view.View>(R.id.rl_quick).performClick()
        party.findViewById<android.view.View>(R.id.rl_classic).performClick()
        // Switching the rule from quick to classic is expected to bring up another PartyActivity
        // rather than ending the flow.
        openNext(PartyActivity::class.java)
    }
}
