/*
 * Links each constant to a fixed string; Success and GameId use lowercase snake-case text.
 */
package com.mivania.ludokotlin.model.MyUtils

enum class OtherConstants(val rawValue: String) {

    Success("success"),
    GameId("game_id"),
    GameInvitations("GameInvitations")
}
