/*
 * Collects a username and password and hands them to HAActivityTracker.sharedInstance.sendLogin.
 * The result arrives asynchronously as a local broadcast filtered on EventNames.Login.
 * mMessageReceiver is registered in onCreate and unregistered in onDestroy, so results are handled
 * for the activity's whole lifetime. A successful login closes the screen; a failure shows an
 * alert with a localized message where one is known.
 */
package com.mivania.ludokotlin.activities

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.hideKeyboard
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.EventNames
import com.mivania.ludokotlin.model.MyUtils.myAssert

class LoginActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Forwards every Login broadcast to messageReceived; the intent filter is the only check on
     * which broadcasts arrive here.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            messageReceived(context, intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Register to receive login results.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mMessageReceiver, IntentFilter(EventNames.Login.rawValue))
        setContentView(R.layout.activity_login)
        initViews()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> {
                finish()
            }
            R.id.ll_facebook -> {

            }
            R.id.tv_login -> {
                val view : View = findViewById(R.id.tv_login)
                loginButtonTouched(view)
            }
        }
    }

    fun initViews() {
        val title: TextView = findViewById(R.id.tv_title)
        title.text = getString(R.string.log_in)
        findViewById<ImageButton>(R.id.iv_back).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_facebook).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_login).setOnClickListener(this)

    }


    fun loginButtonTouched(view: View) {
        Log.d(localClassName, "LoginButton Touched")
        val username = findViewById<EditText>(R.id.edt_username).text.toString()
        val password = findViewById<EditText>(R.id.edt_psswd).text.toString()
        // Both fields must be non-empty. Otherwise only the alert is shown and nothing is sent.
        if (username.isNotEmpty() && password.isNotEmpty()) {
            this.hideKeyboard()
            HAActivityTracker.sharedInstance.sendLogin(username, password)
        } else {
            val builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            with(builder)
            {
                setTitle(R.string.Error)
                setMessage("Username and password can't be empty")
                setNeutralButton(R.string.OK) { dialogInterface, i ->

                }
                setIcon(android.R.drawable.ic_dialog_alert)
                show()
            }
        }
    }

    /**
     * Expects an "event" HashMap holding eventName, success and, on failure, error. getValue
     * throws if eventName is absent, and the Boolean cast throws if success is missing.
     */
    fun messageReceived(context: Context, intent: Intent) {
        val event = intent.getSerializableExtra("event") as HashMap<String, Any>
        val eventName = event.getValue("eventName") as String
        myAssert(EventNames.fromRaw(eventName) == EventNames.Login)
        if ((event["success"] as Boolean)) {
            Log.d(localClassName, "login ok")
            finish()
        } else {
            showError(event)
        }
    }

    fun showError(event: HashMap<String, Any>) {
        var errorResult = (event["error"] as String)
        val title = resources.getString(R.string.log_in_error)

        // Only these two exact server strings are replaced with localized text; any other error
        // text is shown verbatim.
        if (errorResult == "Incorrect password") {
            errorResult = resources.getString(R.string.incorrect_password)
        } else if (errorResult == "There is no such username") {
            errorResult = resources.getString(R.string.there_is_no_such_username)
        }
        val message = errorResult
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        with(builder)
        {
            setTitle(title)
            setMessage(message)
            setNeutralButton(R.string.OK) { dialogInterface, i ->

            }
            setIcon(android.R.drawable.ic_dialog_alert)
            show()
        }
    }

    /**
     * Unregistering before super.onDestroy means no late login result can reach this destroyed
     * activity.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        super.onDestroy()
    }

}
