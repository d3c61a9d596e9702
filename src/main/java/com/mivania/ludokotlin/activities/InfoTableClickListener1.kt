/*
 * Click listener that flips the info table between shown and hidden through the shared
 * InfoTableToggle.
 */
package com.mivania.ludokotlin.activities

import android.view.View

internal class InfoTableClickListener1(private val showHideTable: InfoTableToggle) : View.OnClickListener {
    override fun onClick(v: View?) {
        showHideTable.toggle()
    }
}
