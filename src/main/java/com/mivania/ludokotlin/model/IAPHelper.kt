/*
 * Manages in-app purchases through the Play Billing Library as a process-wide singleton obtained
 * with getInstance. startDataSourceConnections builds the BillingClient and connects. Once setup
 * succeeds, the SKU details of every ShopProducts entry are fetched and cached in skuDetails,
 * which purchaseItem searches to launch a billing flow. Purchase results arrive in
 * onPurchasesUpdated. There, each purchased item's coins and gems are credited through
 * HAActivityTracker, and the purchase is consumed only after that credit reports success.
 * startDataSourceConnections must run before anything else touches the lateinit
 * playStoreBillingClient.
 */
package com.mivania.ludokotlin.model

import android.app.Activity
import android.app.Application
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

class IAPHelper private constructor(private val application: Application) :
        PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Assigned only in instantiateAndConnectToPlayBillingService, so calling
     * endDataSourceConnections or launchBillingFlow before startDataSourceConnections throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var playStoreBillingClient: BillingClient

    fun endDataSourceConnections() {
        playStoreBillingClient.endConnection()
        Log.d(LOG_TAG, "startDataSourceConnections")
    }

    fun startDataSourceConnections() {
        Log.d(LOG_TAG, "startDataSourceConnections")
        instantiateAndConnectToPlayBillingService()
    }

    private fun instantiateAndConnectToPlayBillingService() {
        // Each call replaces any earlier client with a new one, and this object receives its
        // purchase updates.
        playStoreBillingClient = BillingClient.newBuilder(application.applicationContext).enablePendingPurchases()
                .setListener(this).build()
        connectToPlayBillingService()
    }

    /**
     * Returns true only when a connection attempt was started; an already-ready client is left
     * alone and false is returned, and both callers ignore the result.
     */
    private fun connectToPlayBillingService(): Boolean {
        Log.d(LOG_TAG, "connectToPlayBillingService")
        if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
            return true
        }
        return false
    }

    /**
     * Called when the app has disconnected from the [BillingClient]; reconnects right away.
     */
    override fun onBillingServiceDisconnected() {
        Log.d(LOG_TAG, "onBillingServiceDisconnected")
        connectToPlayBillingService()
    }

    /**
     * Called when the connection to the Google Play [BillingClient] has been set up. On success the [SkuDetails]
     * of all shop products are queried.
     *
     * @param billingResult the [BillingResult] representing the connection to the Google Play [BillingClient]
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Only OK triggers the SKU query; any other code just logs, so skuDetails keeps its
        // previous contents and purchaseItem may find nothing.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                Log.d(LOG_TAG, "onBillingSetupFinished successfully")
                querySkuDetailsAsync()
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Log.d(LOG_TAG, billingResult.debugMessage)
            }
            else -> {
                Log.d(LOG_TAG, billingResult.debugMessage)
            }
        }
    }

    private fun querySkuDetailsAsync() {
        // Each product's pack string is used as its SKU identifier in the query.
        val skuList = ArrayList<String>()
        ShopProducts.products.forEach {
            skuList.add(it.pack)
        }
        val params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
                .build()
        Log.d(LOG_TAG, "querySkuDetailsAsync for inapp")
        playStoreBillingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            val responseCode = billingResult.responseCode
            val debugMessage = billingResult.debugMessage
            when (responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // A null or empty list leaves the previous cache in place rather than clearing
                    // it.
                    if (skuDetailsList != null && skuDetailsList.isNotEmpty()) {
                        skuDetails = skuDetailsList
                        Log.d(LOG_TAG, skuDetails.toString())
                    }
                }
                else -> Log.e(LOG_TAG, debugMessage)
            }
        }
    }

    /**
     * Starts the billing flow for the product whose SKU equals [pack], if its details are known.
     */
    fun purchaseItem(pack: String, activity: Activity) {
        // This local shadows the cached field; firstOrNull scans the field and picks the first
        // entry whose SKU matches, so an unknown pack does nothing.
        val skuDetails = skuDetails.firstOrNull {
            it.sku == pack
        }
        if (skuDetails != null) {
                launchBillingFlow(activity, skuDetails)
        }
    }

    fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails) {
        val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        playStoreBillingClient.launchBillingFlow(activity, billingFlowParams)
    }

    /**
     * Called by the Billing Library when new purchases are detected.
     *
     * @param billingResult the [BillingResult] representing the status of the query
     * @param purchases the purchases to handle
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Any non-OK code, such as a user cancellation, is dropped without action, and a null
        // purchase list is skipped.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.apply {
                    for (purchase in purchases) {
                        handlePurchase(purchase)
                    }
                }
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Purchases in a pending or other non-purchased state are neither credited nor consumed
        // here.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Credit the product's coins and gems, then consume the purchase.
            ShopProducts.products.firstOrNull {
                // A purchase may list several SKUs, but only the first product found with a
                // matching pack is credited.
                it.pack in purchase.skus
            }?.apply {
                // Consuming only after a successful credit leaves a purchase whose credit failed
                // unconsumed; the consume result itself is ignored.
                HAActivityTracker.sharedInstance.addCoin(coins, gems) { success ->
                    if (success) {
                        playStoreBillingClient.consumeAsync(
                                ConsumeParams
                                        .newBuilder()
                                        .setPurchaseToken(purchase.purchaseToken)
                                        .build(),
                                NoOpConsumeResponseListener()
                        )
                    }
                }
            }
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: IAPHelper? = null
        private const val LOG_TAG = "BillingRepository"

        /**
         * Returns the singleton instance, creating it if necessary.
         *
         * @param application the application used to create the [BillingClient]
         */
        fun getInstance(application: Application): IAPHelper {
            // Double-checked locking: the volatile read skips the lock once set, and the second
            // check inside synchronized stops two threads from creating separate instances; later
            // application arguments are ignored.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: IAPHelper(application).also { INSTANCE = it }
            }
        }
    }

    /**
     * Filled by the SKU query callback and read by purchaseItem; it starts empty, so purchase
     * requests do nothing until a query succeeds.
     */
    private var skuDetails: MutableList<SkuDetails> = mutableListOf()
}
