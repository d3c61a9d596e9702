/*
 * Checks that the own profile screen shows the new session's nickname and username, level 1, no
 * extra xp, no games won or lost, 2000 coins and 20 gems, plus a United States country line with
 * its flag.
 */
package com.mivania.ludokotlin.social

import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.activities.ProfileActivity
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OwnProfileJobTest {
    @Test
    fun profileShowsTheSessionsFigures() {
        val profile = home().tap(R.id.ll_profile, ProfileActivity::class.java)
        val s = UserUtils.session
        val shown = listOf(R.id.nicknameTop, R.id.usernameValue, R.id.tv_levelValue, R.id.tv_additionalxpValue,
            R.id.tv_gamewonValue, R.id.tv_gamelostValue, R.id.tv_coinsValue, R.id.tv_gemsValue).map { profile.text(it) }
        // Everything is compared as shown text, so the figures are written as strings.
        assertEquals(listOf(s.nickname, s.username, "1", "0", "0", "0", "2000", "20"), shown)
        assertEquals("🇺🇸 United States", profile.text(R.id.country))
    }
}
