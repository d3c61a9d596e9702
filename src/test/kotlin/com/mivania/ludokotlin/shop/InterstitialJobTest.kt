/*
 * Starts an offline two-player bot game from the last home card, then abandons it through the
 * card's exit button and confirmation, twice over. The first abandon must show no interstitial;
 * the second follows moving AdsManager.lastTimeShownAds back and must count one ad. AdsManager's
 * counters are shared state read across both rounds.
 */
package com.mivania.ludokotlin.shop

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.activities.ChooseNumberOfPlayersActivity
import com.mivania.ludokotlin.activities.FirstActivity
import com.mivania.ludokotlin.activities.LocalBotChooserActivity
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.AdsManager
import com.mivania.ludokotlin.openStarted
import com.mivania.ludokotlin.runFor
import com.mivania.ludokotlin.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class InterstitialJobTest {
    /**
     * The offline card is the adapter's last item; after scrolling, 200 ms lets its holder bind,
     * and !! throws if it is still missing.
     */
    private fun offlineCard(home: FirstActivity): View {
        val cards = home.findViewById<RecyclerView>(R.id.rv_gamemodes)
        cards.scrollToPosition(cards.adapter!!.itemCount - 1)
        runFor(200)
        return cards.findViewHolderForAdapterPosition(cards.adapter!!.itemCount - 1)!!.itemView
    }

    /**
     * Home card, two players, bots, then exit and confirm; the tracker must hold no offline game
     * afterwards.
     */
    private fun abandonNewOfflineGame(home: FirstActivity) {
        offlineCard(home).performClick()
        openStarted(ChooseNumberOfPlayersActivity::class.java).findViewById<Button>(R.id.tv_twoplayers).performClick()
        openStarted(LocalBotChooserActivity::class.java).findViewById<View>(R.id.tv_bots).performClick()
        runFor(200)
        // Clears the queued start requests so none of this game's screens are left for a later
        // openStarted.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        offlineCard(home).findViewById<Button>(R.id.exit_button).performClick()
        // The negative button confirms the exit.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        runFor(200)
        assertFalse(HAActivityTracker.sharedInstance.haveOfflineGame())
    }

    @Test
    fun abandoningAGameShowsTheInterstitialOnlyOnceTheLimitHasPassed() {
        val home = startApp()
        abandonNewOfflineGame(home)
        assertEquals(0, AdsManager.cntAdsShownForThisSession)
        // the config's abandonFirstTimeAdsLimit (20 s) passes
        AdsManager.lastTimeShownAds = Date(System.currentTimeMillis() - 21000)
        abandonNewOfflineGame(home)
        assertEquals(1, AdsManager.cntAdsShownForThisSession)
    }
}
