/*
 * Settings screen with a sound toggle, a ping measurement, a store-review link, a contact email
 * and a hidden stats entry. A ping works in two steps. Clicking rl_ping records the current time
 * under a random id and sends that id through HAActivityTracker. When a PingPacket broadcast
 * returns the same id as "eventID", messageReceived shows the elapsed milliseconds. pingRequest is
 * the state these two steps share. Sound state is read and written through haveSound and setSound,
 * and setSoundView redraws the two images after every change.
 */
package com.mivania.ludokotlin.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.EventNames
import com.mivania.ludokotlin.model.MyUtils.haveSound
import com.mivania.ludokotlin.model.MyUtils.setSound

import java.util.Date
import java.util.HashMap

class SettingActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Maps each ping id to its send time. Entries are never removed, so a repeated reply for one
     * id is measured from the original send time.
     */
    var pingRequest = HashMap<String, Date>()
    val TAG = "SettingActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LocalBroadcastManager.getInstance(this).registerReceiver(
            mMessageReceiver,
            IntentFilter(EventNames.PingPacket.rawValue)
        )

        setContentView(R.layout.activity_setting)
        initViews()
        setSoundView()
    }

    /**
     * Receives only PingPacket broadcasts, per the filter registered in onCreate.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            messageReceived(context, intent)
        }
    }

    /**
     * The ConnectionStatus branch and all other events do nothing.
     */
    fun messageReceived(context: Context, intent: Intent) {
        val dict: HashMap<String, Any?> = intent.getSerializableExtra("event") as HashMap<String, Any?>
        val eventString : String= dict.getValue("eventName") as String

        val event = EventNames.fromRaw(eventString)
        when (event) {
            EventNames.ConnectionStatus -> {
            }
            EventNames.PingPacket -> {
                val messageID = dict["eventID"] as String
                // A reply whose id was not sent from this screen is logged and ignored.
                if (pingRequest[messageID] == null) {
                    Log.d(localClassName, "time is null!"); return
                }
                // Sent at 1000 ms and answered at 1085 ms gives 85, shown as milliseconds.
                val time = (Date().time - pingRequest[messageID]!!.time)
                Log.d(TAG, "ping value is ${time}"); findViewById<TextView>(R.id.tv_ping_value).text = time.toString()
            }
            else -> {
            }
        }
    }

    /**
     * The toggle button and the volume icon are both switched, keeping them consistent with
     * haveSound.
     */
    fun setSoundView() {
        if (haveSound()) {
            findViewById<ImageView>(R.id.iv_sound).setImageResource(R.drawable.on_btn)
            findViewById<ImageView>(R.id.iv_soundlogo).setImageResource(R.drawable.ic_volume_up)
        } else {
            findViewById<ImageView>(R.id.iv_sound).setImageResource(R.drawable.off_btn)
            findViewById<ImageView>(R.id.iv_soundlogo)
                .setImageResource(R.drawable.ic_volume_off)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.rl_review -> {
                Log.d(localClassName, applicationContext.packageName)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${applicationContext.packageName}"))
                // Limits the view intent to the store app's package, so the link opens the app's
                // own listing there.
                intent.setPackage("com.android.vending")
                startActivity(intent)
            }
            R.id.iv_back -> {
                finish()
            }
            R.id.iv_sound -> {
                setSound(!haveSound())
                setSoundView()
            }
            R.id.rl_ping -> {
                // The id is the string form of a random double, and the reply must echo it back.
                val messageID = Math.random().toString()
                pingRequest[messageID] = Date() //Date() is current time!
                HAActivityTracker.sharedInstance.sendPing(messageID)
            }
            R.id.rl_stats -> {
                val intent = Intent(this, StatsActivity::class.java)
                startActivity(intent)
            }
            R.id.rl_email -> {
                composeEmail(arrayOf("contact@ludo.example"), "Ludo Clash Android,Contact US")
            }
        }
    }

    /**
     * The mailto URI takes only the first address, so the array must not be empty. The full array
     * and the subject go in as extras, and the chooser uses the email_us string as its title.
     */
    fun composeEmail(addresses: Array<String>, subject: String) {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.fromParts("mailto", addresses[0], null)
            putExtra(Intent.EXTRA_EMAIL, addresses)
            putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        startActivity(Intent.createChooser(intent, resources.getString(R.string.email_us)))
    }

    fun initViews() {
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.Setting)
        findViewById<ImageButton>(R.id.iv_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_sound).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_ping).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_stats).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_review).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_email).setOnClickListener(this)
        // The stats row gets a listener but is hidden, so it cannot be clicked.
        findViewById<RelativeLayout>(R.id.rl_stats).visibility = View.GONE
    }

    /**
     * Unregisters so that late ping replies do not reach a destroyed activity.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy()
    }
}
