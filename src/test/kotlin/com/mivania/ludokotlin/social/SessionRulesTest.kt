/*
 * Unit checks of the session model in MyUtils and UserUtils, with no server involved. Session and
 * UserInfo are built from maps: Session accepts missing coins, gems and isdisabled, but fails
 * without a password, and UserInfo fails without coins. getLocalizedStatusAndGame turns the status
 * fields into text, and updateSession merges a UserInfo into the stored session. Fee and undo-cost
 * lookups read the tracker's config and fall back to fixed amounts.
 */
package com.mivania.ludokotlin.social

import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.OnlineGameType
import com.mivania.ludokotlin.model.MyUtils.QuickMaster
import com.mivania.ludokotlin.model.MyUtils.Session
import com.mivania.ludokotlin.model.MyUtils.UserInfo
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    /**
     * The server url is set to port 1 on the local host before any test runs.
     */
    init { System.setProperty("ludo.server.url", "http://127.0.0.1:1") }

    /**
     * The map shape Session reads, deliberately without coins, gems or isdisabled.
     */
    private fun session() = hashMapOf<String, Any>("session_id" to "s1", "user_id" to "u1", "username" to "ann", "nickname" to "Ann",
        "url" to "/a.png", "password" to "pw", "game_won" to 1, "game_lost" to 2, "xp" to 30, "country" to "US")
    /**
     * Derives a UserInfo map by dropping session_id and password and adding status, time and
     * wallet fields; changes are applied last, so info("coins" to 9) gives coins 9 instead of 7.
     */
    private fun info(vararg changes: Pair<String, Any>) = HashMap(session() - "session_id" - "password" + mapOf("online_status" to "1",
        "game_status" to "in a game", "foreground" to "1", "time" to 5L, "coins" to 7, "gems" to 8, "isdisabled" to false) + changes)

    @Test
    fun sessionTakesMissingCoinsGemsAndDisabledAsZeroButUserInfoRequiresThem() {
        val s = Session(session())
        assertEquals(listOf(0, 0, false), listOf(s.coins, s.gems, s.isdisabled))
        // runCatching turns a constructor exception into a failed Result, so a missing key is
        // checked without an expected-exception rule.
        assertTrue(runCatching { UserInfo(HashMap(info() - "coins")) }.isFailure)
        assertTrue(runCatching { Session(HashMap(session() - "password")) }.isFailure)
    }

    @Test
    fun statusReadsOnlyOneAsOnlineAndNamesTheGameState() {
        assertEquals("Online (In a game)", UserInfo(info()).getLocalizedStatusAndGame())
        // Only "1" reads as online, so "true" gives Offline, and an unknown game_status becomes
        // "don't know".
        assertEquals("Offline (don't know)", UserInfo(info("online_status" to "true", "game_status" to "busy")).getLocalizedStatusAndGame())
    }

    @Test
    fun userInfoChangesKeepTheSessionsCredentials() {
        UserUtils.setRegisterData(session())
        // After the merge, session_id and password still come from the stored session, while
        // nickname and coins come from the UserInfo.
        UserUtils.updateSession(UserInfo(info("nickname" to "Bea", "coins" to 9)))
        val s = UserUtils.session
        assertEquals(listOf("s1", "pw", "Bea", 9), listOf(s.session_id, s.password, s.nickname, s.coins))
        assertFalse(s.isdisabled)
    }

    @Test
    fun feesAndUndoCostsComeFromTheServersConfigElseFixedAmounts() {
        val tracker = HAActivityTracker.sharedInstance
        // An empty config forces the fixed amounts: undo cost 2 for 0 and 16 for 3.
        tracker.config = hashMapOf()
        assertEquals(listOf(2, 16), listOf(0, 3).map { UserUtils.getUndoCost(it) })
        // flatMap gives OneVSOne quick, OneVSOne master, TeamUp quick, TeamUp master, in that
        // order, so the expected fees are 500, 1000, 1000 and 1200.
        assertEquals(listOf(500, 1000, 1000, 1200), listOf(OnlineGameType.OneVSOne, OnlineGameType.TeamUp).flatMap { t ->
            listOf(QuickMaster.quick, QuickMaster.master).map { UserUtils.GetFeeAmount(t, it) } })
        // Fees are keyed by the game type as the string "2" and then by quick or master, so TeamUp
        // master now reads 90.
        tracker.config = hashMapOf("fee" to hashMapOf("2" to hashMapOf("quick" to 70, "master" to 90)))
        assertEquals(90, UserUtils.GetFeeAmount(OnlineGameType.TeamUp, QuickMaster.master))
        tracker.config["gemCosts"] = mutableListOf(3, 5)
        // With gemCosts set to [3, 5], the undo costs for 1 and 2 become 5 and 8.
        assertEquals(listOf(5, 8), listOf(1, 2).map { UserUtils.getUndoCost(it) })
    }

    @Test
    fun countryCodesReadInAnyCase() {
        // The lower-case code "de" still resolves to Germany.
        assertEquals("Germany", UserUtils.getTranslationForCountry("de"))
    }
}
