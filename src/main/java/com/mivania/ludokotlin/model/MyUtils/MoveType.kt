/*
 * Names the two move kinds; fromRaw returns null for an unknown string.
 */
package com.mivania.ludokotlin.model.MyUtils

enum class MoveType(val rawValue: String){
    Throw("Throw"),
    PieceMove("PieceMove");

    companion object {

        fun fromRaw(rawValue: String) =
            values().find { it.rawValue == rawValue }
    }
}
