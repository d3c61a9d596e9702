/*
 * Shows a user's profile and lets the viewer act on it: either the logged-in session user, or
 * another user looked up in HAActivityTracker's shared userInfos. The viewer can send or accept a
 * friend request, delete a friend, mute or block the user, edit their own profile, or log in with
 * another account. onCreate reads the target id from the launching intent, wires click listeners,
 * registers a local broadcast receiver and then calls setUI. setUI rebuilds every label and
 * visibility from the session and the tracker's shared friend, mute and block lists. Each received
 * broadcast re-runs setUI, and the receiver registered in onCreate is removed in onDestroy.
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

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.EventNames
import com.mivania.ludokotlin.model.MyUtils.MyApplication
import com.mivania.ludokotlin.model.MyUtils.NotifNames
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.model.MyUtils.flag

import kotlinx.android.synthetic.main.activity_profile.*

class ProfileActivity : AppCompatActivity(), View.OnClickListener {

    // Id of the profile on screen; it is compared with the session user's id throughout to choose
    // between the own-profile and other-user layouts.
    lateinit var user_id: String

    // Forwards every matching local broadcast to messageReceived while the activity is between
    // onCreate and onDestroy.
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            messageReceived(context, intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // The "user_id" extra of the launching intent selects which profile is shown.
        user_id = intent.getStringExtra("user_id")
        // Listeners and fixed labels are set before setUI fills in the data.
        initViews()

        // Register to receive messages.
        val intentFilter = IntentFilter()
        // Each of these nine events is registered by its rawValue string as an intent action.
        for (item in arrayOf(EventNames.Login,EventNames.UpdateProfile, EventNames.FriendRequest, EventNames.NewFriend,
            EventNames.MuteUser, EventNames.BlockUser, EventNames.UserInfoChanges, EventNames.UpdateOtherThings, EventNames.UpdateMe))
            intentFilter.addAction(item.rawValue)
        // FriendsUpdated carries no event payload, so messageReceived skips parsing for this
        // action.
        intentFilter.addAction(NotifNames.FriendsUpdated.rawValue)

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mMessageReceiver, intentFilter)


        setUI()
    }

    override fun onResume() {
        super.onResume()
    }


    private fun setUI(){
        // The delete button is shown only when the viewed user is already in the local friend
        // list.
        delete_friend_button.visibility = if  (HAActivityTracker.sharedInstance.friendList.contains(user_id))View.VISIBLE else View.GONE
        //set UI value of nickname, country, level, xp, username, gameWon, gameLost, status, coins, gems
        var nickname : String
        var username : String
        var country : String
        var url : String
        var game_won : Int
        var game_lost : Int
        var level : Int
        var mAdditionalxp : Int
        var mStatus: String?
        var coins :Int
        var gems :Int

        // Own profile reads from the session; any other user must already be cached in the
        // tracker's userInfos.
        if (user_id == UserUtils.session.user_id){
            nickname = UserUtils.session.nickname
            username = UserUtils.session.username
            country = UserUtils.session.country
            url = UserUtils.session.url
            game_won = UserUtils.session.game_won
            game_lost = UserUtils.session.game_lost
            // Each level spans 100 xp, so xp 250 gives level 250/100+1 = 3 with 250%100 = 50 extra
            // xp.
            level= UserUtils.session.xp/100 + 1
            mAdditionalxp= UserUtils.session.xp%100
            coins = UserUtils.session.coins
            gems = UserUtils.session.gems
            // The session user may be missing from userInfos, so the status falls back to an empty
            // string.
            mStatus = HAActivityTracker.sharedInstance.userInfos[user_id]?.getLocalizedStatusAndGame() ?:""
        }else{
            // The !! throws NullPointerException if the tracker has no info for this id.
            val info = HAActivityTracker.sharedInstance.userInfos[user_id]!!
            nickname =  info.nickname
            username =  info.username
            country =  info.country
            url =  info.url
            game_won = info.game_won
            game_lost = info.game_lost
            level = info.xp/100 + 1
            mAdditionalxp = info.xp%100
            mStatus = info.getLocalizedStatusAndGame()
            coins = info.coins
            gems = info.gems
        }

        // On the own profile, the edit entry (tv_accept_friend) and the account switch are shown.
        // The add button becomes INVISIBLE, so it keeps its layout space.
        if (user_id == UserUtils.session.user_id){
            tv_accept_friend.visibility = View.VISIBLE
            tv_loginWithAnotherAccnt.visibility = View.VISIBLE
            add_friend_button.visibility = View.INVISIBLE
        }else{
            tv_accept_friend.visibility = View.GONE
            tv_loginWithAnotherAccnt.visibility = View.INVISIBLE
            add_friend_button.visibility = View.VISIBLE
        }
        // The image arrives through a callback; a null bitmap leaves the current image unchanged.
        HAActivityTracker.sharedInstance.getImage(url) {
            if (it != null) iv_profile.setImageBitmap(it)
        }
        // Checks run in priority order: already friends, then request received, then request sent,
        // then none. Only the "accept" and "add" states leave the button enabled.
        if (HAActivityTracker.sharedInstance.friendList.contains(user_id)) {
            add_friend_button.text = resources.getString(R.string.Friend)
            add_friend_button.isEnabled = false
        }else if (HAActivityTracker.sharedInstance.friendTheyRequest.contains(user_id)) {
            add_friend_button.text = resources.getString(R.string.accept_friend)
            add_friend_button.isEnabled =  true
        }else if (HAActivityTracker.sharedInstance.friendIRequest.contains(user_id)) {
            add_friend_button.text = resources.getString(R.string.friend_request_sent)
            add_friend_button.isEnabled =  false
        }else{
            add_friend_button.text = resources.getString(R.string.add_friend)
            add_friend_button.isEnabled =  true
        }
        //get country value localized
        val translationForCountry = UserUtils.getTranslationForCountry(country)
        // The flag string is prefixed to the localized country name.
        this.country.text = flag(country) + " " + translationForCountry

        nicknameTop.text = nickname
        usernameValue.text = username
        online_status_textView.text = mStatus
        tv_gamewonValue.text = game_won.toString()
        tv_gamelostValue.text = game_lost.toString()
        tv_levelValue.text = level.toString()
        // The rank field shows the same computed level.
        tv_rank.text = level.toString()
        tv_additionalxpValue.text = mAdditionalxp.toString()
        tv_coinsValue.text = coins.toString()
        tv_gemsValue.text = gems.toString()
        // Gems are shown only on the viewer's own profile.
        if (user_id != UserUtils.session.user_id){
            ll_gems.visibility = View.GONE
        } else {
            ll_gems.visibility = View.VISIBLE
        }


        // Mute and block labels reflect the current state of the tracker's lists.
        if  (HAActivityTracker.sharedInstance.mutedUsers.contains(user_id)){
            mute_button.text = resources.getString(R.string.remove_mute)
        }else{
            mute_button.text = resources.getString(R.string.mute)
        }

        if  (HAActivityTracker.sharedInstance.blockedUsers.contains(user_id)){
            block_button.text = resources.getString(R.string.remove_block)
        }else{
            block_button.text = resources.getString(R.string.block)
        }

        // A user cannot mute or block themselves.
        if (user_id == UserUtils.session.user_id){
            mute_button.visibility = View.GONE
            block_button.visibility = View.GONE
        }

    }

    // For event broadcasts, the "event" extra must be a HashMap whose "eventName" maps to a known
    // EventNames value; otherwise the cast or the !! throws. Every broadcast ends in a full setUI
    // refresh.
    fun messageReceived(context: Context, intent: Intent) {
        if (intent.getAction() != NotifNames.FriendsUpdated.rawValue) {
            @SuppressWarnings("unchecked") val event =  (intent.getSerializableExtra("event") as HashMap<String, Any>)
            val event_name : EventNames = EventNames.fromRaw(event.getValue("eventName") as String)!!

            // After a re-login, the screen switches to the new session user's own profile.
            if (event_name == EventNames.Login){ //relogin, get new user object (new value for profile screen)
                user_id = UserUtils.session.user_id
            }
        }
        setUI()
    }

    override fun onClick(v: View?) {
        // ha and HAActivityTracker.sharedInstance refer to the same tracker; both forms appear
        // below.
        val ha = HAActivityTracker.sharedInstance
        when {
            v?.id == R.id.add_friend_button ->{
                // The button is enabled only in the "add" and "accept" states, so a click here
                // either sends a new request or accepts a pending one.
                if (!HAActivityTracker.sharedInstance.friendTheyRequest.contains(user_id)) {
                    Log.d("FriendsAdapter", "send friend request")

                    val request = hashMapOf<String, Any>(
                            "session_id" to UserUtils.session.session_id,
                            "to" to user_id
                    )
                    // Recording the request locally first lets the setUI call below show "request
                    // sent" straight away.
                    HAActivityTracker.sharedInstance.friendIRequest.add(user_id)
                    ha.sendEventWithSocket(EventNames.FriendRequest, request)

                    setUI()
                }else{ //accept
                    Log.d(localClassName, "accepting friend")

                    val request = hashMapOf<String, Any>(
                            "session_id" to UserUtils.session.session_id,
                            "to" to user_id,
                            "value" to true
                    )
                    // The contains check keeps friendList free of duplicates if the id was already
                    // present.
                    HAActivityTracker.sharedInstance.friendTheyRequest.remove(user_id)
                    if (!HAActivityTracker.sharedInstance.friendList.contains(user_id))
                        HAActivityTracker.sharedInstance.friendList.add(user_id)
                    // value true in the request marks the FriendRequestResponse as an acceptance.
                    ha.sendEventWithSocket(EventNames.FriendRequestResponse, request)

                    setUI()
                }

                // Both friend branches announce the change app-wide; this activity's own receiver
                // also gets it and refreshes.
                val intent =  Intent(NotifNames.FriendsUpdated.rawValue)
                LocalBroadcastManager.getInstance(MyApplication.appContext).sendBroadcast(intent)


            }
            v?.id == R.id.iv_back ->   finish()
            v?.id == R.id.tv_loginWithAnotherAccnt -> startActivity(Intent(this, LoginActivity::class.java))
            v?.id == R.id.delete_friend_button ->{
                // The friend is removed locally before DeleteFriend is sent. The broadcast below
                // then re-runs setUI, which hides the delete button.
                ha.friendList.remove(user_id)
                val request = hashMapOf<String, Any>(
                        "session_id" to UserUtils.session.session_id,
                        "to" to user_id
                )
                HAActivityTracker.sharedInstance.sendEventWithSocket(EventNames.DeleteFriend, request)
                val intent =  Intent(NotifNames.FriendsUpdated.rawValue)
                LocalBroadcastManager.getInstance(MyApplication.appContext).sendBroadcast(intent)
            }
            v?.id == R.id.tv_accept_friend ->startActivity(Intent(this, EditProfileActivity::class.java))
            // Passes true to mute when the user is not currently muted, false to unmute.
            v?.id == R.id.mute_button -> HAActivityTracker.sharedInstance.sendMuteUsers(user_id, !HAActivityTracker.sharedInstance.mutedUsers.contains(user_id))
            v?.id == R.id.block_button -> {
                // Blocking needs confirmation; the dialog is built on the tracker's topmost
                // activity.
                if (!HAActivityTracker.sharedInstance.blockedUsers.contains(user_id)) {
                    val title = resources.getString(R.string.block)
                    val message = resources.getString(R.string.sure_block)
                    val builder = AlertDialog.Builder(HAActivityTracker.sharedInstance.topMostActivity)
                    builder.setTitle(title)
                            .setMessage(message)
                            .setNegativeButton(R.string.block2) {_, _ ->
                                ha.friendList.remove(user_id)
                                HAActivityTracker.sharedInstance.sendBlockUsers(user_id, !HAActivityTracker.sharedInstance.blockedUsers.contains(user_id))
                            }
                            .setPositiveButton(R.string.Cancel) { _, _ ->
                                 }
                    .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
        }else{ //no confirmation necessary to remove the block
            // At this point the user is already blocked, so the flag evaluates to false and the
            // block is lifted.
            HAActivityTracker.sharedInstance.sendBlockUsers(user_id, !HAActivityTracker.sharedInstance.blockedUsers.contains(user_id))
        }
       }
        }
    }


    fun initViews(){
        tv_title.text = getString(R.string.Profile)
        // tv_accept_friend serves as the Edit entry and opens EditProfileActivity when clicked.
        tv_accept_friend.text = getString(R.string.Edit)

        // This activity handles clicks for all seven views through onClick's id dispatch.
        add_friend_button.setOnClickListener(this)
        iv_back.setOnClickListener(this)
        tv_loginWithAnotherAccnt.setOnClickListener(this)
        delete_friend_button.setOnClickListener(this)
        tv_accept_friend.setOnClickListener(this)
        mute_button.setOnClickListener(this)
        block_button.setOnClickListener(this)
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate so the destroyed activity stops receiving
        // broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        super.onDestroy()
    }
}
