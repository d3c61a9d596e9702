/*
 * Numbers the two game modes: online is 0 and offline is 1.
 */
package com.mivania.ludokotlin.model.MyUtils

enum class GameType(val rawValue: Int){
    Online(0),
    Offline(1)
}
