/*
 * Holds one move's type, player index and value, and flattens them into a string-keyed map.
 */
package com.mivania.ludokotlin.model

import com.mivania.ludokotlin.model.MyUtils.MoveType

data class Move(val moveType: MoveType, val playerIndex: Int, val value: Int) {
    fun MoveDict(): HashMap<String, Any> {
        return hashMapOf("moveType" to moveType.rawValue,
                "value" to value,
                "playerIndex" to playerIndex)
    }
}
