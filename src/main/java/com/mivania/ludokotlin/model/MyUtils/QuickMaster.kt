/*
 * fromRaw matches case-sensitively, so only "quick" or "master" succeed; "Quick" returns null.
 */
package com.mivania.ludokotlin.model.MyUtils

enum class QuickMaster(val rawValue: String) {
    quick("quick"),
    master("master");

    companion object {
        fun fromRaw(rawValue: String) = QuickMaster.values().firstOrNull {it.rawValue == rawValue}
    }
}
