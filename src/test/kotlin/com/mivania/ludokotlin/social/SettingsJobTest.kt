/*
 * Walks through the settings screen. The stats block is hidden, and the sound toggle switches its
 * icon, with the choice kept when the screen is reopened. The ping row fills with a number, rating
 * starts a view intent for the store app, and email goes through a chooser that wraps a SENDTO
 * intent. Finally the language list is opened directly with its first entry checked, and a click
 * moves the check to the third.
 */
package com.mivania.ludokotlin.social

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.activities.ChangeLanguageActivity
import com.mivania.ludokotlin.activities.SettingActivity
import com.mivania.ludokotlin.runUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsJobTest {
    @Test
    fun soundPingRateEmailAndLanguage() {
        val home = home()
        var settings = home.tap(R.id.ll_setting, SettingActivity::class.java)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.rl_stats).visibility)
        // createdFromResId tells which drawable resource the icon was loaded from.
        fun soundIcon() = shadowOf(settings.findViewById<ImageView>(R.id.iv_sound).drawable).createdFromResId
        assertEquals(R.drawable.on_btn, soundIcon())
        settings.findViewById<View>(R.id.iv_sound).performClick()
        assertEquals(R.drawable.off_btn, soundIcon())
        // Finishing and reopening the screen shows that the sound choice is kept outside the
        // activity.
        settings.finish()
        settings = home.tap(R.id.ll_setting, SettingActivity::class.java)
        assertEquals(R.drawable.off_btn, soundIcon())

        settings.findViewById<View>(R.id.rl_ping).performClick()
        // The ping value arrives later and must consist of digits only.
        runUntil { settings.text(R.id.tv_ping_value).matches(Regex("\\d+")) }

        val app = shadowOf(RuntimeEnvironment.getApplication())
        settings.findViewById<View>(R.id.rl_review).performClick()
        // nextStartedActivity takes the next intent off the application's started queue, so each
        // click's intent is read in order.
        val rate = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("com.android.vending", rate.`package`)
        assertEquals("https://play.google.com/store/apps/details?id=com.mivania.ludokotlin", rate.dataString)
        settings.findViewById<View>(R.id.rl_email).performClick()
        // The email click starts a chooser; the SENDTO intent itself travels as its EXTRA_INTENT.
        val email = app.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("contact@ludo.example", email.data!!.schemeSpecificPart)

        // The language screen is built directly from an intent on home rather than through a
        // settings row.
        val languages = Robolectric.buildActivity(ChangeLanguageActivity::class.java, Intent(home, ChangeLanguageActivity::class.java)).setup().get()
        val list = languages.findViewById<RecyclerView>(R.id.rv_language)
        fun checked() = rows(list).map { it.findViewById<View>(R.id.iv_lang).visibility == View.VISIBLE }
        assertEquals(listOf(true, false, false, false), checked())
        rows(list)[2].performClick()
        assertEquals(listOf(false, false, true, false), checked())
    }
}
