/*
 * fromRaw maps 0 or 1 back to a type and returns null otherwise.
 */
package com.mivania.ludokotlin.model.MyUtils

enum class OfflineGameType(val rawValue: Int) {

    Bot(0),
    Local(1);

    companion object {
        fun fromRaw(rawValue: Int) = values().firstOrNull {it.rawValue == rawValue}
    }
}
