/*
 * Sets the first-use day to another day, starts the app and checks that the LoginRewardDialog
 * offers +300 and that closing it raises the coin label by 300. A second resume on the same day
 * must then show no dialog.
 */
package com.mivania.ludokotlin.shop

import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.runFor
import com.mivania.ludokotlin.runUntil
import com.mivania.ludokotlin.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DailyRewardJobTest {
    @Test
    fun firstResumeOfADayOffersTheDailyRewardOnce() {
        // the player first used the app on another day
        val otherDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) % 28 + 1
        // today % 28 + 1 is always in 1..28 and never today: day 5 gives 6, day 28 gives 1, day 31
        // gives 4. commit writes before startApp reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("defaults", 0).edit().putInt("firstDateLogin", otherDay).commit()
        val home = startApp()
        val coins = UserUtils.session.coins
        runFor(300)
        // The cast throws if no dialog with that tag was shown within 300 ms.
        val dialog = home.supportFragmentManager.findFragmentByTag("LoginRewardDialog") as DialogFragment
        assertEquals("+300", dialog.dialog!!.findViewById<TextView>(R.id.reward_number).text.toString())
        dialog.dialog!!.findViewById<Button>(R.id.close_button).performClick()
        runUntil { home.findViewById<TextView>(R.id.coin_label).text.toString() == (coins + 300).toString() }
        runUntil { home.supportFragmentManager.findFragmentByTag("LoginRewardDialog") == null }
        // Resumes the same screen again, as a return to the app on the same day would.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home)
        runFor(300)
        assertNull(home.supportFragmentManager.findFragmentByTag("LoginRewardDialog"))
    }
}
