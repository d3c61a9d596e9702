/*
 * Drives a Game model directly with relayed event maps, without any screen, to pin down which move
 * events are accepted and what disconnect, abandon and mismatched moves do. Each game is built
 * offline, turned into JSON, given online fields and parsed back, so its game_hash matches what
 * the move helper puts in by default. The second test depends on its own order: a server throw and
 * my piece move come first, then the user events, and the hash mismatch check comes last, after my
 * own abandon.
 */
package com.mivania.ludokotlin.online

import com.mivania.ludokotlin.model.Game
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.MoveType
import com.mivania.ludokotlin.model.MyUtils.MyJavaUtils
import com.mivania.ludokotlin.model.MyUtils.OfflineGameType
import com.mivania.ludokotlin.model.MyUtils.QuickMaster
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.model.getInitPos
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How an online game takes the events the server relays: which moves it accepts and what the other game events do. */
@RunWith(RobolectricTestRunner::class)
class GameEventRulesTest {
    /**
     * Runs in the constructor, so the property and session data are in place before each test
     * method builds a Game.
     */
    init {
        System.setProperty("ludo.server.url", "http://127.0.0.1:1")
        UserUtils.setRegisterData(hashMapOf("session_id" to "s1", "user_id" to "me", "username" to "ann", "nickname" to "Ann",
            "url" to "/a.png", "password" to "pw", "game_won" to 0, "game_lost" to 0, "xp" to 0, "country" to "US"))
    }

    /** A 1 vs 1 between me (player 0) and "other" (player 1), as the server's new game brings it. */
    private fun onlineGame(turn: Int): Game {
        // Built as an offline bot game with ids "me" and "other" only to get a complete JSON
        // shape; the next line overwrites the fields that make it online.
        val json = JSONObject(Game(true, OfflineGameType.Bot, QuickMaster.quick, arrayOf("me", "other"), false).getJSONGame())
        json.getJSONObject("game").put("isOnline", true).put("onlineGameType", 1).put("currentTurn", turn).put("game_id", "g1")
        return Game(MyJavaUtils.jsonToMap(json))
    }

    /**
     * hash defaults to the game's current hash, so a move matches unless a test passes a different
     * value, such as hash + 1.
     */
    private fun move(game: Game, from: String, type: MoveType, value: Int, hash: Int = game.game_hash()) = hashMapOf<String, Any>(
        "eventName" to "move", "user_id" to from, "game_id" to game.game_id, "game_hash" to hash,
        "move" to hashMapOf<String, Any>("moveType" to type.rawValue, "value" to value))

    /**
     * A full userInfo map, as sent with user events; the "from" and user_id fields name the acting
     * player.
     */
    private fun userEvent(name: String, user: String) = hashMapOf<String, Any>("eventName" to name, "game_id" to "g1", "from" to user,
        "userInfo" to hashMapOf<String, Any>("user_id" to user, "username" to user, "nickname" to user, "url" to "/a.png", "game_won" to 0,
            "game_lost" to 0, "xp" to 0, "country" to "US", "online_status" to "1", "game_status" to "in a game", "foreground" to "1",
            "time" to 0L, "coins" to 0, "gems" to 0, "isdisabled" to false))

    @Test
    fun onlyTheCurrentPlayersMatchingMoveIsAccepted() {
        // Turn 1 is "other", so only "other" (or "server") may throw.
        val game = onlineGame(turn = 1)
        assertFalse(game.isEventOK(move(game, "stranger", MoveType.Throw, 6)))
        assertFalse(game.isEventOK(move(game, "me", MoveType.Throw, 6)))
        assertFalse(game.isEventOK(move(game, "other", MoveType.Throw, 6, game.game_hash() + 1)))
        // With no throw yet, a piece move is rejected even from the current player.
        assertFalse(game.isEventOK(move(game, "other", MoveType.PieceMove, 0)))
        assertTrue(game.isEventOK(move(game, "other", MoveType.Throw, 6)))
        // "server" is accepted for the current turn as well, even though it is not among user_ids.
        assertTrue(game.isEventOK(move(game, "server", MoveType.Throw, 6)))
        // Once a dice value is set, another throw is rejected; a piece move on piece 0, which
        // starts in the yard, is accepted with 6 but not with 5.
        game.diceValue = 5
        assertFalse(game.isEventOK(move(game, "other", MoveType.Throw, 6)))
        assertFalse(game.isEventOK(move(game, "other", MoveType.PieceMove, 0)))
        game.diceValue = 6
        assertTrue(game.isEventOK(move(game, "other", MoveType.PieceMove, 0)))
    }

    @Test
    fun serverMovesMarkMyMissedTurnAndAbandonAndWrongMovesAreHandled() {
        val tracker = HAActivityTracker.sharedInstance
        val game = onlineGame(turn = 0)
        // Registered in the tracker so that removal on my own abandon can be seen below.
        tracker.games.add(game)
        // A server throw on my turn marks me as having missed it and still applies the value 6.
        game.eventCame(move(game, "server", MoveType.Throw, 6))
        assertEquals(listOf(true, 6), listOf(game.missedTurn["me"], game.diceValue))
        // My own piece move clears the missed flag, and with the 6 piece 0 moves onto its colour's
        // start square.
        game.eventCame(move(game, "me", MoveType.PieceMove, 0))
        assertEquals(false, game.missedTurn["me"])
        assertEquals(getInitPos(game.getColor(0)), game.piecePos[0][0])

        game.eventCame(userEvent("DisconnectFromPostGame", "other"))
        assertEquals(listOf("other"), game.disconnectedFromPostGame)
        // Another player's abandon is only recorded; the game stays tracked.
        game.eventCame(userEvent("Abandon", "other"))
        assertEquals(listOf("other"), game.abandonedUsers)
        assertTrue(game in tracker.games)
        // My own abandon removes the game from the tracker.
        game.eventCame(userEvent("Abandon", "me"))
        assertFalse(game in tracker.games)

        val turn = game.currentTurn
        // A hash that is off by one from the current player raises the tracker's inconsistency
        // flag instead of being applied.
        game.eventCame(move(game, game.user_ids[turn], MoveType.Throw, 6, game.game_hash() + 1))
        assertTrue(tracker.inconsistency)
        // Even a matching throw afterwards leaves diceValue at 0, so no throw is applied at this
        // point.
        game.eventCame(move(game, game.user_ids[turn], MoveType.Throw, 6))
        assertEquals(0, game.diceValue)
    }
}
