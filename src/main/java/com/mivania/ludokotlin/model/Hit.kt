/*
 * Data holder pairing a player and piece index with a current and next position.
 */
package com.mivania.ludokotlin.model

data class Hit(val playerIndex: Int, val pieceIndex: Int, val currentPos: Int, val nextPos: Int)
