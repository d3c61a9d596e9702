/*
 * Feeds hand-built making_game messages straight into the tracker's onMessage and, after each one,
 * reads both the tracker's party fields and the screen the app asked to start. The single test is
 * one ordered sequence: each message lands on the tracker state left by the one before, so the
 * steps cannot be reordered on their own. The cases run from a lone member who is not searching,
 * to searching, a second member, another user leading with its own colors, and finally a party
 * that no longer lists the user.
 */
package com.mivania.ludokotlin.online

import com.mivania.ludokotlin.activities.FirstActivity
import com.mivania.ludokotlin.activities.PartyActivity
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.runFor
import com.mivania.ludokotlin.startAppAtHome
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What a making_game event does to the tracker's party, and where the home screen goes with it. */
@RunWith(RobolectricTestRunner::class)
class PartyRulesTest {
    /**
     * User info for the member "x", sent as userInfos with every message so the parties that list
     * x come with its details.
     */
    private val x = JSONObject(mapOf("user_id" to "x", "username" to "x", "nickname" to "X", "url" to "/a.png", "game_won" to 0,
        "game_lost" to 0, "xp" to 0, "country" to "US", "online_status" to "1", "game_status" to "in a game", "foreground" to "1",
        "time" to 0L, "coins" to 0, "gems" to 0, "isdisabled" to false))

    /** The server's making_game as the socket brings it; returns the screen the home screen then asked for. */
    private fun makingGame(type: Int, accepted: List<String>, vararg extra: Pair<String, Any>): String? {
        // Map plus adds the extra pairs, a later key replacing an earlier one; makingGame(1, [me],
        // "searchTime" to 5) sends game_id p1, accepted [me], no requested users, type 1, quick,
        // searchTime 5.
        val party = JSONObject(mapOf("game_id" to "p1", "accepted_users" to JSONArray(accepted), "requested_users" to JSONArray(),
            "onlineGameType" to type, "quickMaster" to "quick") + extra)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Cleared so the returned class name can only come from this message.
        app.clearNextStartedActivities()
        tracker.onMessage(null, JSONObject().put("eventName", "making_game").put("userInfos", JSONArray().put(x)).put("making_game", party).toString())
        // Lets the work the message posted run before the state is read.
        runFor(200)
        return app.nextStartedActivity?.component?.className
    }

    @Test
    fun partyFollowsTheServerAndHomeOpensItWhenSearchingFullOrInvited() {
        startAppAtHome()
        val me = UserUtils.session.user_id
        // Only the user accepted and no searchTime: the party id is set, searching stays false,
        // colors keep [0, 1, 2, 3] and no screen is asked for.
        assertNull(makingGame(1, listOf(me)))
        assertEquals(listOf("p1", false, mutableListOf(0, 1, 2, 3)), listOf(tracker.partyID, tracker.isSearchingForGame, tracker.colors))
        assertEquals(PartyActivity::class.java.name, makingGame(1, listOf(me), "searchTime" to 5))
        assertTrue(tracker.isSearchingForGame)
        assertEquals(PartyActivity::class.java.name, makingGame(1, listOf(me, "x")))
        // With x listed first the user is not the leader, and the party's colors [2, 0] replace
        // the default list.
        assertEquals(PartyActivity::class.java.name, makingGame(3, listOf("x", me), "colors" to JSONArray(listOf(2, 0))))
        assertEquals(listOf(2, 0), tracker.colors)
        assertTrue(tracker.haveNonLeaderParty())
        assertNull(makingGame(3, listOf(me, "x")))
        // A party without the user sends home to FirstActivity and clears both partyID and the
        // searching flag.
        assertEquals(FirstActivity::class.java.name, makingGame(1, listOf("x")))
        assertNull(tracker.partyID)
        assertFalse(tracker.isSearchingForGame)
    }
}
