/*
 * Builds a purchase from JSON and an OK billing result, hands both to IAPHelper's
 * onPurchasesUpdated as a store callback would, then waits for the session's gems and then the
 * home gems label to rise by 1000.
 */
package com.mivania.ludokotlin.shop

import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.IAPHelper
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.runUntil
import com.mivania.ludokotlin.startApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The one place where a purchase is paid: the test hands IAPHelper what a store would report. */
@RunWith(RobolectricTestRunner::class)
class PurchaseCreditTest {
    @Test
    fun completedPurchaseIsCreditedThroughTheServer() {
        val home = startApp()
        val gems = UserUtils.session.gems
        // The purchase JSON carries a product id, a token and purchaseState 0.
        val purchase = Purchase("{\"productId\":\"com.mivania.ludoclash.gem1\",\"purchaseToken\":\"token1\",\"purchaseState\":0}", "")
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        IAPHelper.getInstance(home.application).onPurchasesUpdated(ok, mutableListOf(purchase))
        // The credit arrives later, so the session is awaited first and the label after it.
        runUntil { UserUtils.session.gems == gems + 1000 }
        runUntil { home.findViewById<TextView>(R.id.gems_label).text.toString() == (gems + 1000).toString() }
    }
}
