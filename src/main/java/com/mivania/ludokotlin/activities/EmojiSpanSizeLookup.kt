/*
 * Sets grid span sizes: positions below 32 span 4, all later positions span 2.
 */
package com.mivania.ludokotlin.activities

import androidx.recyclerview.widget.GridLayoutManager

class EmojiSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        return if (position < 32) 4 else 2
    }
}
