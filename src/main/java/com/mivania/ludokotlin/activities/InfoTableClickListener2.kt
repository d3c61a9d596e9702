/*
 * A second click listener with the same job, so another view can also flip the info table through
 * the same InfoTableToggle.
 */
package com.mivania.ludokotlin.activities

import android.view.View

internal class InfoTableClickListener2(private val showHideTable: InfoTableToggle) : View.OnClickListener {
    override fun onClick(v: View?) {
        showHideTable.toggle()
    }
}
