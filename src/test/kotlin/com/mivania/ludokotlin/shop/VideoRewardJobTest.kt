/*
 * From home, the watch-video icon opens an offer, its watch button leads to a claim dialog that
 * must show +700, and closing that raises the coin label by 700.
 */
package com.mivania.ludokotlin.shop

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.runFor
import com.mivania.ludokotlin.runUntil
import com.mivania.ludokotlin.startApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoRewardJobTest {
    @Test
    fun watchingTheVideoCreditsTheConfiguredReward() {
        val home = startApp()
        val icon = home.findViewById<View>(R.id.watch_video_icon)
        // The icon must be visible before it is tapped.
        assertEquals(View.VISIBLE, icon.visibility)
        val coins = UserUtils.session.coins
        icon.performClick()
        runFor(300)
        val offer = home.supportFragmentManager.findFragmentByTag("WatchVideoFragment") as DialogFragment
        offer.dialog!!.findViewById<Button>(R.id.watch_button).performClick()
        runFor(300)
        // The cast fails if the claim dialog is not shown within 300 ms of watching.
        val claim = home.supportFragmentManager.findFragmentByTag("ClaimWatchVideoDialog") as DialogFragment
        assertEquals("+700", claim.dialog!!.findViewById<TextView>(R.id.reward_number).text.toString())
        claim.dialog!!.findViewById<Button>(R.id.close_button).performClick()
        // The credit lands later, so the label is awaited rather than read once.
        runUntil { home.findViewById<TextView>(R.id.coin_label).text.toString() == (coins + 700).toString() }
    }
}
