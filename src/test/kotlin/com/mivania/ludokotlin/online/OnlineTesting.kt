package com.mivania.ludokotlin.online

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivania.ludokotlin.CustomUIs.Piece
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.TestPlayer
import com.mivania.ludokotlin.TestServer
import com.mivania.ludokotlin.activities.FirstActivity
import com.mivania.ludokotlin.activities.GameActivity
import com.mivania.ludokotlin.activities.PartyActivity
import com.mivania.ludokotlin.model.Game
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.Move
import com.mivania.ludokotlin.model.MyUtils.MoveType
import com.mivania.ludokotlin.model.MyUtils.MyJavaUtils
import com.mivania.ludokotlin.runUntil
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val tracker: HAActivityTracker get() = HAActivityTracker.sharedInstance

/** Waits until the app asks for a screen of that type (earlier requests are passed over) and opens it as the system would. */
fun <T : Activity> openNext(type: Class<T>): T {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    var found: android.content.Intent? = null
    runUntil { while (found == null) found = (app.nextStartedActivity ?: break).takeIf { it.component?.className == type.name }; found != null }
    return Robolectric.buildActivity(type, found).setup().get()
}

/** The home card at [position]: 0 one vs one, 1 team up, 2 four players, 3 private table. */
fun FirstActivity.card(position: Int): View {
    val rv = findViewById<RecyclerView>(R.id.rv_gamemodes)
    rv.scrollToPosition(position)
    runUntil { rv.findViewHolderForAdapterPosition(position) != null }
    return rv.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.ll_slide)
}

/** Changes the user's balance on the stand-in, as a purchase or a spend elsewhere would. */
fun addCoins(userId: String, coins: Int, gems: Int = 0) {
    OkHttpClient().newCall(Request.Builder().url("${TestServer.url}/add_coins?user_id=$userId&coins=$coins&gems=$gems").build()).execute().close()
}

/** The rows of a list as "name status" (the row's tv_name and tv_status). */
fun RecyclerView.rows(): List<String> = (0 until childCount).map { getChildAt(it) }.map { "${it.findViewById<TextView>(R.id.tv_name).text} ${it.findViewById<TextView>(R.id.tv_status).text}" }

fun RecyclerView.names(): List<String> = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.tv_name).text.toString() }

fun RecyclerView.row(name: String): View = (0 until childCount).map { getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_name).text == name }

/** A 1 vs 1 found by matchmaking: the app's party plays, [other] searches too; returns the opened game screen and the other's game. */
fun matchOneVsOne(home: FirstActivity, other: TestPlayer): Pair<GameActivity, Opponent> {
    home.card(0).performClick()
    val party = openNext(PartyActivity::class.java)
    runUntil { tracker.partyID != null }
    party.findViewById<View>(R.id.tv_play).performClick()
    other.received.clear()
    other.send("making_game", "onlineGameType" to 1, "quickMaster" to "master", "fee" to 1000)
    other.send("FindGame", "game_id" to other.await("making_game").getJSONObject("making_game").getString("game_id"))
    val opponent = Opponent(other, other.await("new game"))
    val game = openNext(GameActivity::class.java)
    runUntil { tracker.haveOnlineGame() && tracker.getOnlineGame().gameScene === game }
    return game to opponent
}

/** A further player's side of a game: its own copy of the Game, kept as the stand-in server keeps its own. */
class Opponent(val player: TestPlayer, newGame: JSONObject) {
    val game = Game(MyJavaUtils.jsonToMap(newGame)).apply { isAIGame = true }
    val index = game.getIndex(player.userId)
    val moves = mutableListOf<JSONObject>()

    /** Applies the moves relayed to this player; on its turn it throws [dice], then moves its first movable piece. */
    fun step(dice: Int = 3) {
        while (true) {
            val m = synchronized(player.received) { player.received.firstOrNull { it.getString("eventName") == "move" }?.also { player.received.remove(it) } } ?: break
            moves += m
            val mv = m.getJSONObject("move")
            game.handleMove(Move(MoveType.fromRaw(mv.getString("moveType"))!!, game.currentTurn, mv.getInt("value")))
        }
        if (game.currentTurn != index || game.isOver) return
        val move = if (game.diceValue == 0) Move(MoveType.Throw, index, dice) else Move(MoveType.PieceMove, index, (0..3).first { game.canMovePiece(index, it, game.diceValue) })
        player.send("move", "game_id" to game.game_id, "user_id" to player.userId, "computerMoved" to false, "move" to JSONObject(move.MoveDict() as Map<*, *>))
        game.handleMove(move)
    }
}

/** Runs the app while [opponent] plays its turns, until [done] holds. */
fun playUntil(opponent: Opponent, timeoutMs: Long = 30000, done: () -> Boolean) = runUntil(timeoutMs) { opponent.step(); done() }

fun GameActivity.movablePieces(): List<Piece> {
    val board = findViewById<android.view.ViewGroup>(R.id.board_container)
    return (0 until board.childCount).map { board.getChildAt(it) }.filterIsInstance<Piece>().filter { it.isEnabled }
}
