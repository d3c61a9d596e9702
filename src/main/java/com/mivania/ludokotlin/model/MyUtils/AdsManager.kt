/*
 * Decides whether enough seconds have passed since the last ad to show another, with separate
 * thresholds after a normal finish and after an abandon. The thresholds come from the tracker's
 * config map, with defaults when an entry is missing or not an Int. Both checks read the shared
 * last-shown time and session count, and nothing in this object updates them.
 */
package com.mivania.ludokotlin.model.MyUtils

import com.mivania.ludokotlin.model.HAActivityTracker
import java.util.Date

object AdsManager {

    /**
     * Starts as the moment this object is first used, so the first check measures time from then.
     */
    var lastTimeShownAds = Date()
    var cntAdsShownForThisSession = 0

    fun canShowAdsAfterNormalFinish(): Boolean {

        val secondEl = (System.currentTimeMillis() - lastTimeShownAds.time) /1000

        // For example, with no config entry and one ad already shown, the limit is 240, so 239
        // elapsed seconds returns false.
        val adsLimit: Int = if (cntAdsShownForThisSession == 0) {
            HAActivityTracker.sharedInstance.config["normalFirstTimeAdsLimit"] as? Int ?: 120
        } else {
            HAActivityTracker.sharedInstance.config["normalOtherTimeAdsLimit"] as? Int ?: 240
        }

        return secondEl >= adsLimit
    }

    fun canShowAdsAfterAbandon(): Boolean {
        val secondEl = (System.currentTimeMillis() - lastTimeShownAds.time) /1000

        val adsLimit: Int = if (cntAdsShownForThisSession == 0) {
            HAActivityTracker.sharedInstance.config["abandonFirstTimeAdsLimit"] as? Int ?: 20
        } else {
            HAActivityTracker.sharedInstance.config["abandonOtherTimeAdsLimit"] as? Int ?: 120
        }

        return secondEl >= adsLimit
    }
}
