/*
 * Uses integer codes 0 to 4; fromRaw maps a code back to its type and returns null for any other
 * code.
 */
package com.mivania.ludokotlin.model.MyUtils

enum class OnlineGameType(val rawValue: Int) {
    FourPlayer(0),
    OneVSOne(1),
    TeamUp(2),
    PrivatePartyNormal(3),
    PrivatePartyTeamUp(4);

    companion object {
        fun fromRaw(rawValue: Int) = OnlineGameType.values().firstOrNull {it.rawValue == rawValue}
    }
}
