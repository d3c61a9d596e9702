/*
 * Board geometry and game-setup helpers for Ludo: positions 0–71 form the shared track, 72–87 are
 * the four home slots of each color, and 88–91 are the final cells. makeNextGraph is the core
 * table that getPoints, getPossiblePos and makePrevGraph all walk. Players map to colors through
 * an order list, which getAGoodOrder shuffles and genPiecePos uses to place pieces. The channel
 * helpers build and split dot-joined pairs of user ids.
 */
package com.mivania.ludokotlin.model

import com.mivania.ludokotlin.model.MyUtils.OnlineGameType
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.model.MyUtils.myAssert
import java.util.Random
import kotlin.math.abs

fun getMaxPlayersForPartyType(gameType: OnlineGameType): Int {
    return when (gameType) {
        OnlineGameType.OneVSOne, OnlineGameType.TeamUp -> 2
        OnlineGameType.FourPlayer -> 1
        OnlineGameType.PrivatePartyNormal, OnlineGameType.PrivatePartyTeamUp -> 4
    }
}
/**
 * Strict less-than keeps the first index on ties, so [3,1,1] gives 1.
 */
fun getMinIndexInArray(ar: Array<Int>): Int {
    myAssert(ar.isNotEmpty())
    var res = 0
    for (i in ar.indices) {
        if (ar[i] < ar[res]) {
            res = i
        }
    }
    return res
}
// Each color owns four home slots starting at 72
fun getHomePoses(color: Int): Array<Int> {
    return Array(4) { i -> color * 4 + 72 + i }
}
fun getBlackStarPoses(): Array<Int> {
    return arrayOf(2, 20, 38, 56)
}
fun getInitPoses(): Array<Int> {
    return arrayOf(13, 31, 49, 67)
}
fun getInitPos(color: Int): Int {
    return getInitPoses()[color]
}
fun isSafePos(pos: Int): Boolean {
    return pos in getInitPoses() + getBlackStarPoses()
}
// Maps every board position to the next one a piece of the given color moves to (-1 = none)
fun makeNextGraph(color: Int): Array<Int> {
    val graph = Array(92) { -1 }
    // The track is not numbered in walking order, so some runs go downward (1..5 step to i-1) and
    // the corners link runs together.
    graph[0] = 6
    for (i in 1 until 6) graph[i] = i - 1
    graph[6] = 7
    for (i in 6 until 11) graph[i] = i + 1
    // Cells 7..11 lead into final cell 88, which is color 0's stretch; other colors skip it
    // through graph[6] = 12 below.
    graph[11] = 88
    for (i in 12 until 17) graph[i] = i + 1
    graph[17] = 23
    graph[18] = 24
    for (i in 19 until 24) graph[i] = i - 1
    graph[24] = 30
    for (i in 30 until 35) graph[i] = i + 1
    graph[35] = 41
    graph[36] = 42
    for (i in 37 until 42) graph[i] = i - 1
    graph[42] = 48
    for (i in 48 until 53) graph[i] = i + 1
    graph[53] = 59
    graph[54] = 60
    for (i in 55 until 60) graph[i] = i - 1
    graph[60] = 66
    for (i in 66 until 71) graph[i] = i + 1
    graph[71] = 5


    // Colors 1–3 turn off the shared track into their own stretch ending at 88 + color. Color 0
    // keeps the default table.
    when (color) {
        1 -> {
            for (i in 24 until 29) graph[i] = i + 1
            graph[29] = 89
            graph[6] = 12
        }
        2 -> {
            for (i in 42 until 47) graph[i] = i + 1
            graph[47] = 90
            graph[6] = 12
        }
        3 -> {
            for (i in 60 until 65) graph[i] = i + 1
            graph[65] = 91
            graph[6] = 12
        }
    }
    // Pieces leaving home go to the color's start position
    for (i in getHomePoses(color)) {
        assert(graph[i] == -1)
        graph[i] = getInitPos(color)
    }
    return graph
}
/**
 * Lists each cell passed, destination included. Example: color 0 from 13 with dice 3 gives [14,
 * 15, 16], and 16 must equal `to`.
 */
fun getPoints(from: Int, to: Int, color: Int, diceValue: Int): Array<Int> {
    val res = mutableListOf<Int>()
    var curPos :Int = from
    // A piece in a home slot can only leave with a 1 or 6 and lands straight on its start cell.
    if (from >= 72 && curPos < 88) {
        val myInitPos = getInitPos(color)
        if (diceValue == 1 || diceValue == 6) {
            assert(to == myInitPos)
            res.add(to)
        } else {
            myAssert(false)
        }
    } else {
        val graph = makeNextGraph(color)
        var stepsLeft = diceValue
        while (stepsLeft > 0) {
            stepsLeft--
            curPos = graph[curPos]
            res.add(curPos)
        }
        myAssert(curPos == to)
    }
    return res.toTypedArray()
}
/**
 * A player's color is its index in the order list. Example: order [2,0,1,3] gives player 0 color
 * 1.
 */
fun getColorGlobal(playerIndex: Int, order: List<Int>): Int {
    return getPos(playerIndex, order)
}
fun getPos(playerIndex: Int, order: List<Int>): Int {
    return order.indexOf(playerIndex)
}
/**
 * Home slots first, then every cell from the start cell to the final cell, where the next entry is
 * -1.
 */
fun getPossiblePos(color: Int): Array<Int> {
    val res = mutableListOf<Int>()
    for (i in getHomePoses(color)) res.add(i)
    var pos = getInitPos(color)
    while (true) {
        res.add(pos)
        pos = makeNextGraph(color)[pos]
        if(pos == -1) break
    }
    return res.toTypedArray()
}
/**
 * Example: with order [2,0,1,3], player 0 has color 1, so its pieces start at 76..79.
 */
fun genPiecePos(order: List<Int>, numPlayer: Int): MutableList<MutableList<Int>> {
    val res = ArrayList<MutableList<Int>>(numPlayer)
    for (i in 0 until numPlayer) {
        val MI = MutableList(4) { -1 }
        res.add(MI)
    }
    for (i in 0 until numPlayer) {
        var cur = 72 + getColorGlobal(i, order) * 4
        for (j in 0 .. 3) {
            res[i][j] = cur
            cur += 1
        }
    }
    return res
}

// Shuffles colors until two players (or the first team's members) sit opposite each other
fun getAGoodOrder(user_ids: Array<String>, teams: List<List<String>>): List<Int> {
    val order = mutableListOf(0, 1, 2, 3)
    order.shuffle()
    while(true){
        var ok = true
        // With exactly two users, the two users must be opposite each other. Otherwise, when there
        // is more than one team, the two members of the first team must be opposite.
        if (user_ids.size == 2) {
            val idxOne = user_ids.indexOf(user_ids[0])
            val colorOne = getColorGlobal(idxOne, order)
            val idxTwo = user_ids.indexOf(user_ids[1])
            val colorTwo = getColorGlobal(idxTwo, order)
            if (abs(colorOne - colorTwo) != 2) ok = false
        } else {
            if (teams.size > 1) {
                val idxOne = user_ids.indexOf(teams[0][0])
                val colorOne = getColorGlobal(idxOne, order)
                val idxTwo = user_ids.indexOf(teams[0][1])
                val colorTwo = getColorGlobal(idxTwo, order)
                if (abs(colorOne - colorTwo) != 2) ok = false
            }
        }
        if(ok) break
        order.shuffle()
    }
    return order
}
/**
 * Inverts the next table. When several cells lead to one cell, the highest index wins, so a start
 * cell maps back to its color's last home slot rather than the track cell before it.
 */
fun makePrevGraph(color: Int): Array<Int> {
    val nextGraph = makeNextGraph(color)
    val res = Array(nextGraph.size) { -1 }
    for (i in nextGraph.indices) {
        if (nextGraph[i] != -1) {
            res[nextGraph[i]] = i
        }
    }
    return res
}

/**
 * Only two-player private parties are checked; they need opposite colors.
 */
fun isColorCombinationFair(colors: Array<Int>, numPlayer: Int, partyType: OnlineGameType): Boolean {
    if ((partyType == OnlineGameType.PrivatePartyNormal || partyType == OnlineGameType.PrivatePartyTeamUp) &&
        numPlayer == 2
    ) {
        return abs(colors[0] - colors[1]) == 2
    }
    return true
}

// All permutations of the four colors
fun getAllColorCombinations(): Array<Array<Int>> {
    val res = mutableListOf<Array<Int>>()
    val used = BooleanArray(4)
    fun comb(curList: MutableList<Int>) {
        if(curList.size == used.size) res.add(curList.toTypedArray())
        for (i in 0 .. 3) {
            if(!used[i]) {
                used[i] = true
                val newList = curList.toMutableList()
                newList.add(i)
                comb(newList)
                used[i] = false
            }
        }
    }
    comb(mutableListOf())
    return res.toTypedArray()
}
fun getRandomEventID(): String {
    // Uniform in 0..999,999,999, as a decimal string.
    return Random().nextInt(1000000000).toString()
}
fun getChannelMembers(channel_id: String): List<String> {
    val members = channel_id.split(".")
    val res = mutableListOf<String>()
    for (x in members) res.add(x)
    return res
}
/**
 * Ordering the two ids makes the id the same whichever user calls. A user paired with themself
 * gets their bare id.
 */
fun getChannelIdFromUserIds(user_id1:String, user_id2:String): String {
    if (user_id1 == user_id2) {
        return user_id1
    }
    return if (user_id1 < user_id2) {
        user_id1 + "." + user_id2
    } else {
        user_id2 + "." + user_id1
    }
}
/**
 * Returns the first member that is not the session user. A channel with only the user's own id
 * returns that id.
 */
fun getOtherChannelMember(channel_id: String): String {
    val members = getChannelMembers(channel_id)
    for(user in members) {
        if(user != UserUtils.session.user_id) return user
    }
    if(getChannelIdFromUserIds(UserUtils.session.user_id, UserUtils.session.user_id) == channel_id) {
        print("channel with myself")
        return UserUtils.session.user_id
    }
    myAssert(false)
    return ""
}
fun doesDiceValueStartPieceMove(diceValue: Int):Boolean {
    return diceValue == 1 || diceValue == 6
}

/**
 * Matches the stretch ends in makeNextGraph, for example 89 for color 1.
 */
fun getFinalPos(color: Int): Int {
    return 88 + color
}
