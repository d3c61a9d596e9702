package com.mivania.ludoandroid.view.viewinterfaces

import android.widget.TextView
import com.mivania.ludokotlin.model.MyUtils.UserUtils

/** The coin and gem labels. coins and gems are the values to show at first; -1 shows none. */
class CoinGroup(coins: Int, gems: Int, private val coinLabel: TextView, private val gemsLabel: TextView) {

    init {
        if (coins != -1) coinLabel.text = coins.toString()
        if (gems != -1) gemsLabel.text = gems.toString()
    }

    /** Shows the session's coins and gems. */
    fun setCoinAnimated() {
        val session = UserUtils.session
        coinLabel.text = session.coins.toString()
        gemsLabel.text = session.gems.toString()
    }
}
