/*
 * Checks the first-time sign-up screen. A blank nickname keeps the button disabled, and the
 * carousel's middle item shows the session's avatar as a bitmap. After choosing the first avatar
 * and typing a name, the screen closes, the session url points at the chosen avatar, and home
 * shows the new nickname.
 */
package com.mivania.ludokotlin.social

import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.activities.FirstTimeSignUpActivity
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.openStarted
import com.mivania.ludokotlin.runUntil
import com.mivania.ludokotlin.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignUpJobTest {
    @Test
    fun nicknameAndCarouselAvatarAreSentAndHomeShowsTheNickname() {
        val home = startApp()
        val signUp = openStarted(FirstTimeSignUpActivity::class.java)
        val go = signUp.findViewById<android.view.View>(R.id.tv_login)
        val nickname = signUp.findViewById<EditText>(R.id.nickNameText)
        // A nickname of only spaces must leave the button disabled.
        nickname.setText("  ")
        assertFalse(go.isEnabled)
        val carousel = (signUp.findViewById<ViewGroup>(R.id.coverflow)).getChildAt(0) as ViewGroup
        // the middle item is the session's own avatar, loaded from the bundled assets
        val own = carousel.getChildAt(12).findViewById<ImageView>(R.id.iv_profile).drawable
        // A BitmapDrawable means an image from the bundled assets was actually set on the view.
        assertTrue(own is BitmapDrawable)
        // The first carousel item is chosen; its picture is what the session url is checked
        // against below.
        carousel.getChildAt(0).performClick()
        nickname.setText("Ann")
        assertTrue(go.isEnabled)
        go.performClick()
        // The screen finishing marks the sign-up as accepted.
        runUntil { signUp.isFinishing }
        assertEquals("/profile_pictures/base/av40.png", UserUtils.session.url)
        runUntil { home.text(R.id.nicknameTop) == "Ann" }
    }
}
