/*
 * Lets the user choose between a bot game and a local game. The choice is sent as a local
 * broadcast named by NotifNames.OfflineGameTypeChoosen. The numPlayers, teamUp and quickMaster
 * settings received in the launching intent are forwarded unchanged along with the chosen type.
 */
package com.mivania.ludokotlin.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.MyUtils.MyApplication
import com.mivania.ludokotlin.model.MyUtils.NotifNames
import com.mivania.ludokotlin.model.MyUtils.OfflineGameType
import com.mivania.ludokotlin.model.MyUtils.QuickMaster

import java.io.Serializable

class LocalBotChooserActivity : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_bot_chooser)
        initViews()
    }

    fun OfflineGameTypeChoosen(type: Int) {
        val gameType = OfflineGameType.fromRaw(type)
        val num = intent.getIntExtra("numPlayers", -1)
        val quickmaster = intent.getSerializableExtra("quickMaster") as QuickMaster
        val teamup = intent.getBooleanExtra("teamUp", false)
        val intent = Intent(NotifNames.OfflineGameTypeChoosen.rawValue)
        intent.putExtra("numPlayers", num)
        intent.putExtra("teamUp", teamup)
        intent.putExtra("quickMaster", quickmaster as Serializable)
        intent.putExtra("type", gameType as Serializable?)
        LocalBroadcastManager.getInstance(MyApplication.appContext).sendBroadcast(intent)

    }

    /**
     * Views without a matching id, or a null view, fall through the when and do nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> {
                finish()
            }
            R.id.tv_bots -> {
                OfflineGameTypeChoosen(OfflineGameType.Bot.rawValue)
            }
            R.id.tv_local -> {
                OfflineGameTypeChoosen(OfflineGameType.Local.rawValue)
            }
        }
    }

    fun initViews(){
        findViewById<ImageButton>(R.id.iv_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_bots).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_local).setOnClickListener(this)
    }
}
