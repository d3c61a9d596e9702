/*
 * Checks the home screen's game-mode cards: their titles, the coin check before a party opens, the
 * fee for classic and quick, and team-up on a private table. Coins are moved with addCoins and
 * read back from the session before each tap, so the fee check sees the new balance. Card 0 is
 * tapped twice, first with too few coins and then with enough, and card 3 is checked last.
 */
package com.mivania.ludokotlin.online

import android.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.activities.PartyActivity
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.runUntil
import com.mivania.ludokotlin.startAppAtHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ModeJobTest {
    @Test
    fun cardChecksTheFeeThenOpensThePartyWhereClassicOrQuickCanBeSwitched() {
        val home = startAppAtHome()
        // Expected card titles in card-index order 0 to 3.
        val titles = listOf(R.string.one_vs_one, R.string.team_up, R.string._4_players, R.string.normal_private_table)
        titles.forEachIndexed { i, t -> assertEquals(home.getString(t), home.card(i).findViewById<TextView>(R.id.tv_title).text.toString()) }

        val myId = UserUtils.session.user_id
        // Taking 1500 leaves 500 coins, below the 1000 fee of a classic one-vs-one.
        addCoins(myId, -1500)
        runUntil { UserUtils.session.coins == 500 }
        home.card(0).performClick()
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(home.getString(R.string.not_enough_coins), shadowOf(alert).message.toString())
        assertEquals(home.getString(R.string.watch_video), alert.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        // The neutral button leads to the shop fragment, and no party is created (partyID stays
        // null).
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        runUntil { home.supportFragmentManager.findFragmentByTag("shopFragment") != null }
        assertNull(tracker.partyID)

        // Adding 1500 back gives 500 + 1500 = 2000 coins, enough to open the party.
        addCoins(myId, 1500)
        runUntil { UserUtils.session.coins == 2000 }
        home.card(0).performClick()
        val party = openNext(PartyActivity::class.java)
        val fee = party.findViewById<TextView>(R.id.feeLabel)
        runUntil { fee.text == party.getString(R.string.fee, "1000") }
        assertEquals(party.getString(R.string.one_vs_one), party.findViewById<TextView>(R.id.tv_title).text.toString())
        val players = party.findViewById<RecyclerView>(R.id.rv_players)
        // The new party lists only me, marked as party leader.
        assertEquals(listOf("${UserUtils.session.nickname} ${party.getString(R.string.party_leader)}"), players.rows())
        assertEquals(View.VISIBLE, party.findViewById<View>(R.id.iv_classictick).visibility)

        party.findViewById<View>(R.id.rl_quick).performClick()
        // Switching to quick halves the fee shown, from 1000 to 500.
        runUntil { fee.text == party.getString(R.string.fee, "500") }
        assertEquals(View.VISIBLE, party.findViewById<View>(R.id.iv_quicktick).visibility)
        assertEquals(View.INVISIBLE, party.findViewById<View>(R.id.iv_classictick).visibility)

        // a private table's host can switch team-up on
        home.card(3).performClick()
        val table = openNext(PartyActivity::class.java)
        val title = table.findViewById<TextView>(R.id.tv_title)
        runUntil { title.text == table.getString(R.string.normal_private_table) }
        assertEquals(View.VISIBLE, table.findViewById<View>(R.id.ll_teamup).visibility)
        val switch = table.findViewById<ImageView>(R.id.teamUpSwitch)
        switch.performClick()
        // The switch's drawable comes from the on_btn resource after the tap.
        assertEquals(R.drawable.on_btn, shadowOf(switch.drawable).createdFromResId)
        // The table title then changes to the team-up private table.
        runUntil { title.text == table.getString(R.string.team_up_private_table) }
    }
}
