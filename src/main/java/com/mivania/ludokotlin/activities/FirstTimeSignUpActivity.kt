/*
 * Lets the user pick a nickname and a profile picture from a carousel, and sends a profile update
 * through the shared tracker when either differs from the stored session. A local broadcast
 * receiver is registered in onCreate and removed in onDestroy. The screen closes on any
 * UpdateProfile event or on a Login event reporting success. The go button stays enabled only
 * while the nickname is non-blank, and a text watcher re-checks this on every change. The carousel
 * selection indexes into urls, the stock picture list with the session's current picture inserted
 * in the middle.
 */
package com.mivania.ludokotlin.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.mivania.ludokotlin.hideKeyboard
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.EventNames
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.model.MyUtils.profilePicturesUrlList
import com.mivania.ludokotlin.view.adapter.ProfileEntitiyAdapter

import kotlinx.android.synthetic.main.activity_first_time_sign_up.*

class FirstTimeSignUpActivity : AppCompatActivity(), View.OnClickListener {
    val TAG = "FirstTimeSignUpActivity"
    // Read from the launching intent in initViews; when true, the on-screen back icon is hidden.
    var isFirstTimeLogin = false
    var profileEntitiyAdapter: ProfileEntitiyAdapter? = null
    private var goButtonTappedCount = 0

    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            messageReceived(context, intent)
        }
    }
    // A mutable copy of the stock list, so inserting the session picture in initViews leaves the
    // shared list unchanged.
    val urls = profilePicturesUrlList.toMutableList()
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(localClassName, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_time_sign_up)
        initViews()

        val filter = IntentFilter()
        // Only these two actions reach messageReceived, from onCreate until onDestroy.
        for (eventName in arrayOf(EventNames.UpdateProfile, EventNames.Login)) {
            filter.addAction(eventName.rawValue)
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter)
    }

    override fun onResume() {
        super.onResume()
        nickNameText.requestFocus()
        if (nickNameText.hasFocus()) {
            // Handler() binds to the UI thread's looper, so the keyboard request runs on that
            // thread one second later.
            Handler().postDelayed({
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(nickNameText, InputMethodManager.SHOW_IMPLICIT)
            }, 1000)
        } else {
            Log.d(localClassName, "it doesn't have focus")
        }
    }

    fun messageReceived(context: Context, intent: Intent) {
        // Each broadcast must carry an "event" map with a string "eventName", or the cast or
        // getValue throws.
        val eventDict = intent.getSerializableExtra("event") as HashMap<String, Any>
        val eventName = eventDict.getValue("eventName") as String
        val event = EventNames.fromRaw(eventName)
        if (event == EventNames.UpdateProfile) {
            finish()
        } else if (event == EventNames.Login) {
            // A failed login leaves the screen open so the user can try again; a missing "success"
            // key makes this cast throw.
            val success = eventDict["success"] as Boolean
            if (success) {
                finish()
            }
        }
    }

    override fun onClick(v: View?) {
        // A null view matches no branch and is ignored.
        when (v?.id) {
            R.id.iv_back -> {
                finish()
            }
            R.id.tv_login -> {
                goButtonTouched(v)
            }
            R.id.tv_loginWithAnotherAccnt -> {
                loginWithAnotherAccountTouched(v)
            }

        }
    }
    fun setUI() {
        val text = nickNameText.text.toString()
        // Blank means empty or whitespace only, so a nickname of "  " also disables the button.
        tv_login.isEnabled = !text.isBlank()
    }

    fun initViews() {
        tv_title.text = getString(R.string.sign_up)
        isFirstTimeLogin = intent.getBooleanExtra("isFirstTimeLogin", false)
        if (isFirstTimeLogin){
            iv_back.visibility = View.GONE
        }
        iv_back.setOnClickListener(this)
        tv_login.setOnClickListener(this)
        tv_loginWithAnotherAccnt.setOnClickListener(this)
        // The current profile picture is placed in the middle of the carousel and preselected
        val count = urls.size
        // With 9 stock pictures, index is 4, the session picture goes in at 4, and the list grows
        // to 10. With an empty list, index is 0.
        val index = count / 2
        urls.add(index, UserUtils.getSession().url)
        profileEntitiyAdapter = ProfileEntitiyAdapter(urls, this)

        coverflow.adapter = profileEntitiyAdapter
        coverflow.selection = index
        coverflow.setSpacing(0.4f)
        setUI()
        nickNameText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Runs before each edit and keeps the field focused and touch-focusable.
                nickNameText.requestFocus()
                nickNameText.isFocusableInTouchMode=true
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                setUI()
            }

        })
    }

    fun goButtonTouched(v: View) {
        // Counts every tap, including taps that return early because the nickname is empty.
        goButtonTappedCount += 1
        var nickname = nickNameText.text.toString()
        if (nickname.isEmpty()) {
            return
        }

        hideKeyboard(this)
        val username = UserUtils.getSession().username
        val password = UserUtils.getSession().password
        val urls = this.urls
        // The selection indexes the same list given to the adapter, so it yields the picked
        // picture's url.
        val selectedPicUrl = urls[coverflow.selection]
        val image: String? = null


        // Username and password come from the session just above, so in practice only a new
        // nickname or picture leads to a send. If nothing changed, no request goes out and no
        // UpdateProfile event arrives to close the screen.
        if (nickname != UserUtils.getSession().nickname || username != UserUtils.getSession().username || password != UserUtils.getSession().password || selectedPicUrl != UserUtils.getSession().url) {
            HAActivityTracker.getSharedInstance().sendUpdateProfile(nickname, username, password, selectedPicUrl, image, null)
        }

        Log.d(TAG, "goButtonTouched")
    }

    fun loginWithAnotherAccountTouched(v: View) {
        // This activity stays on the back stack and finishes later if a successful Login broadcast
        // reaches it.
        val intent = Intent(this@FirstTimeSignUpActivity, LoginActivity::class.java)
        startActivity(intent)
    }


    override fun onDestroy() {
        // Pairs with the registration in onCreate so the receiver no longer calls into a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        super.onDestroy()
    }
}
