/*
 * Ties each shop currency kind to a stored integer code.
 */
package com.mivania.ludokotlin.model.MyUtils

enum class ShopItemType(val rawValue: Int) {
    Coins(0),
    Gems(1);

    companion object {
        /**
         * Linear search: 1 gives Gems, and any unmatched code gives null.
         */
        fun fromRaw(rawValue: Int) : ShopItemType? {
            for (type in values()) {
                if (type.rawValue == rawValue) return type
            }
            return null
        }
    }
}
