/*
 * Lets the player pick classic or quick mode, toggle team play and choose two, three or four
 * players, then opens LocalBotChooserActivity. onCreate reads the saved mode from
 * UserUtils.defaults, initViews routes every tappable view to the one onClick dispatcher, and
 * setClassicOrQuick and setNumPlayers redraw ticks and enabled states from isClassicGame and
 * isTeamUp. A mode change is written to preferences at once, while the team-up choice lives only
 * in the activity field. The player count, team flag and mode travel to the next screen as intent
 * extras.
 */
package com.mivania.ludokotlin.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.tooltip.Tooltip
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.QuickMaster
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import java.io.Serializable

class ChooseNumberOfPlayersActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Starts as the inverse of the saved "savedQuick" flag; classic is sent on as
     * QuickMaster.master and quick as QuickMaster.quick.
     */
    private var isClassicGame: Boolean = true
    /**
     * While true, setNumPlayers disables the two- and three-player buttons, so only four players
     * can be chosen.
     */
    var isTeamUp: Boolean = false
    var tooltip: Tooltip? = null
    /**
     * When true, back closes the rl_playerType panel and restores the title instead of finishing;
     * onClick resets it to false.
     */
    var isback: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_choose_players)

        // A missing "savedQuick" key reads as false, so a first launch opens in classic mode.
        this.isClassicGame = !UserUtils.defaults.getBoolean("savedQuick", false)

        this.initViews()
        this.setClassicOrQuick()
        this.setNumPlayers()
    }

    /**
     * Both mode rows stay visible, but only the current mode shows its tick, and its row is
     * disabled so only the other row can be tapped; in classic mode rl_classic is disabled and
     * rl_quick enabled.
     */
    fun setClassicOrQuick() {
        var view = this.findViewById(R.id.rl_classic) as RelativeLayout
        view.visibility = View.VISIBLE
        view = this.findViewById(R.id.rl_quick) as RelativeLayout
        view.visibility = View.VISIBLE

        var iv = findViewById(R.id.iv_classictick) as ImageView
        iv.visibility = if (this.isClassicGame) View.VISIBLE else View.INVISIBLE
        iv = this.findViewById(R.id.iv_quicktick) as ImageView
        iv.visibility = if (this.isClassicGame) View.INVISIBLE else View.VISIBLE

        var rl = this.findViewById(R.id.rl_classic) as RelativeLayout
        rl.setEnabled(!this.isClassicGame)

        rl = this.findViewById(R.id.rl_quick) as RelativeLayout
        rl.setEnabled(this.isClassicGame)

    }

    /**
     * The four-player button is not touched here, so it stays enabled whatever isTeamUp is.
     */
    fun setNumPlayers() {
        var bt = findViewById(R.id.tv_twoplayers) as Button
        bt.setEnabled(!this.isTeamUp)
        bt = findViewById(R.id.tv_threeplayers) as Button
        bt.setEnabled(!this.isTeamUp)
    }

    /**
     * newValue is the wanted value of isClassicGame, not "quick"; for example, tapping rl_quick in
     * classic mode passes false, which differs from true, so the mode flips, "savedQuick" becomes
     * true and the ticks redraw. Tapping the current mode returns early, though its row is
     * disabled anyway.
     */
    fun quickOrClassicTouched(newValue: Boolean) {
        if (newValue == this.isClassicGame) {
            return
        }
        this.isClassicGame = !this.isClassicGame

        val editor = UserUtils.defaults.edit()
        editor.putBoolean("savedQuick", !this.isClassicGame)
        // commit writes synchronously, so the choice is already stored when the next screen
        // starts.
        editor.commit()


        this.setClassicOrQuick()
    }

    /**
     * The dialog is built on HAActivityTracker's topmost activity, not on this activity; OK only
     * closes it and cancelling only logs.
     */
    fun showGameInfoDialog(quick: Boolean) {
        val title = resources.getString(if (quick) R.string.quick_game_info_title else R.string.classic_game_info_title)
        val subtitle = resources.getString(if (quick) R.string.quick_game_info_subtitle else R.string.classic_game_info_subtitle)


        val builder = AlertDialog.Builder(HAActivityTracker.getSharedInstance().topMostActivity as Context, android.R.style.Theme_Material_Dialog_Alert)
        builder.setTitle(title)
            .setMessage(subtitle)
            .setNeutralButton(R.string.OK) { dialog, which -> }
            .setIcon(android.R.drawable.ic_dialog_alert)
        builder.setOnCancelListener { di -> Log.d(this@ChooseNumberOfPlayersActivity.localClassName, "dialog dismissed") }
        builder.show()

    }


    fun initViews() {
        var tv = findViewById(R.id.tv_title) as TextView
        tv.text = getString(R.string.number_of_players)


        var ib = findViewById(R.id.iv_back) as ImageButton
        ib.setOnClickListener(this)
        var iv = findViewById(R.id.teamUpSwitch) as ImageView
        iv.setOnClickListener(this)
        var rl = findViewById(R.id.rl_quick) as RelativeLayout
        rl.setOnClickListener(this)
        rl = findViewById(R.id.rl_classic) as RelativeLayout
        rl.setOnClickListener(this)
        var bt = findViewById(R.id.tv_twoplayers) as Button
        bt.setOnClickListener(this)
        bt = findViewById(R.id.tv_threeplayers) as Button
        bt.setOnClickListener(this)
        bt = findViewById(R.id.tv_fourplayers) as Button
        bt.setOnClickListener(this)
        tv = findViewById(R.id.tv_classic) as TextView
        tv.setOnClickListener(this)
        tv = findViewById(R.id.tv_quick) as TextView
        tv.setOnClickListener(this)
    }

    fun numPlayerChoosen(num: Int) {
        val intent = Intent(this, LocalBotChooserActivity::class.java)
        intent.putExtra("numPlayers", num)
        intent.putExtra("teamUp", this.isTeamUp)
        // The cast picks the Serializable overload of putExtra for the QuickMaster value.
        intent.putExtra("quickMaster", (if (this.isClassicGame) QuickMaster.master else QuickMaster.quick) as Serializable)
        this.startActivity(intent)
    }

    override fun onClick(view: View?) {
        when (view?.getId() ){
            R.id.iv_back -> {
                if (this.isback) {
                    this.isback = false
                    var rl = this.findViewById(R.id.rl_playerType) as RelativeLayout
                    rl.visibility = View.GONE

                    val tv = this.findViewById(R.id.tv_title) as TextView
                    tv.text = this.getString(R.string.number_of_players)
                } else {
                    finish()
                }

            }
            // Flips isTeamUp, swaps the switch image and reapplies the player-button enabled
            // states.
            R.id.teamUpSwitch -> {
                if (this.isTeamUp) {
                    this.isTeamUp = false
                    var iv = this.findViewById(R.id.teamUpSwitch) as ImageView
                    iv.setImageResource(R.drawable.off_btn)
                    this.setNumPlayers()
                } else {
                    this.isTeamUp = true
                    var iv = this.findViewById(R.id.teamUpSwitch) as ImageView
                    iv.setImageResource(R.drawable.on_btn)
                    setNumPlayers()
                }
            }
            R.id.rl_quick -> quickOrClassicTouched(false)
            R.id.rl_classic -> quickOrClassicTouched(true)
            R.id.tv_twoplayers -> numPlayerChoosen(2)
            R.id.tv_threeplayers -> numPlayerChoosen(3)
            R.id.tv_fourplayers -> numPlayerChoosen(4)
            // Tapping a mode's label opens its info dialog, while tapping its row changes the
            // mode.
            R.id.tv_classic -> showGameInfoDialog(false)
            R.id.tv_quick -> showGameInfoDialog(true)
        }
    }
}
