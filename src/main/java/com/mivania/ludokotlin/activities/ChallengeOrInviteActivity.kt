/*
 * Hosts a screen for finding players, with a friends list and a list of other users, each shown by
 * a ChallengeorInviteAdapter over user ids. onCreate registers a local broadcast receiver for
 * several tracker event names and the FriendsUpdated notification, then initViews builds both
 * lists and asks HAActivityTracker for some players. Typing in the search box filters the friends
 * list locally and also sends the text to the tracker. Incoming Search or GetSomePlayers events
 * replace the other-users ids in messageReceived. The receiver is removed in onDestroy.
 */
package com.mivania.ludokotlin.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.EventNames
import com.mivania.ludokotlin.model.MyUtils.NotifNames
import com.mivania.ludokotlin.model.MyUtils.UserInfo
import com.mivania.ludokotlin.view.adapter.ChallengeorInviteAdapter
import kotlinx.android.synthetic.main.activity_challege_invite.*

class ChallengeOrInviteActivity : AppCompatActivity() {
    // Starts with every id in the tracker's friendList and is narrowed by each search edit.
    lateinit var friendsSearchResultAdpater: ChallengeorInviteAdapter
    // Starts empty and is filled only from Search or GetSomePlayers event payloads.
    lateinit var otherUsersSearchResultAdpater: ChallengeorInviteAdapter
    lateinit var layoutManager: LinearLayoutManager
    lateinit var onlineLayoutManager: LinearLayoutManager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_challege_invite)
        val intentFilter = IntentFilter()
        for (eventName in arrayOf(EventNames.Search, EventNames.GetSomePlayers, EventNames.FriendRequest, EventNames.FriendRequestResponse, EventNames.NewFriend, EventNames.UserInfoChanges, EventNames.UpdateOtherThings, EventNames.MakingGame)) {
            intentFilter.addAction(eventName.rawValue)
        }
        intentFilter.addAction(NotifNames.FriendsUpdated.rawValue)
        // Registering covers every listed action, but messageReceived only acts on two of them;
        // the rest just trigger a redraw.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mMessageReceiver, intentFilter
        )

        initViews()
    }


    // Uses both lateinit adapters, so it relies on initViews having already assigned them.
    fun messageReceived(context: Context, intent: Intent) {
        if (intent.action != NotifNames.FriendsUpdated.rawValue) {
            // The extra is expected to be a map whose "eventName" key holds one of the EventNames
            // raw values.
            val event = intent.getSerializableExtra("event") as HashMap<String, Any>
            val eventName = event.getValue("eventName") as String
            // fromRaw must recognise the name, since a null result throws here.
            when (eventName.let { EventNames.fromRaw(it)!! }) {
                EventNames.GetSomePlayers, EventNames.Search -> {
                    // Clearing first means each reply replaces the whole list rather than adding
                    // to it.
                    otherUsersSearchResultAdpater.user_ids.clear()
                    (event["users"] as MutableList<HashMap<String, Any>>).forEach { user->
                        val userInfo = UserInfo(user)
                        otherUsersSearchResultAdpater.user_ids.add(userInfo.user_id)

                    }
                }
                else -> {
                }
            }
        }
        // Runs for every received action, including FriendsUpdated and unhandled events, so both
        // lists redraw each time.
        otherUsersSearchResultAdpater.notifyDataSetChanged()
        friendsSearchResultAdpater.notifyDataSetChanged()
    }
    fun setHeaders(txt:String){
        // An empty search (as at startup) shows the online-players header; any non-blank text
        // switches it to all users.
        if(txt.isNullOrBlank()){
            tv_onlineplayers.setText(R.string.online_players)
        }else{
            tv_onlineplayers.setText(R.string.all_users)
        }
    }
    fun initViews() {
        layoutManager = LinearLayoutManager(this)
        rv_friends.layoutManager = layoutManager
        onlineLayoutManager = LinearLayoutManager(this)
        rv_onlineplayers.layoutManager = onlineLayoutManager
        rv_friends.isNestedScrollingEnabled = false
        rv_onlineplayers.isNestedScrollingEnabled = false
        tv_title.text = getString(R.string.add_players)
        setHeaders("")
        iv_back.setOnClickListener{
            finish()
        }
        edt_search.setOnClickListener {
            // Focus is requested again after enabling touch-mode focus so the tap actually takes
            // focus.
            edt_search.requestFocus()
            edt_search.isFocusableInTouchMode = true
            edt_search.requestFocus()
        }
        edt_search.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                edt_search.requestFocus()
                edt_search.isFocusableInTouchMode = true
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val searchString=s.toString()
                // The lower list is refilled only when the matching event later reaches
                // messageReceived.
                HAActivityTracker.sharedInstance.sendSearch(searchString)
                setHeaders(searchString)
                friendsSearchResultAdpater.user_ids.clear()
                // Matching is case-insensitive on nickname or username, so "ab" keeps a friend
                // nicknamed "Abby"; an empty string matches every friend, restoring the full list.
                friendsSearchResultAdpater.user_ids.addAll( HAActivityTracker.sharedInstance.friendList.filter {
                    // Each friend id must have an entry in userInfos, or this throws.
                    val nickname=HAActivityTracker.sharedInstance.userInfos[it]!!.nickname
                    nickname.contains(searchString, true)||HAActivityTracker.sharedInstance.userInfos[it]!!.username.contains(searchString, true)

                })
                friendsSearchResultAdpater.notifyDataSetChanged()
            }
        })
        // A copy of the friend ids is passed, so filtering never changes the tracker's own
        // friendList.
        friendsSearchResultAdpater=ChallengeorInviteAdapter(HAActivityTracker.sharedInstance.friendList.toMutableList(),this)
        otherUsersSearchResultAdpater=ChallengeorInviteAdapter(arrayListOf(),this)
        rv_friends.adapter=friendsSearchResultAdpater
        rv_onlineplayers.adapter=otherUsersSearchResultAdpater
        // Sent after both adapters exist, so the reply can be placed in the lower list.
        HAActivityTracker.sharedInstance.sendGetSomePlayers()
    }
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            messageReceived(context,intent)
        }
    }
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
            mMessageReceiver
        )
        super.onDestroy()
    }
}
