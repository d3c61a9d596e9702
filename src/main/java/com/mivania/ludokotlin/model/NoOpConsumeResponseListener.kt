/*
 * Consume callback that ignores its result, so a failed consume is neither logged nor retried.
 */
package com.mivania.ludokotlin.model

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener

class NoOpConsumeResponseListener : ConsumeResponseListener {
    override fun onConsumeResponse(result: BillingResult, purchaseToken: String) {
    }

}
