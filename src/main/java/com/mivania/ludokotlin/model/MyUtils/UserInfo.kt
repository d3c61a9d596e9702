/*
 * Holds another user's profile and presence, read from a string-keyed event map, and turns its
 * status codes into localized text through the application's string resources. The getters read
 * only online_status and game_status and resolve text via MyApplication.appContext.
 */
package com.mivania.ludokotlin.model.MyUtils

import com.mivania.ludokotlin.R

class UserInfo {

    val user_id: String
    val username: String
    val nickname: String
    val url: String
    val online_status: String
    val game_status: String
    val foreground: String
    val game_won: Int
    val game_lost: Int
    val xp: Int
    val country: String
    /**
     * Accepts any Number subtype, such as Int or Long.
     */
    val time: Number
    val coins: Int
    val gems: Int
    val isdisabled: Boolean

    /**
     * Every key uses a hard cast, so a missing or mistyped entry throws, including coins, gems and
     * isdisabled, which Session defaults instead.
     */
    constructor(event: HashMap<String, Any>) {
        this.user_id = event["user_id"] as String
        this.username = event["username"] as String
        this.nickname = event["nickname"] as String
        this.url = event["url"] as String
        this.online_status = event["online_status"] as String
        this.game_status = event["game_status"] as String
        this.foreground = event["foreground"] as String
        this.game_won = event["game_won"] as Int
        this.game_lost = event["game_lost"] as Int
        this.xp = event["xp"] as Int
        this.country = event["country"] as String
        this.time = event["time"] as Number
        this.coins = event["coins"] as Int
        this.gems = event["gems"] as Int
        this.isdisabled = event["isdisabled"] as Boolean
    }

    fun getLocalizedOnlineStatus() :String {
        val context = MyApplication.appContext

        // Only the exact string "1" counts as online, and every other value shows offline.
        return if (online_status == "1") {
            context.resources.getString(R.string.online)
        } else {
            context.resources.getString(R.string.offline)
        }
    }

    fun getLocalizedGameStatus() :String {
        val context = MyApplication.appContext

        // This untranslated text is returned when game_status matches none of the four gameStatus
        // raw values.
        var gameStatusStr = "don't know"
        when (game_status) {
            gameStatus.InGame.rawValue -> {
                gameStatusStr = context.resources.getString(R.string.in_a_game)
            }
            gameStatus.InParty.rawValue -> {
                gameStatusStr = context.resources.getString(R.string.in_a_party)
            }
            gameStatus.Searching.rawValue -> {
                gameStatusStr = context.resources.getString(R.string.searching_for_a_game)
            }
            gameStatus.Free.rawValue -> {
                gameStatusStr = context.resources.getString(R.string.free)
            }
            else -> {

            }
        }

        return gameStatusStr
    }

    /**
     * Produces the online text followed by the game text in parentheses.
     */
    fun getLocalizedStatusAndGame() :String {
        return getLocalizedOnlineStatus() + " (" + getLocalizedGameStatus() + ")"
    }
}
