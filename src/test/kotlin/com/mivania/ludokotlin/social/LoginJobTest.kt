/*
 * Logs in through the profile screen's other-account link. A wrong password for an existing
 * username and a username nobody has each bring an alert with the matching localized message. The
 * right credentials of another registered player close the login screen, and both the profile and
 * the home screen then show that player's nickname.
 */
package com.mivania.ludokotlin.social

import android.widget.EditText
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.TestPlayer
import com.mivania.ludokotlin.activities.LoginActivity
import com.mivania.ludokotlin.activities.ProfileActivity
import com.mivania.ludokotlin.runUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginJobTest {
    @Test
    fun wrongCredentialsShowTheLocalizedErrorAndRightOnesSwitchTheSession() {
        val home = home()
        val other = TestPlayer()
        val profile = home.tap(R.id.ll_profile, ProfileActivity::class.java)
        val login = profile.tap(R.id.tv_loginWithAnotherAccnt, LoginActivity::class.java)
        // Each attempt overwrites both fields before pressing login, so earlier input never
        // carries over.
        fun logIn(username: String, password: String) {
            login.findViewById<EditText>(R.id.edt_username).setText(username)
            login.findViewById<EditText>(R.id.edt_psswd).setText(password)
            login.findViewById<android.view.View>(R.id.tv_login).performClick()
        }
        logIn(other.session.getString("username"), "wrong")
        runUntil { alertMessage() == login.getString(R.string.incorrect_password) }
        logIn("nobody", "wrong")
        runUntil { alertMessage() == login.getString(R.string.there_is_no_such_username) }
        logIn(other.session.getString("username"), other.session.getString("password"))
        // The login screen finishing is the sign that the credentials were accepted.
        runUntil { login.isFinishing }
        val nickname = other.session.getString("nickname")
        // Both screens left underneath must pick up the new session, so they are polled together.
        runUntil { profile.text(R.id.nicknameTop) == nickname && home.text(R.id.nicknameTop) == nickname }
    }
}
