/*
 * Drives the add-friend flow end to end under Robolectric. It goes from the home screen through
 * Friends to the add-friend list and waits for that list to show the two freshly created players.
 * It then filters the list by typing one player's username and sends a request from the remaining
 * row. Finally it checks that the row's button changed and that the other player's connection
 * receives a friend_request naming the session's user.
 */
package com.mivania.ludokotlin.social

import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.TestPlayer
import com.mivania.ludokotlin.activities.AddFriendActivity
import com.mivania.ludokotlin.activities.FriendsActivity
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.runUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddFriendJobTest {
    @Test
    fun showsPlayersSearchesAndSendsARequest() {
        val home = home()
        val (a, b) = listOf(TestPlayer(), TestPlayer())
        val add = home.tap(R.id.ll_friends, FriendsActivity::class.java).tap(R.id.tv_accept_friend, AddFriendActivity::class.java)
        val list = add.findViewById<RecyclerView>(R.id.rv_friends)
        fun names() = rows(list).map { it.text(R.id.tv_name) }
        // The list fills from the server later, so runUntil polls instead of asserting once; it
        // must show exactly these two rows, with a's before b's.
        runUntil { names() == listOf(a, b).map { it.session.getString("nickname") } }
        add.findViewById<EditText>(R.id.edt_search).setText(b.session.getString("username"))
        runUntil { names() == listOf(b.session.getString("nickname")) }
        val button = rows(list)[0].findViewById<Button>(R.id.add_friend_button)
        button.performClick()
        // The label and disabled state are read right after the click without waiting, so the row
        // is expected to change before any server reply arrives.
        assertEquals("Friend request sent", rows(list)[0].text(R.id.add_friend_button))
        assertFalse(rows(list)[0].findViewById<Button>(R.id.add_friend_button).isEnabled)
        // The predicate makes await accept only a request whose sender user_id is this session's
        // user.
        b.await("friend_request") { it.getJSONObject("userInfo").getString("user_id") == UserUtils.session.user_id }
    }
}
