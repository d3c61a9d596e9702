// Stand-in for the game's server for tests: in memory, no persistence, no security, only what the client asks for.
package com.mivania.ludokotlin.server

import com.mivania.ludokotlin.model.Game
import com.mivania.ludokotlin.model.Move
import com.mivania.ludokotlin.model.MyUtils.MoveType
import com.mivania.ludokotlin.model.MyUtils.OnlineGameType
import com.mivania.ludokotlin.model.genPiecePos
import com.mivania.ludokotlin.model.getAGoodOrder
import java.net.InetAddress
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class GameServer(private val limit: Int = 15000) {
    private class User(val id: String, val sid: String, var username: String, var password: String, var nickname: String, var url: String) {
        var country = "US"; var coins = 2000; var gems = 20; var xp = 0; var won = 0; var lost = 0
        var fg = "1"; var time = 0L; var ws: WebSocket? = null; var token: String? = null
        val friends = mutableSetOf<String>(); val theyReq = mutableSetOf<String>(); val iReq = mutableSetOf<String>()
        val muted = mutableSetOf<String>(); val blocked = mutableSetOf<String>()
    }
    private class Party(val id: String, val acc: MutableList<String>) {
        val req = mutableListOf<String>(); var type = 0; var qm = "quick"; var searchTime: Long? = null
    }
    // m is the map g was built from: g keeps its lists, so only the scalars are read back from g.
    private class ServerGame(val g: Game, val m: Map<String, Any>) { var over = false; var task: TimerTask? = null }

    private val server = MockWebServer()
    private val timer = Timer(true)
    private val users = LinkedHashMap<String, User>()
    private val parties = LinkedHashMap<String, Party>()
    private val games = HashMap<String, ServerGame>()
    private var seq = 0
    private val gemCosts = listOf(2, 4, 8, 16, 32)
    private val fees = mapOf("0" to fee(1000, 1200), "1" to fee(500, 1000), "2" to fee(1000, 1200), "3" to fee(1000, 1200), "4" to fee(1000, 1200))
    private val config = mapOf(
        "products" to listOf(pack("coin1", 0.99, 0, 10000), pack("coin2", 2.99, 0, 40000), pack("gem1", 0.99, 1, 1000), pack("gem2", 2.99, 1, 4000)),
        "fee" to fees, "gemCosts" to gemCosts, "maxUndo" to 5, "videoReward" to 700, "DailyReward" to 300,
        "normalFirstTimeAdsLimit" to 120, "normalOtherTimeAdsLimit" to 240, "abandonFirstTimeAdsLimit" to 20, "abandonOtherTimeAdsLimit" to 120)

    private fun pack(id: String, price: Double, type: Int, n: Int) = mapOf("pack" to "com.mivania.ludoclash.$id", "price" to price,
        "type" to type, "coins" to (if (type == 0) n else 0), "gems" to (if (type == 1) n else 0), "extra" to 0)
    private fun fee(quick: Int, master: Int) = mapOf("quick" to quick, "master" to master)

    fun start(): String {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl
                if (url.encodedPath() == "/ws") return MockResponse().withWebSocketUpgrade(Conn(url.queryParameter("session_id")))
                if (url.encodedPath() != "/add_coins") return MockResponse().setResponseCode(404)
                synchronized(this@GameServer) {
                    val u = users[url.queryParameter("user_id")] ?: return MockResponse().setResponseCode(404)
                    u.coins += url.queryParameter("coins")?.toInt() ?: 0
                    u.gems += url.queryParameter("gems")?.toInt() ?: 0
                    changed(u)
                }
                return MockResponse().setBody("{\"success\":true}")
            }
        })
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:" + server.port
    }

    /** The push token the user's app last sent with DeviceToken. */
    fun deviceToken(userId: String) = synchronized(this) { users[userId]?.token }

    fun shutdown() {
        timer.cancel()
        server.shutdown()
    }

    private inner class Conn(private val sid: String?) : WebSocketListener() {
        var uid: String? = null
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@GameServer) { opened(this, webSocket, sid) }
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@GameServer) { handle(this, webSocket, JSONObject(text)) }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@GameServer) { gone(this, webSocket) }
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@GameServer) { gone(this, webSocket) }
        }
    }

    private fun send(ws: WebSocket?, name: String, vararg kv: Pair<String, Any?>) {
        ws?.send(JSONObject(mapOf("eventName" to name, *kv).filterValues { it != null }).toString())
    }

    private fun JSONObject.str(k: String, d: String) = if (isNull(k)) d else getString(k)

    private fun bind(c: Conn, ws: WebSocket, u: User) {
        c.uid = u.id
        u.ws = ws
        u.time = System.currentTimeMillis() / 1000
    }

    private fun opened(c: Conn, ws: WebSocket, sid: String?) {
        if (sid == null) return
        val u = users.values.find { it.sid == sid } ?: return send(ws, "BadSession")
        bind(c, ws, u)
        updateMe(u)
        changed(u)
    }

    private fun gone(c: Conn, ws: WebSocket) {
        val u = users[c.uid ?: return] ?: return
        if (u.ws !== ws) return
        u.ws = null
        u.time = System.currentTimeMillis() / 1000
        changed(u)
    }

    private fun liveGame(u: User) = games.values.find { !it.over && u.id in it.g.user_ids && u.id !in it.g.abandonedUsers }
    private fun partyOf(u: User) = parties.values.find { u.id in it.acc }

    private fun status(u: User) = when {
        liveGame(u) != null -> "in a game"
        partyOf(u) == null -> "free"
        partyOf(u)!!.searchTime != null -> "searching for a game"
        else -> "in a party"
    }

    private fun ui(u: User): Map<String, Any> = mapOf("user_id" to u.id, "username" to u.username, "nickname" to u.nickname,
        "url" to u.url, "online_status" to (if (u.ws != null) "1" else "0"), "game_status" to status(u), "foreground" to u.fg,
        "game_won" to u.won, "game_lost" to u.lost, "xp" to u.xp, "country" to u.country, "time" to u.time,
        "coins" to u.coins, "gems" to u.gems, "isdisabled" to false)

    private fun uis(ids: Collection<String>) = ids.distinct().mapNotNull { users[it] }.map { ui(it) }

    private fun session(u: User) = ui(u) + mapOf("session_id" to u.sid, "password" to u.password)

    // UserInfoChanges to the user, their friends and their fellow players in a running game.
    private fun changed(u: User) {
        val to = u.friends + u.id + (liveGame(u)?.g?.user_ids ?: emptyList())
        for (id in to) send(users[id]?.ws, "UserInfoChanges", "userInfo" to ui(u))
    }

    private fun gameMap(sg: ServerGame) = sg.m + mapOf("currentTurn" to sg.g.currentTurn, "diceValue" to sg.g.diceValue,
        "cntMoves" to sg.g.cntMoves, "isOnline" to true)

    private fun partyMap(p: Party) = mapOf("making_game" to mapOf("game_id" to p.id, "accepted_users" to p.acc,
        "requested_users" to p.req, "onlineGameType" to p.type, "quickMaster" to p.qm, "searchTime" to p.searchTime).filterValues { it != null },
        "userInfos" to uis(p.acc + p.req))

    private fun partyPush(p: Party) {
        for (id in p.acc) send(users[id]?.ws, "making_game", *partyMap(p).toList().toTypedArray())
    }

    private fun updateMe(u: User) {
        val sg = liveGame(u)
        val p = partyOf(u)
        send(u.ws, "update_me", "userInfo" to ui(u),
            "active_game" to sg?.let { mapOf("game" to gameMap(it), "userInfos" to uis(it.g.user_ids)) },
            "active_making_game" to if (sg == null && p != null) partyMap(p) else null)
        val inv = parties.values.filter { u.id in it.req }
        val ids = u.friends + u.theyReq + u.iReq + u.muted + u.blocked + inv.map { it.acc[0] } + u.id
        send(u.ws, "UpdateOtherThings", "userInfos" to uis(ids), "friends" to u.friends, "friend_requests" to u.theyReq,
            "friend_i_requests" to u.iReq, "mutedUsers" to u.muted, "blockedUsers" to u.blocked, "config" to config,
            "GameInvitations" to inv.map { mapOf("from" to it.acc[0], "game_id" to it.id) })
    }

    private fun handle(c: Conn, ws: WebSocket, e: JSONObject) {
        val name = e.getString("eventName")
        when (name) {
            "Echo" -> return
            "PingPacket" -> return send(ws, name, "eventID" to e.opt("eventID"))
            "register" -> {
                val n = ++seq
                val u = User("u$n", UUID.randomUUID().toString(), "user$n", "pw$n", "Player $n", "/profile_pictures/base/av${40 + n % 25}.png")
                users[u.id] = u
                bind(c, ws, u)
                return send(ws, name, "success" to true, "session" to session(u))
            }
            "Login", "Login2" -> {
                val u = users.values.find { it.username == e.optString("username") }
                val error = if (u == null) "There is no such username" else if (u.password != e.optString("password")) "Incorrect password" else null
                return if (error != null) send(ws, name, "success" to false, "error" to error) else send(ws, name, "success" to true, "session" to session(u!!))
            }
        }
        val u = users.values.find { it.sid == e.optString("session_id") } ?: return send(ws, "BadSession")
        bind(c, ws, u)
        val o = users[e.optString("to")]
        val p = parties[e.optString("game_id")]
        val sg = games[e.optString("game_id")]
        when (name) {
            "update_me" -> updateMe(u)
            "UpdateProfile" -> {
                val v = e.getJSONObject("value")
                val username = v.str("username", u.username)
                if (users.values.any { it !== u && it.username == username }) return send(ws, name, "success" to false)
                u.username = username
                u.nickname = v.str("nickname", u.nickname)
                u.password = v.str("password", u.password)
                u.url = v.str("url", u.url)
                u.country = v.str("country", u.country)
                send(ws, name, "success" to true, "session" to session(u))
                changed(u)
            }
            "GetRankingData" -> {
                val all = users.values.sortedByDescending { it.xp }
                send(ws, name, "users" to all.take(50).map { ui(it) }, "myRank" to all.indexOf(u) + 1)
            }
            "getSomePlayers" -> send(ws, name, "users" to users.values.filter { it !== u && it.ws != null }.take(20).map { ui(it) })
            "search" -> {
                val t = e.optString("text")
                send(ws, name, "users" to users.values.filter { it !== u && (it.username.contains(t, true) || it.nickname.contains(t, true)) }.take(20).map { ui(it) })
            }
            "friend_request" -> if (o != null) {
                o.theyReq += u.id
                u.iReq += o.id
                send(o.ws, name, "userInfo" to ui(u))
            }
            "friend_request_response" -> if (o != null) {
                o.iReq -= u.id
                u.theyReq -= o.id
                if (e.optBoolean("value")) {
                    u.friends += o.id
                    o.friends += u.id
                    send(u.ws, "new_friend", "userInfo" to ui(o))
                    send(o.ws, "new_friend", "userInfo" to ui(u))
                }
            }
            "DeleteFriend" -> if (o != null) {
                u.friends -= o.id
                o.friends -= u.id
            }
            "MuteUser", "BlockUser" -> if (o != null) {
                val set = if (name == "MuteUser") u.muted else u.blocked
                if (e.optBoolean("value")) set += o.id else set -= o.id
                send(ws, name, "userInfo" to ui(o), "value" to e.optBoolean("value"))
            }
            "making_game" -> {
                var q = partyOf(u)
                if (q == null || q.acc[0] != u.id) {
                    leave(u)
                    q = Party("p" + ++seq, mutableListOf(u.id))
                    parties[q.id] = q
                }
                q.type = e.getInt("onlineGameType")
                q.qm = e.getString("quickMaster")
                partyPush(q)
            }
            "invite_to_game" -> if (p != null && o != null && o.id !in p.req && o.id !in p.acc) {
                p.req += o.id
                send(o.ws, name, "userInfo" to ui(u), "game_id" to p.id)
                partyPush(p)
            }
            "accept_game" -> if (p != null && p.req.remove(u.id)) {
                if (e.optBoolean("value")) {
                    leave(u)
                    p.acc += u.id
                }
                partyPush(p)
            }
            "RemoveFromParty" -> if (p != null) {
                val w = users[e.optString("who")]
                p.req.remove(e.optString("who"))
                if (w != null && w.id in p.acc) {
                    leave(w)
                    send(w.ws, "making_game", *partyMap(p).toList().toTypedArray())
                } else partyPush(p)
            }
            "ExitParty" -> leave(u)
            "FindGame" -> if (p != null) {
                p.searchTime = System.currentTimeMillis() / 1000
                partyPush(p)
                match(p)
            }
            "move" -> if (sg != null && !sg.over) {
                val mv = e.getJSONObject("move")
                play(sg, u.id, mv.getString("moveType"), mv.getInt("value"))
            }
            "UndoUsed" -> if (sg != null) {
                val at = sg.g.undoUsed[u.id] ?: 0
                u.gems -= gemCosts.getOrElse(at) { 2 shl at }
                sg.g.undoUsed[u.id] = at + 1
                changed(u)
            }
            "Emoji", "Chat", "DisableAuto", "DisconnectFromPostGame" -> if (sg != null) {
                if (name == "DisableAuto") sg.g.missedTurn[u.id] = false
                e.remove("session_id")
                e.put("from", u.id)
                for (id in sg.g.user_ids) if (id != u.id) users[id]?.ws?.send(e.toString())
            }
            "ExitOnlineGame" -> if (sg != null && !sg.over && u.id !in sg.g.abandonedUsers) {
                sg.g.abandonedUsers += u.id
                for (id in sg.g.user_ids) if (id != u.id) send(users[id]?.ws, "Abandon", "game_id" to sg.g.game_id, "userInfo" to ui(u))
                val winners = sg.g.getWinnerIndexesFromAbandon().toList()
                if (winners.isNotEmpty()) finish(sg, winners, true) else schedule(sg)
                changed(u)
            }
            "RematchRequested" -> if (o != null) {
                send(o.ws, name, "userInfo" to ui(u), "onlineGameType" to e.getInt("onlineGameType"), "quickMaster" to e.getString("quickMaster"))
            }
            "RematchResponse" -> {
                val r = users[e.optString("requestingUser")] ?: return
                if (e.optBoolean("value")) {
                    leave(r)
                    leave(u)
                    makeGame(listOf(r.id, u.id), e.getInt("onlineGameType"), e.getString("quickMaster"), mutableListOf())
                } else send(r.ws, name, "value" to false, "reason" to "User didn't accept your rematch request")
            }
            "RewardVideo", "DailyReward" -> {
                u.coins += config[if (name == "RewardVideo") "videoReward" else "DailyReward"] as Int
                send(ws, name, "success" to true)
                changed(u)
            }
            "DeviceToken" -> u.token = e.optString("token")
            "WentBackGround" -> u.fg = "0"
            "ComeForeGround" -> u.fg = "1"
        }
    }

    private fun leave(u: User) {
        val p = partyOf(u) ?: return
        p.acc.remove(u.id)
        p.searchTime = null
        if (p.acc.isEmpty()) parties.remove(p.id) else partyPush(p)
    }

    // 1v1 needs 2 players, four player and team up 4; a private party plays with its own members.
    private fun match(p: Party) {
        val need = when (p.type) { 1 -> 2; 0, 2 -> 4; else -> maxOf(2, p.acc.size) }
        val pick = mutableListOf<Party>()
        var n = 0
        val others = parties.values.filter { it !== p && it.searchTime != null && it.type == p.type && it.qm == p.qm && p.type < 3 }
        for (q in listOf(p) + others) if (n + q.acc.size <= need) { pick += q; n += q.acc.size }
        if (n != need) return
        pick.forEach { parties.remove(it.id) }
        val ids = pick.sortedByDescending { it.acc.size }.flatMap { it.acc }
        val teams = if (p.type == 2 || p.type == 4 && n == 4) ids.chunked(2).map { it.toMutableList() }.toMutableList() else mutableListOf()
        makeGame(ids, p.type, p.qm, teams)
    }

    private fun makeGame(ids: List<String>, type: Int, qm: String, teams: MutableList<MutableList<String>>) {
        val order = getAGoodOrder(ids.toTypedArray(), teams).toMutableList()
        val fee = fees[type.toString()]!![qm]!!
        val m = hashMapOf<String, Any>("user_ids" to ids.toMutableList(), "game_id" to "g" + ++seq, "order" to order,
            "limit" to limit, "currentTurn" to (ids.indices).random(), "diceValue" to 0,
            "piecePos" to genPiecePos(order, ids.size).map { it.toMutableList() }.toMutableList(),
            "isOnline" to false, "isLocal" to false, "doesOneStartsTheGame" to false, "isOneRewarding" to false, "quickMaster" to qm,
            "limitForMissedTurn" to 5000, "limitForDCPlayers" to 2000, "missedTurn" to HashMap<String, Boolean>(),
            "abandonedUsers" to mutableListOf<String>(), "fee" to fee, "undoUsed" to HashMap(ids.associateWith { 0 }),
            "isUndoEnabled" to true, "onlineGameType" to type, "teams" to teams, "requiresEndGameFromServer" to true, "betterLuck" to true)
        // Built as an offline game, since the online branch of Game(event) reads the app's session; then made online.
        val g = Game(hashMapOf<String, Any>("game" to m))
        for ((f, v) in listOf("isOnline" to true, "onlineGameType" to OnlineGameType.fromRaw(type))) {
            Game::class.java.getDeclaredField(f).apply { isAccessible = true }.set(g, v)
        }
        g.isAIGame = true
        val sg = ServerGame(g, m)
        games[g.game_id] = sg
        val players = ids.map { users[it]!! }
        players.forEach { it.coins -= fee }
        for (u in players) send(u.ws, "new game", "game" to gameMap(sg), "userInfos" to uis(ids))
        players.forEach { changed(it) }
        schedule(sg)
    }

    private fun play(sg: ServerGame, who: String, type: String, value: Int) {
        val g = sg.g
        val hash = g.game_hash()
        val move = hashMapOf<String, Any>("value" to value, "moveType" to type)
        if (who != "server" && !g.isEventOK(hashMapOf<String, Any>("eventName" to "move", "user_id" to who, "game_hash" to hash, "move" to move))) return
        g.missedTurn[g.user_ids[g.currentTurn]] = who == "server"
        // After applying a throw, handleMove asks canAutoMoveNow, which reads the app's session: that may throw.
        try { g.handleMove(Move(MoveType.fromRaw(type)!!, g.currentTurn, value)) } catch (e: Exception) {}
        for (id in g.user_ids) if (id != who) send(users[id]?.ws, "move", "game_id" to g.game_id, "user_id" to who, "game_hash" to hash, "move" to move)
        if (g.isOver()) finish(sg, g.getWinnersIndexes(), false) else schedule(sg)
    }

    // A turn not played in time is played by the server as user "server".
    private fun schedule(sg: ServerGame) {
        val g = sg.g
        sg.task?.cancel()
        val mover = g.user_ids[g.currentTurn]
        val wait = when {
            mover in g.abandonedUsers || users[mover]?.ws == null -> g.limitForDCPlayers
            g.missedTurn[mover] == true -> g.limitForMissedTurn
            else -> g.limit
        }
        val cnt = g.cntMoves
        sg.task = object : TimerTask() {
            override fun run() {
                synchronized(this@GameServer) {
                    if (sg.over || g.cntMoves != cnt) return
                    if (g.diceValue == 0) play(sg, "server", "Throw", g.getNextDiceValue())
                    else play(sg, "server", "PieceMove", (0..3).first { g.canMovePiece(g.currentTurn, it, g.diceValue) })
                }
            }
        }
        timer.schedule(sg.task, wait.toLong() + 2500)
    }

    private fun finish(sg: ServerGame, winners: List<Int>, early: Boolean) {
        sg.over = true
        sg.task?.cancel()
        val ids = sg.g.user_ids
        val rewards = HashMap<String, Int>()
        ids.forEachIndexed { i, id ->
            val u = users[id]!!
            rewards[id] = if (i in winners) sg.g.fee * ids.size / winners.size else 0
            u.coins += rewards[id]!!
            if (i in winners) { u.won++; u.xp += 10 } else u.lost++
        }
        for (id in ids) send(users[id]?.ws, "GameResult", "game_id" to sg.g.game_id, "winnerIndexes" to winners,
            "earlyFinish" to early, "isScored" to ids.associateWith { true }, "coinRewards" to rewards)
        ids.forEach { changed(users[it]!!) }
    }
}
