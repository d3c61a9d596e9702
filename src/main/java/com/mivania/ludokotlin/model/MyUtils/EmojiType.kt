/*
 * Lists the emoji kinds; fromRaw returns null for any unmatched string.
 */
package com.mivania.ludokotlin.model.MyUtils

enum class EmojiType(val rawValue: String){
    Fixed("Fixed"),
    Text("Text");

    companion object {
        fun fromRaw(rawValue: String) =
            values().find { it.rawValue == rawValue }
    }
}
