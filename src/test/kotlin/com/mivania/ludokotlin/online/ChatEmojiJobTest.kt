/*
 * Plays a one-vs-one online match against a TestPlayer and checks chat and emoji in both
 * directions, then that the other player's messages are dropped once they are muted and once they
 * are blocked. Sounds are tracked by wrapping ShadowMediaPlayer's media info provider, which
 * records every data source that gets played. Emoji overlays are caught as they are added to the
 * root view. The mute and block steps come last because they change what later messages do, and
 * the final counts depend on the overlays collected earlier.
 */
package com.mivania.ludokotlin.online

import android.app.AlertDialog
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.TestPlayer
import com.mivania.ludokotlin.activities.GameActivity
import com.mivania.ludokotlin.model.MyUtils.Emojis
import com.mivania.ludokotlin.model.MyUtils.getAllEmojies
import com.mivania.ludokotlin.runFor
import com.mivania.ludokotlin.runUntil
import com.mivania.ludokotlin.startAppAtHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class ChatEmojiJobTest {
    /**
     * Builds the DataSource for an android.resource URI of a raw resource, so that it can be
     * compared with the entries the provider recorded.
     */
    private fun sound(name: String) = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("android.resource://com.mivania.ludokotlin/raw/$name"))

    @Test
    fun chatAndEmojiReachBothSidesExceptFromMutedOrBlockedPlayers() {
        val played = Collections.synchronizedList(mutableListOf<DataSource>())
        val home = startAppAtHome()
        // Every data source the player is asked about is recorded, and each gets MediaInfo with a
        // duration of 100 ms and no preparation delay, so sounds can finish during the test.
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(100, 0) }
        val other = TestPlayer()
        val (screen, _) = matchOneVsOne(home, other)
        val gameId = screen.initialGame.game_id
        val emojis = mutableListOf<View>()
        // The listener only sees direct children of root; any child holding a tv_emoji view is
        // kept, so the list counts each emoji overlay ever shown, including ones later removed.
        screen.findViewById<ViewGroup>(R.id.root).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { if (child.findViewById<View>(R.id.tv_emoji) != null) emojis += child }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        fun shown() = emojis.map { it.findViewById<TextView>(R.id.tv_emoji).text.toString() }
        // Slot 0 is mine, so the other player's slot is found among 1..3 by matching its nickname;
        // the chat bubble and avatar for that slot are picked by the same index.
        val slot = (1..3).first { screen.findViewById<TextView>(listOf(R.id.name0, R.id.name1, R.id.name2, R.id.name3)[it]).text == other.session.getString("nickname") }
        val otherBubble = screen.findViewById<TextView>(listOf(R.id.chat0, R.id.chat1, R.id.chat2, R.id.chat3)[slot])

        // chat: sent and shown over me, received and shown over the other player and in the list
        screen.findViewById<View>(R.id.chat).performClick()
        // The dialog fragment's view exists only after the fragment transaction runs, so
        // requireView is called after waiting for it.
        runUntil { (screen.supportFragmentManager.findFragmentByTag("chatDialog") as DialogFragment?)?.view != null }
        val chat = screen.supportFragmentManager.findFragmentByTag("chatDialog")!!.requireView()
        chat.findViewById<EditText>(R.id.edittext_chatbox).setText("hello")
        chat.findViewById<View>(R.id.button_chatbox_send).performClick()
        // My own bubble is filled at once on send, without waiting, while the other side's copy is
        // checked through await.
        assertEquals("hello", screen.findViewById<TextView>(R.id.chat0).text.toString())
        assertEquals("hello", other.await("Chat").getString("value"))
        other.send("Chat", "game_id" to gameId, "value" to "hi")
        runUntil { otherBubble.text == "hi" }
        val list = chat.findViewById<RecyclerView>(R.id.rv_chat_list)
        // Two rows: my "hello" and the received "hi".
        runUntil { list.childCount == 2 }
        chat.findViewById<View>(R.id.iv_close).performClick()

        // emoji: picked from the grid, shown on my side and sent; the other's shown with its sound
        screen.findViewById<View>(R.id.emoji).performClick()
        val grid = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_emojisList)
        // RecyclerView only creates child views for rows on screen, so the list is scrolled to the
        // Wow index first and the test then waits for that row to be bound.
        grid.scrollToPosition(getAllEmojies().indexOf(Emojis.Wow))
        val wow = screen.getString(R.string.Wow)
        runUntil { (0 until grid.childCount).any { grid.getChildAt(it).findViewById<TextView>(R.id.tv_emoji).text == wow } }
        (0 until grid.childCount).map { grid.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_emoji).text == wow }.findViewById<View>(R.id.rl_emoji).performClick()
        // Picking an emoji shows it on my side straight away, as the first collected overlay.
        assertEquals(listOf(wow), shown())
        runUntil { sound("wow") in played }
        // The wire value is the enum's rawValue, not the localized label shown on screen.
        assertEquals(Emojis.Wow.rawValue, other.await("Emoji").getString("value"))
        other.send("Emoji", "game_id" to gameId, "type" to "Fixed", "value" to Emojis.Kiss.rawValue)
        // Overlays are checked in order: mine first, then the received Kiss, which comes with its
        // own sound.
        runUntil { shown() == listOf(wow, screen.getString(R.string.Kiss)) && sound("kiss") in played }

        // muted or blocked players' messages are dropped
        screen.findViewById<View>(listOf(R.id.image_click_0, R.id.image_click_1, R.id.image_click_2, R.id.image_click_3)[slot]).performClick()
        runUntil { (screen.supportFragmentManager.findFragmentByTag("profileDialog") as DialogFragment?)?.view != null }
        val profile = screen.supportFragmentManager.findFragmentByTag("profileDialog")!!.requireView()
        profile.findViewById<View>(R.id.mute_button).performClick()
        val mute = profile.findViewById<TextView>(R.id.mute_button)
        // The label turning into remove_mute shows that the mute took effect, so the next message
        // should be dropped.
        runUntil { mute.text == screen.getString(R.string.remove_mute) }
        other.send("Chat", "game_id" to gameId, "value" to "muted")
        // A fixed second is given to the muted message so that its absence can be checked; "hi"
        // still in the bubble shows it was ignored.
        runFor(1000)
        assertEquals("hi", otherBubble.text.toString())
        // Unmute first, so that the next checks show block dropping messages on its own.
        profile.findViewById<View>(R.id.mute_button).performClick()
        profile.findViewById<View>(R.id.block_button).performClick()
        // Blocking asks for confirmation, and the negative button confirms here, as the block
        // label check after it shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        val block = profile.findViewById<TextView>(R.id.block_button)
        // After the block, the mute label is back to plain "mute", so only the block is in force
        // for the messages below.
        runUntil { block.text == screen.getString(R.string.remove_block) && mute.text == screen.getString(R.string.mute) }
        other.send("Emoji", "game_id" to gameId, "type" to "Fixed", "value" to Emojis.Oww.rawValue)
        other.send("Chat", "game_id" to gameId, "value" to "blocked")
        runFor(1000)
        // Still two overlays (Wow and Kiss), so the blocked player's Oww never appeared; the chat
        // bubble also kept "hi".
        assertEquals(2, emojis.size)
        assertEquals("hi", otherBubble.text.toString())
    }
}
