/*
 * Shows the add-friend screen as a list of player ids. onCreate subscribes a local broadcast
 * receiver to several server event names and to the FriendsUpdated notification, then calls
 * initViews. initViews builds the RecyclerView and FriendAdapter and asks HAActivityTracker for an
 * initial batch of players. Every broadcast goes through messageReceived. Search and
 * GetSomePlayers results replace the adapter's user_ids, and each text change in the search box
 * sends a new search. The receiver is removed again in onDestroy.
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
import com.mivania.ludokotlin.view.adapter.FriendAdapter
import kotlinx.android.synthetic.main.activity_add_friend.*

class AddFriendActivity : AppCompatActivity() {

    // Assigned in initViews, and messageReceived reads it. A broadcast that reaches
    // messageReceived before initViews has run would throw on this uninitialized lateinit.
    lateinit var friendAdapter : FriendAdapter
    lateinit var layoutManager : LinearLayoutManager

    private val mMessageReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            messageReceived(context, intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_friend)

        val filter = IntentFilter()
        // Each event's rawValue becomes an action on one filter, so a single receiver handles all
        // these events.
        for (eventName in arrayOf(EventNames.Search, EventNames.GetSomePlayers,
            EventNames.FriendRequest, EventNames.FriendRequestResponse, EventNames.NewFriend, EventNames.UserInfoChanges,
            EventNames.UpdateOtherThings)){
            filter.addAction(eventName.rawValue)
        }
        filter.addAction(NotifNames.FriendsUpdated.rawValue)

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
            filter)

        initViews()
    }

    fun messageReceived(context:Context, intent: Intent){

        // FriendsUpdated carries no event map, so it skips parsing and only refreshes the list.
        if (intent.action != NotifNames.FriendsUpdated.rawValue){
            // Event broadcasts are expected to carry a serializable map under "event" with an
            // "eventName" string. The unchecked cast and the !! on fromRaw throw if the map is
            // missing or the name is not a known EventNames value.
            val eventDict = intent.getSerializableExtra("event") as HashMap<String, Any>
            when (EventNames.fromRaw(eventDict.getValue("eventName") as String)!!){
                EventNames.Search, EventNames.GetSomePlayers -> {
                    // Clearing first makes each result replace the list rather than add to it. For
                    // example, a Search reply whose "users" list has 3 entries leaves exactly 3
                    // ids, even if 10 were shown before.
                    friendAdapter.user_ids.clear()
                    for (user_data in eventDict["users"] as MutableList<HashMap<String,Any>>){
                        val user_info = UserInfo(user_data)
                        friendAdapter.user_ids.add(user_info.user_id)
                    }
                }
                else -> {

                }
            }
        }
        // Runs for every received broadcast, including events that did not change user_ids.
        friendAdapter.notifyDataSetChanged()
    }

    fun initViews(){
        rv_friends.layoutManager
        layoutManager = LinearLayoutManager(this)
        rv_friends.layoutManager = layoutManager

        tv_title.text = this.getString(R.string.add_friends)

        // Requesting focus on click and on each edit lets the search field take keyboard input
        // once the user touches or types in it.
        edt_search.setOnClickListener({
            edt_search.requestFocus()
            edt_search.isFocusableInTouchMode = true
            edt_search.requestFocus()
        })
        edt_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
                edt_search.requestFocus()
                edt_search.isFocusableInTouchMode = true
            }
            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
                // Fires on every change, deletions included, so each keystroke sends one search
                // with the full current text. An empty string is sent when the field is cleared.
                HAActivityTracker.sharedInstance.sendSearch(s.toString())
            }
        })
        iv_back.setOnClickListener({finish()})

        val arr = mutableListOf<String>()
        // Starts with an empty list; the GetSomePlayers reply below fills it through
        // messageReceived.
        friendAdapter = FriendAdapter(arr, this, "addfriend")
        rv_friends.adapter = friendAdapter

        HAActivityTracker.sharedInstance.sendGetSomePlayers()
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so that no further broadcasts reach this activity or
        // its adapter.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy()
    }
}
