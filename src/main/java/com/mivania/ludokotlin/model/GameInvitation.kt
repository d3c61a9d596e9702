/*
 * Invitation to join a game, naming the sender and the game id.
 */
package com.mivania.ludokotlin.model

data class GameInvitation(val from: String, val game_id: String)
