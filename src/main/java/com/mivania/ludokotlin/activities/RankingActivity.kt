/*
 * Shows a ranking list backed by RankAdapter, plus a header for the signed-in player, and switches
 * the list between all players and friends. initViews attaches the adapter, hides the content and
 * asks HAActivityTracker for ranking data. onCreate registers for the GetRankingData local
 * broadcast. The reply's payload is loaded into the adapter's myRank and user_ids. RankAdapter
 * holds the state this screen reads: myRank, user_ids, gotDataFromServer and isShowingAllRanking.
 * setUI turns that state into labels, visibility and a list refresh. The receiver is removed in
 * onDestroy.
 */
package com.mivania.ludokotlin.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.EventNames
import com.mivania.ludokotlin.model.MyUtils.UserInfo
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.view.adapter.RankAdapter

import de.hdodenhof.circleimageview.CircleImageView

class RankingActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Vertical linear layout for rv_ranks, assigned once in initViews.
     */
    lateinit var layoutManager: LinearLayoutManager
    lateinit var friendLayoutManager: LinearLayoutManager
    /**
     * Holds the display state as well as the rows, so it must exist before setUI or onClick read
     * it.
     */
    lateinit var rankAdapter: RankAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ranking)
        initViews()

        // Getting broadcast of ranking data sent from server.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
            IntentFilter(EventNames.GetRankingData.rawValue)
        )
    }

    /**
     * Toggling the mode only flips the adapter flag before data arrives, because setUI returns
     * early until gotDataFromServer is true.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> {
                finish()
            }

            R.id.rl_all -> {
                rankAdapter.isShowingAllRanking = true
                setUI()
            }
            R.id.rl_friends -> {
                rankAdapter.isShowingAllRanking = false
                setUI()
            }
        }
    }

    /**
     * Forwards every broadcast to messageReceived; the filter admits only GetRankingData.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            messageReceived(context, intent)
        }
    }


    /**
     * The payload under "event" must be a HashMap with an Int "myRank" and a "users" list of maps;
     * a missing or mistyped entry makes a cast fail. getValue throws if "eventName" is absent.
     */
    fun messageReceived(context: Context, intent: Intent) {
        val dict: HashMap<String, Any?> = intent.getSerializableExtra("event") as HashMap<String, Any?>
        val eventString : String= dict.getValue("eventName") as String

        val myRank = dict["myRank"] as Int
        rankAdapter.myRank = myRank

        val user_ids = arrayListOf<String>()
        // Each user map becomes a UserInfo and only its user_id is kept, in server order; two user
        // maps give a list of two ids.
        for(userDict  in (dict["users"] as List<HashMap<String, Any>>)){
            val user = UserInfo(userDict)
            user_ids.add(user.user_id)
        }
        rankAdapter.user_ids = user_ids
        // The flag is set after the ids are stored, so the setUI call below renders complete data.
        rankAdapter.gotDataFromServer = true
        setUI()
    }

    /**
     * tv_rank shows the games-won count and tv_sno shows the rank position. The picture loads
     * through a callback, and a null bitmap leaves the current image in place.
     */
    private fun setMyRank(){
        findViewById<TextView>(R.id.tv_rank).text = UserUtils.session.game_won.toString()
        findViewById<TextView>(R.id.tv_name).text = UserUtils.session.nickname
        findViewById<TextView>(R.id.tv_sno).text = rankAdapter.myRank.toString()

        val strImage = UserUtils.session.url
        HAActivityTracker.sharedInstance.getImage(strImage){it->
            it?.let {
                findViewById<CircleImageView>(R.id.iv_profile).setImageBitmap(it)
            }

        }
    }

    /**
     * While no data has arrived, the whole rl_allview stays invisible.
     */
    private fun setUI() {
        Log.d(localClassName, "setUI")
        if (!rankAdapter.gotDataFromServer) {
            findViewById<RelativeLayout>(R.id.rl_allview).visibility  = View.INVISIBLE
            return
        }

        this.setMyRank()

        findViewById<TextView>(R.id.tv_name).text = UserUtils.session.nickname
        findViewById<RelativeLayout>(R.id.rl_allview).visibility  = View.VISIBLE
        // All-players mode shows the second header and the player's own rank row; friends mode
        // hides both.
        if (rankAdapter.isShowingAllRanking) {
            findViewById<TextView>(R.id.tv_header1).setText(R.string.top_players)
            findViewById<ImageView>(R.id.iv_alltick).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_friendtick).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tv_header2).visibility  = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rl_rank).visibility  = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tv_header1).setText(R.string.friends_rank)
            findViewById<ImageView>(R.id.iv_alltick).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.iv_friendtick).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_header2).visibility  = View.INVISIBLE
            findViewById<RelativeLayout>(R.id.rl_rank).visibility  = View.INVISIBLE
        }
        // Makes the list rebind with the current mode flag and ids.
        rankAdapter.notifyDataSetChanged()
    }


    /**
     * setUI is called here, so the adapter must be created before it. With no data yet, that call
     * only hides the content.
     */
    fun initViews() {
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.Ranking)
        findViewById<ImageButton>(R.id.iv_back).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_all).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_friends).setOnClickListener(this)

        layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_ranks).layoutManager = layoutManager
        friendLayoutManager = LinearLayoutManager(this)
        rankAdapter = RankAdapter(this)
        findViewById<RecyclerView>(R.id.rv_ranks).adapter = rankAdapter

        setUI()
        HAActivityTracker.sharedInstance.sendGetRankingData()
    }

    /**
     * Unregisters so that later ranking broadcasts no longer reach this destroyed activity.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy()
    }

}
