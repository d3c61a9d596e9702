/*
 * Three tests on shared singletons: AdsManager's ad gating against the tracker's config,
 * UserUtils' daily reward days kept in stored preferences, and ShopProducts' replacement by server
 * maps. Each test sets the state it reads, since values left over from another test would change
 * the result.
 */
package com.mivania.ludokotlin.shop

import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.AdsManager
import com.mivania.ludokotlin.model.MyUtils.ShopItemType
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.model.ShopProducts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RewardRulesTest {
    /**
     * Now minus s seconds; secondsAgo(8) is 8000 ms back.
     */
    private fun secondsAgo(s: Int) = Date(System.currentTimeMillis() - s * 1000L)

    @Test
    fun adLimitsComeFromTheConfigElseTheDefaults() {
        val tracker = HAActivityTracker.sharedInstance
        // An empty config leaves the defaults: after 119 s a first ad is refused after a normal
        // finish but allowed after an abandon, and after 121 s the same holds once one ad has been
        // shown.
        tracker.config = hashMapOf()
        AdsManager.cntAdsShownForThisSession = 0
        AdsManager.lastTimeShownAds = secondsAgo(119)
        assertFalse(AdsManager.canShowAdsAfterNormalFinish())
        assertTrue(AdsManager.canShowAdsAfterAbandon())
        AdsManager.cntAdsShownForThisSession = 1
        AdsManager.lastTimeShownAds = secondsAgo(121)
        assertFalse(AdsManager.canShowAdsAfterNormalFinish())
        assertTrue(AdsManager.canShowAdsAfterAbandon())
        // Limits in seconds: 8 s after the last ad, with the count still 1, the other-time limit
        // 10 refuses; with count 0 the first-time limit 5 allows it, while abandon's 300 refuses.
        tracker.config = hashMapOf("normalFirstTimeAdsLimit" to 5, "normalOtherTimeAdsLimit" to 10,
            "abandonFirstTimeAdsLimit" to 300, "abandonOtherTimeAdsLimit" to 600)
        AdsManager.lastTimeShownAds = secondsAgo(8)
        assertFalse(AdsManager.canShowAdsAfterNormalFinish())
        AdsManager.cntAdsShownForThisSession = 0
        assertTrue(AdsManager.canShowAdsAfterNormalFinish())
        assertFalse(AdsManager.canShowAdsAfterAbandon())
    }

    @Test
    fun dailyRewardOnlyFromTheSecondDayOfUseAndOncePerDay() {
        UserUtils.SetFirstDateLoginIfNeeded()
        UserUtils.SetLastDateLogin()
        // First and last login both today means no reward on the first day of use.
        assertFalse(UserUtils.ShouldRewardToday())
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // today % 28 + 1 is never today, so first use lands on another day.
        UserUtils.defaults.edit().putInt("firstDateLogin", today % 28 + 1).commit()
        assertTrue(UserUtils.ShouldRewardToday())
        UserUtils.setRewardedToday()
        assertFalse(UserUtils.ShouldRewardToday())
    }

    @Test
    fun serverProductsReplaceTheBuiltInListUnlessOneIsMalformed() {
        // The built-in list holds 6 coin items before any server list is set.
        assertEquals(6, ShopProducts.numCoinItems)
        val coin = hashMapOf<String, Any>("pack" to "c", "price" to 0.99, "type" to 0, "coins" to 5, "gems" to 0, "extra" to 0)
        val gem = hashMapOf<String, Any>("pack" to "g", "price" to 1.99, "type" to 1, "coins" to 0, "gems" to 7, "extra" to 10)
        // type 0 maps to coins and 1 to gems; numCoinItems counts only the coin packs, so it drops
        // to 1.
        ShopProducts.setProductsFromServer(listOf(coin, gem))
        assertEquals(listOf("c", "g"), ShopProducts.products.map { it.pack })
        assertEquals(ShopItemType.Gems, ShopProducts.products[1].type)
        assertEquals(1, ShopProducts.numCoinItems)
        // Differs from the good maps only in price, an Int where they use a Double.
        val malformed = hashMapOf<String, Any>("pack" to "x", "price" to 1, "type" to 0, "coins" to 1, "gems" to 0, "extra" to 0)
        // runCatching swallows whatever is thrown; the list must still be c, g.
        runCatching { ShopProducts.setProductsFromServer(listOf(coin, malformed)) }
        assertEquals(listOf("c", "g"), ShopProducts.products.map { it.pack })
    }
}
