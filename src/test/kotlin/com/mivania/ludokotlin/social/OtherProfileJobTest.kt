/*
 * Opens another player's profile from the add-friend list and works through its buttons. It sends
 * a friend request, which the other player accepts over its own connection, then deletes the
 * friend, mutes and blocks. Labels and the delete button's visibility are polled after each
 * server-backed step.
 */
package com.mivania.ludokotlin.social

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.TestPlayer
import com.mivania.ludokotlin.activities.AddFriendActivity
import com.mivania.ludokotlin.activities.FriendsActivity
import com.mivania.ludokotlin.activities.ProfileActivity
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.openStarted
import com.mivania.ludokotlin.runUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OtherProfileJobTest {
    @Test
    fun addDeleteMuteAndBlockFromAnotherPlayersProfile() {
        val home = home()
        val other = TestPlayer()
        val me = UserUtils.session.user_id
        val add = home.tap(R.id.ll_friends, FriendsActivity::class.java).tap(R.id.tv_accept_friend, AddFriendActivity::class.java)
        val list = add.findViewById<RecyclerView>(R.id.rv_friends)
        // With one other player registered, the add-friend list is expected to hold exactly one
        // row.
        runUntil { rows(list).size == 1 }
        rows(list)[0].performClick()
        // The row click starts ProfileActivity, which openStarted then returns.
        val profile = openStarted(ProfileActivity::class.java)
        assertEquals(other.session.getString("nickname"), profile.text(R.id.nicknameTop))
        val friend = profile.findViewById<Button>(R.id.add_friend_button)
        val delete = profile.findViewById<Button>(R.id.delete_friend_button)
        assertEquals("Add friend", friend.text)
        friend.performClick()
        // The label changes as soon as the button is clicked, before any server round trip.
        assertEquals("Friend request sent", friend.text)
        other.await("friend_request") { it.getJSONObject("userInfo").getString("user_id") == me }
        // The other player answers with value true, which is what accepts the request.
        other.send("friend_request_response", "to" to me, "value" to true)
        other.await("new_friend")
        runUntil { friend.text == "Friend" && delete.visibility == View.VISIBLE }
        delete.performClick()
        runUntil { friend.text == "Add friend" && delete.visibility == View.GONE }
        profile.findViewById<Button>(R.id.mute_button).performClick()
        runUntil { profile.text(R.id.mute_button) == "Unmute" }
        profile.findViewById<Button>(R.id.block_button).performClick()
        assertEquals(profile.getString(R.string.sure_block), alertMessage())
        // The block is confirmed through the dialog's negative button, as the Unblock label
        // checked next shows.
        alert()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        runUntil { profile.text(R.id.block_button) == "Unblock" }
    }
}
