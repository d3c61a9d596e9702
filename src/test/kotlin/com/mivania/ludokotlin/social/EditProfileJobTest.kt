/*
 * Checks profile editing. From Profile it opens the edit screen and types a name, a username
 * another player already holds and a password. It picks a country from a dialog and an avatar from
 * the carousel, then presses update twice. With the taken username there must be no toast, the
 * typed fields stay and the session username is unchanged. With a free username the success toast
 * appears, the still-open profile screen shows the new values, and the session url points at the
 * chosen avatar.
 */
package com.mivania.ludokotlin.social

import android.view.ViewGroup
import android.widget.EditText
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.activities.EditProfileActivity
import com.mivania.ludokotlin.activities.ProfileActivity
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.TestPlayer
import com.mivania.ludokotlin.runFor
import com.mivania.ludokotlin.runUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditProfileJobTest {
    @Test
    fun updateSendsTheNewValuesAndTheProfileShowsThem() {
        val profile = home().tap(R.id.ll_profile, ProfileActivity::class.java)
        val edit = profile.tap(R.id.tv_accept_friend, EditProfileActivity::class.java)
        val mine = UserUtils.session.username
        // Creating a TestPlayer registers another account, so its username is one the server
        // already holds.
        val taken = TestPlayer().session.getString("username")
        edit.findViewById<EditText>(R.id.edt_name).setText("Bea")
        edit.findViewById<EditText>(R.id.edt_username).setText(taken)
        edit.findViewById<EditText>(R.id.edt_psswd).setText("secret")
        // picking a country keeps what is typed
        edit.findViewById<android.view.View>(R.id.edt_country).performClick()
        val picker = alert()!!
        // The item labels are collected so the click can target Germany by its label rather than
        // by a fixed position.
        val names = (0 until picker.listView.adapter.count).map { picker.listView.adapter.getItem(it).toString() }
        shadowOf(picker).clickOnItem(names.indexOf("Germany"))
        assertEquals(listOf("Germany", "Bea", taken), listOf(R.id.edt_country, R.id.edt_name, R.id.edt_username).map { edit.text(it) })
        ((edit.findViewById<ViewGroup>(R.id.coverflow)).getChildAt(0) as ViewGroup).getChildAt(3).performClick()
        // a username another player has is refused: not reported, and the typed fields stay
        edit.findViewById<android.view.View>(R.id.tv_update).performClick()
        // A refused update brings no event to wait for, so the test gives it a fixed second to
        // show any toast.
        runFor(1000)
        assertNull(ShadowToast.getTextOfLatestToast())
        // mine was read before either update, so equality shows the refused attempt left the
        // session username as it was.
        assertEquals(listOf("Bea", taken, mine), listOf(edit.text(R.id.edt_name), edit.text(R.id.edt_username), UserUtils.session.username))
        edit.findViewById<EditText>(R.id.edt_username).setText("bea")
        edit.findViewById<android.view.View>(R.id.tv_update).performClick()
        runUntil { ShadowToast.getTextOfLatestToast() == "Your profile was updated" }
        // The profile activity stays open under the edit screen and must refresh; the country is
        // shown with its flag before the name.
        assertEquals(listOf("Bea", "bea", "🇩🇪 Germany"), listOf(R.id.nicknameTop, R.id.usernameValue, R.id.country).map { profile.text(it) })
        assertEquals("secret", edit.text(R.id.edt_psswd))
        // The avatar clicked in the carousel earlier ends up as the session's url only after the
        // successful update.
        assertEquals("/profile_pictures/base/av43.png", UserUtils.session.url)
    }
}
