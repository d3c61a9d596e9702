/*
 * Builds a read-only snapshot of a user's session from a string-keyed event map, copying each
 * entry into a typed field.
 */
package com.mivania.ludokotlin.model.MyUtils

class Session {

    val session_id: String
    val user_id: String
    val username: String
    val nickname: String
    val url: String
    val password: String
    val game_won: Int
    val game_lost: Int
    val xp: Int
    val country: String
    val coins: Int
    val gems: Int
    val isdisabled: Boolean

    /**
     * The first ten keys use hard casts, so a missing key or a value of another type makes
     * construction throw.
     */
    constructor(event: HashMap<String, Any>) {
        this.session_id = event["session_id"] as String
        this.user_id = event["user_id"] as String
        this.username = event["username"] as String
        this.nickname = event["nickname"] as String
        this.url = event["url"] as String
        this.password = event["password"] as String
        this.game_won = event["game_won"] as Int
        this.game_lost = event["game_lost"] as Int
        this.xp = event["xp"] as Int
        this.country = event["country"] as String
        // A safe cast with a default means an absent or wrongly typed value, such as a Long,
        // becomes 0 or false.
        this.coins = event["coins"] as? Int ?: 0
        this.gems = event["gems"] as? Int ?: 0
        this.isdisabled = event["isdisabled"] as? Boolean ?: false
    }
}
