// Stand-in for Google Mobile Ads: no network, initialisation completes at once.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.reward.RewardedVideoAd

object MobileAds {
    fun initialize(context: Context, onComplete: () -> Unit) = onComplete()

    fun getRewardedVideoAdInstance(context: Context) = RewardedVideoAd()
}
