/*
 * InfoTableToggle attaches this when it hides the table. Once the fade to alpha 0 finishes, it
 * sets the info table INVISIBLE, so the now-transparent table stays hidden.
 */
package com.mivania.ludokotlin.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.mivania.ludokotlin.R

internal class InfoTableHideListener(private val toggle: InfoTableToggle) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        val infoTable = toggle.activity.findViewById<ConstraintLayout>(R.id.infoTable)
        infoTable.visibility = View.INVISIBLE
    }

}
