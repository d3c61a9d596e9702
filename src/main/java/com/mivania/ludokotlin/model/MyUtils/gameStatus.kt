/*
 * Links each player status to its text form and back.
 */
package com.mivania.ludokotlin.model.MyUtils

enum class gameStatus(val rawValue: String) {
    Free("free"), InGame("in a game"), InParty("in a party"), Searching("searching for a game");

    companion object {
        /**
         * Exact, case-sensitive match on the text; "Free" or any other string returns null.
         */
        fun fromRaw(rawValue: String): gameStatus? {
            return when (rawValue) {
                "free" -> Free
                "in a game" -> InGame
                "in a party" -> InParty
                "searching for a game" -> Searching
                else -> null
            }
        }
    }

}
