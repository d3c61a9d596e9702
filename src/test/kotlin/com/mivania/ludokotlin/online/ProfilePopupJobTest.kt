/*
 * Plays a matched one-vs-one, finds the seat that shows the opponent's nickname and walks the
 * profile dialog its image opens: a friend request, mute, and block behind a confirmation. It then
 * closes the profile and taps the gems group, which must open the shop fragment. Each step reads
 * labels that the step before changed, so the order of the clicks matters.
 */
package com.mivania.ludokotlin.online

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.TestPlayer
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.runUntil
import com.mivania.ludokotlin.startAppAtHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ProfilePopupJobTest {
    @Test
    fun tappingAPlayerOpensTheProfileWithFriendMuteAndBlockAndGemsOpenTheShop() {
        val home = startAppAtHome()
        val other = TestPlayer()
        val (screen, _) = matchOneVsOne(home, other)
        val name = other.session.getString("nickname")
        // Searches seats 1 to 3 for the opponent's nickname; first throws if none matches, and
        // seat 0 is never checked.
        val slot = (1..3).first { screen.findViewById<TextView>(listOf(R.id.name0, R.id.name1, R.id.name2, R.id.name3)[it]).text == name }
        screen.findViewById<View>(listOf(R.id.image_click_0, R.id.image_click_1, R.id.image_click_2, R.id.image_click_3)[slot]).performClick()
        // The fragment exists before its view is created, so the wait is on the view, not the
        // fragment.
        runUntil { (screen.supportFragmentManager.findFragmentByTag("profileDialog") as DialogFragment?)?.view != null }
        val profile = screen.supportFragmentManager.findFragmentByTag("profileDialog")!!.requireView()
        assertEquals(name, profile.findViewById<TextView>(R.id.nicknameTop).text.toString())

        val friend = profile.findViewById<TextView>(R.id.add_friend_button)
        friend.performClick()
        // The friend request reaches the opponent carrying this user's id in userInfo, and the
        // button label switches at once.
        assertEquals(UserUtils.session.user_id, other.await("friend_request").getJSONObject("userInfo").getString("user_id"))
        assertEquals(screen.getString(R.string.friend_request_sent), friend.text.toString())

        val mute = profile.findViewById<TextView>(R.id.mute_button)
        mute.performClick()
        // The mute label changes later, hence the wait.
        runUntil { mute.text == screen.getString(R.string.remove_mute) }

        val block = profile.findViewById<TextView>(R.id.block_button)
        block.performClick()
        // The block confirmation is read without waiting, so it must be shown by the click itself;
        // its negative button confirms.
        val sure = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(screen.getString(R.string.sure_block), shadowOf(sure).message.toString())
        sure.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        runUntil { block.text == screen.getString(R.string.remove_block) }

        profile.findViewById<View>(R.id.close_button).performClick()
        screen.findViewById<View>(R.id.gem_group).performClick()
        // The shop opens as a fragment tagged shopFragment.
        runUntil { screen.supportFragmentManager.findFragmentByTag("shopFragment") != null }
        assertNotNull(screen.supportFragmentManager.findFragmentByTag("shopFragment"))
    }
}
