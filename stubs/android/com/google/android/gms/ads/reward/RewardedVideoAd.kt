// Stand-in for Google Mobile Ads' rewarded video: loads at once, show() plays through and rewards.
package com.google.android.gms.ads.reward

import com.google.android.gms.ads.AdRequest

class RewardedVideoAd {
    var rewardedVideoAdListener: RewardedVideoAdListener? = null
    var isLoaded = false
        private set

    fun loadAd(adUnitId: String, request: AdRequest) {
        isLoaded = true
        rewardedVideoAdListener?.onRewardedVideoAdLoaded()
    }

    fun show() {
        isLoaded = false
        rewardedVideoAdListener?.run {
            onRewardedVideoAdOpened()
            onRewardedVideoStarted()
            onRewardedVideoCompleted()
            onRewarded(RewardItem("coins", 1))
            onRewardedVideoAdClosed()
        }
    }
}
