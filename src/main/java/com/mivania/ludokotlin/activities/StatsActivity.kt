package com.mivania.ludokotlin.activities

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.MyUtils.UserUtils

/** The player's statistics from the stored session. */
class StatsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stats)
        findViewById<ImageButton>(R.id.iv_back).setOnClickListener { finish() }

        val session = UserUtils.session
        // Each level spans 100 xp and levels start at 1, as on the profile screen.
        findViewById<TextView>(R.id.tv_gamewonValue).text = session.game_won.toString()
        findViewById<TextView>(R.id.tv_gamelostValue).text = session.game_lost.toString()
        findViewById<TextView>(R.id.tv_levelValue).text = (session.xp / 100 + 1).toString()
        findViewById<TextView>(R.id.tv_xpValue).text = session.xp.toString()
        findViewById<TextView>(R.id.tv_coinsValue).text = session.coins.toString()
        findViewById<TextView>(R.id.tv_gemsValue).text = session.gems.toString()
    }
}
