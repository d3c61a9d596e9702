package com.mivania.ludokotlin

import android.widget.TextView
import com.mivania.ludokotlin.activities.FirstTimeSignUpActivity
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstActivityTest {
    @Test
    fun firstStartRegistersAndShowsHomeWithSignUpOverIt() {
        val home = startApp()
        val session = UserUtils.session
        assertEquals(session.nickname, home.findViewById<TextView>(R.id.nicknameTop).text.toString())
        assertEquals(session.coins.toString(), home.findViewById<TextView>(R.id.coin_label).text.toString())
        assertEquals("", home.findViewById<TextView>(R.id.online_status_textView).text.toString())
        val signUp = openStarted(FirstTimeSignUpActivity::class.java)
        assertTrue(signUp.isFirstTimeLogin)
    }
}
