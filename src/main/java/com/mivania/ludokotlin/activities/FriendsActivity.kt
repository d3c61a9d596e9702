/*
 * Shows incoming friend requests followed by current friends in a list built from the shared
 * tracker's state. onCreate builds the views and adapter first, then registers a local broadcast
 * receiver for friend, search and profile events and two notifications. Each broadcast that
 * arrives rebuilds the adapter's list from the tracker. The header button opens the add-friend
 * screen and the back icon closes this one.
 */
package com.mivania.ludokotlin.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.EventNames
import com.mivania.ludokotlin.model.MyUtils.NotifNames
import com.mivania.ludokotlin.view.adapter.FriendAdapter

import kotlinx.android.synthetic.main.activity_friends.*

class FriendsActivity : AppCompatActivity() {

    // Assigned in initViews, which onCreate runs before registering the receiver, so
    // messageReceived can rely on it.
    lateinit var friendAdapter: FriendAdapter
    lateinit var layoutManager: LinearLayoutManager

    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            messageReceived(context, intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_friends)

        initViews()

        val filter = IntentFilter()
        // Any of these actions, or the two notifications below, triggers a full rebuild of the
        // list.
        for (eventName in arrayOf(EventNames.Search, EventNames.GetSomePlayers, EventNames.FriendRequest, EventNames.FriendRequestResponse, EventNames.NewFriend, EventNames.UserInfoChanges, EventNames.UpdateOtherThings)) {
            filter.addAction(eventName.rawValue)
        }
        filter.addAction(NotifNames.FriendsUpdated.rawValue)
        filter.addAction(NotifNames.onlineGameTypeChoosen.rawValue)
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter)
    }

    fun messageReceived(context: Context, intent: Intent) {
        val tracker = HAActivityTracker.getSharedInstance()

        // FriendsUpdated and onlineGameTypeChoosen are handled without reading extras. Every other
        // action must carry an "event" map whose "eventName" maps to a known EventNames, or the
        // cast, getValue or !! throws.
        if (intent.action == NotifNames.FriendsUpdated.rawValue || intent.action == NotifNames.onlineGameTypeChoosen.rawValue) {
        } else {
            val eventDict = intent.getSerializableExtra("event") as HashMap<String, Any>
            val eventName = eventDict.getValue("eventName") as String
            val event = EventNames.fromRaw(eventName)!!
        }

        // Every relevant event rebuilds the list from the tracker's current state
        friendAdapter.user_ids.clear()
        // Requests come before friends, the same order initViews uses, so rows keep a consistent
        // layout across rebuilds.
        friendAdapter.user_ids.addAll(tracker.friendTheyRequest)
        friendAdapter.user_ids.addAll(tracker.friendList)
        // Redraws every row, since the whole list may have changed.
        friendAdapter.notifyDataSetChanged()
    }

    fun initViews() {
        rv_friends.layoutManager
        // A default LinearLayoutManager gives a vertical, top-to-bottom list.
        layoutManager = LinearLayoutManager(this)
        rv_friends.layoutManager = layoutManager
        // The header's accept slot is made visible and relabelled to serve as the add-friend
        // button.
        tv_accept_friend.visibility = View.VISIBLE
        tv_accept_friend.text = getString(R.string.add_friend)
        tv_title.text=getString(R.string.Friends)
        iv_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }

        })
        tv_accept_friend.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                var intent = Intent(this@FriendsActivity, AddFriendActivity::class.java)
                // This screen is not finished. Its receiver stays registered, so broadcasts
                // received while the add-friend screen is open still update the list.
                startActivity(intent)
            }

        })
        val tracker = HAActivityTracker.getSharedInstance()
        val arrayList = arrayListOf<String>()
        arrayList.addAll(tracker.friendTheyRequest)
        arrayList.addAll(tracker.friendList)

        friendAdapter = FriendAdapter(arrayList, this, "")
        rv_friends.adapter = friendAdapter

    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate and stops rebuilds after the activity is
        // destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        super.onDestroy()
    }
}
