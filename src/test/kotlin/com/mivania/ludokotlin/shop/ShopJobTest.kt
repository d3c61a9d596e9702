/*
 * Opens the shop from the coins button, lays its list out by hand to read rows, and checks the
 * headers, the first coin pack and that buy leaves both the coins and the label unchanged. After
 * the shop closes, an UpdateOtherThings broadcast must not make its adapter report a change.
 */
package com.mivania.ludokotlin.shop

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.MyUtils.EventNames
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.runFor
import com.mivania.ludokotlin.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShopJobTest {
    @Test
    fun coinsButtonOpensConfigProductsAndBuyStaysUnpaid() {
        val home = startApp()
        home.findViewById<android.view.View>(R.id.coins_button_touch).performClick()
        runFor(300)
        val shop = home.supportFragmentManager.findFragmentByTag("shopFragment") as DialogFragment
        val list = shop.dialog!!.findViewById<RecyclerView>(R.id.recyclerView)
        // A RecyclerView creates child views only when laid out; measure(0, 0) is unspecified, and
        // 1000 by 4000 leaves room for all six rows.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        // the server's config has two coin packs and two gem packs, each section under its header
        assertEquals(6, list.adapter!!.itemCount)
        // Rows 0 and 3 are headers, 1 and 2 coin packs, 4 and 5 gem packs; row 1 is the first coin
        // pack, showing 10000.
        assertEquals("Coins", list.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())
        assertEquals("10000", list.getChildAt(1).findViewById<TextView>(R.id.numText).text.toString())
        assertEquals("Gems", list.getChildAt(3).findViewById<TextView>(R.id.title).text.toString())
        val coins = UserUtils.session.coins
        list.getChildAt(1).findViewById<Button>(R.id.buy_button).performClick()
        // Gives any purchase flow 500 ms; the session and the label must still show the old coins.
        runFor(500)
        assertEquals(coins, UserUtils.session.coins)
        assertEquals(coins.toString(), home.findViewById<TextView>(R.id.coin_label).text.toString())

        // once closed, the shop no longer refreshes on updates
        var refreshed = false
        // Registered before closing, so any onChanged after the close sets the flag.
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() { override fun onChanged() { refreshed = true } })
        shop.dialog!!.findViewById<Button>(R.id.close_button).performClick()
        runFor(200)
        // The broadcast's action and its event extra both carry the UpdateOtherThings name.
        LocalBroadcastManager.getInstance(home).sendBroadcast(Intent(EventNames.UpdateOtherThings.rawValue).putExtra("event", hashMapOf("eventName" to EventNames.UpdateOtherThings.rawValue)))
        runFor(200)
        assertFalse(refreshed)
    }
}
