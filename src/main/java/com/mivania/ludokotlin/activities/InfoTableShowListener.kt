/*
 * InfoTableToggle attaches this when it shows the table. Once the fade to alpha 1 finishes, it
 * sets the info table VISIBLE, leaving it shown and opaque.
 */
package com.mivania.ludokotlin.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.mivania.ludokotlin.R

internal class InfoTableShowListener(private val toggle: InfoTableToggle) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        val infoTable = toggle.activity.findViewById<ConstraintLayout>(R.id.infoTable)
        infoTable.visibility = View.VISIBLE
    }

}
