/*
 * Flips activity.showing and animates the info table's alpha to 1 or 0 over 500 ms. The matching
 * show or hide listener then sets the final visibility. Because it is a () -> Unit, it can be
 * passed as a plain function.
 */
package com.mivania.ludokotlin.activities

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.mivania.ludokotlin.R

internal class InfoTableToggle(val activity: GameActivity) : () -> Unit {

    override fun invoke() {
        toggle()
    }
    fun toggle() {
        activity.showing = !activity.showing
        val infoTable = activity.findViewById<ConstraintLayout>(R.id.infoTable)
        // The table is made visible first so the fade-in can be seen; when hiding, the hide
        // listener sets INVISIBLE again at the end.
        infoTable.setVisibility(View.VISIBLE)

        if (activity.showing) {
            activity.findViewById<ConstraintLayout>(R.id.infoTable).animate().alpha(1f).setDuration(500).setListener(
                InfoTableShowListener(this)
            )
        } else {
            activity.findViewById<ConstraintLayout>(R.id.infoTable).animate().alpha(0f).setDuration(500).setListener(
                InfoTableHideListener(this)
            )
        }
    }

}
