/*
 * Runs the screen for an online party before a match starts, showing the joined players, the fee,
 * a classic or quick mode choice, an optional team-up switch, and play and challenge buttons. All
 * state is read from the shared HAActivityTracker instance, and setUI rebuilds every view from it,
 * both on resume and whenever one of seven local broadcast events arrives. The host is whoever is
 * first in accepted_users; only the host can change the mode, flip team-up, search for a game or
 * invite others. User choices are not applied to the match directly: they are sent as local
 * broadcasts (onlineGameTypeChoosen, ExitParty) or as a FindGame socket event, and the screen
 * waits for the resulting updates to redraw.
 */
package com.mivania.ludokotlin.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.tooltip.Tooltip
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.EventNames
import com.mivania.ludokotlin.model.MyUtils.MyApplication
import com.mivania.ludokotlin.model.MyUtils.NotifNames
import com.mivania.ludokotlin.model.MyUtils.OnlineGameType
import com.mivania.ludokotlin.model.MyUtils.QuickMaster
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.model.MyUtils.myAssert
import com.mivania.ludokotlin.model.getMaxPlayersForPartyType
import com.mivania.ludokotlin.view.adapter.PlayerAdapter

import kotlinx.android.synthetic.main.activity_party.*

class PartyActivity : AppCompatActivity(), View.OnClickListener {
    // Assigned in initViews before its first setUI call, because setUI calls notifyDataSetChanged
    // on it and a lateinit read before assignment would throw.
    lateinit var playerAdapter: PlayerAdapter
    // True means classic (QuickMaster.master) and false means quick; setClassicOrQuick overwrites
    // it from the tracker whenever any users have been accepted.
    private var isClassicGame = true
    // Local toggle state of teamUpSwitch; it starts false and changes only on a tap of the switch.
    var isTeamUp = false
    lateinit var layoutManager: LinearLayoutManager
    var tooltip: Tooltip? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_party)

        // The stored "savedQuick" flag holds the opposite of classic, so a missing preference
        // (default false) gives a classic game.
        isClassicGame = !UserUtils.defaults.getBoolean("savedQuick", false)

        // Runs before the receiver is registered, so the first setUI happens with the state the
        // tracker already holds.
        initViews()

        // Register to receive messages.
        // We are registering an observer (mMessageReceiver) to receive Intents
        run {
            val filter = IntentFilter()
            // Any of these events leads to the same full redraw, because messageReceived ignores
            // the intent's action and extras.
            arrayOf(EventNames.ConnectionStatus, EventNames.UpdateMe, EventNames.UpdateOtherThings,
                    EventNames.NewGame, EventNames.InviteToGame, EventNames.MakingGame,
                    EventNames.LightNotification).forEach {
                filter.addAction(it.rawValue)
            }
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter)
        }
    }

    // Redraws on every return to the foreground, picking up any tracker changes made while another
    // activity was on top.
    override fun onResume() {
        super.onResume()

        setUI()
    }

    // Handler for received Intents
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            messageReceived(context, intent)
        }
    }

    fun messageReceived(context: Context, intent: Intent) {
        setUI()
    }

    fun setLocalStrings() {
        val type = HAActivityTracker.getSharedInstance().onlineGameType
        // A null game type, for example before one has been chosen, falls back to the generic
        // party title.
        val key = when (type) {
            OnlineGameType.OneVSOne -> R.string.one_vs_one
            OnlineGameType.TeamUp -> R.string.team_up
            OnlineGameType.FourPlayer -> R.string._4_players
            OnlineGameType.PrivatePartyNormal -> R.string.normal_private_table
            OnlineGameType.PrivatePartyTeamUp -> R.string.team_up_private_table
            null -> R.string.Party
        }
        tv_title.text = getString(key)
    }

    fun setClassicOrQuick() {

        val tracker: HAActivityTracker = HAActivityTracker.getSharedInstance()

        // With no accepted users both mode rows are hidden; otherwise the tick marks the mode
        // stored in the tracker.
        if (tracker.accepted_users.size == 0) {
            rl_classic.visibility = View.INVISIBLE
            rl_quick.visibility = View.INVISIBLE
        } else {
            rl_classic.visibility = View.VISIBLE
            rl_quick.visibility = View.VISIBLE
            isClassicGame = tracker.quickMaster == QuickMaster.master
            iv_classictick.visibility = if (isClassicGame) View.VISIBLE else View.INVISIBLE
            iv_quicktick.visibility = if (!isClassicGame) View.VISIBLE else View.INVISIBLE

            // Only the host gets a tappable row, and only for the mode not currently selected: in
            // a classic game rl_quick is enabled and rl_classic is disabled, so tapping the active
            // mode has no effect.
            if (tracker.accepted_users.size > 0 && tracker.accepted_users.get(0) == UserUtils.session.user_id) {
                rl_classic.isEnabled = !isClassicGame
                rl_quick.isEnabled = isClassicGame
            } else {
                rl_classic.isEnabled = false
                rl_quick.isEnabled = false
            }
        }
    }

    fun configureGameButtons() {
        val tracker: HAActivityTracker = HAActivityTracker.getSharedInstance()

        // The mode rows are shown under the same condition as in setClassicOrQuick; since setUI
        // calls this first, the later call decides the final state.
        rl_quick.visibility = if (tracker.accepted_users.size > 0) View.VISIBLE else View.INVISIBLE
        rl_classic.visibility =
             if (tracker.accepted_users.size > 0) View.VISIBLE else View.INVISIBLE

        if (tracker.accepted_users.size == 0) {
            tv_play.visibility = View.INVISIBLE
            tv_challenge.visibility = View.INVISIBLE
        } else {
            val isHost = tracker.accepted_users.get(0) == UserUtils.session.user_id
            if (isHost) {
                tv_play.visibility = View.VISIBLE
                tv_challenge.visibility = View.VISIBLE
            } else {
                tv_play.visibility = View.INVISIBLE
                tv_challenge.visibility = View.INVISIBLE
            }
        }

        // A four-player match has no challenge or invite step, so the button stays hidden even for
        // the host.
        if (tracker.onlineGameType == OnlineGameType.FourPlayer) {
            tv_challenge.visibility = View.INVISIBLE
        }

        tv_challenge.text = if (tracker.onlineGameType == OnlineGameType.OneVSOne)
                                     getString(R.string.Challenge)
                                     else getString(R.string.Invite)
    }

    fun setTeamUp() {
        val tracker: HAActivityTracker = HAActivityTracker.getSharedInstance()

        chooseColorButton.isEnabled = true
        // Enabled only when the current user is first in accepted_users, so an empty list disables
        // it.
        teamUpSwitch.isEnabled = tracker.accepted_users.size > 0 &&  tracker.accepted_users[0] == UserUtils.session.user_id
        // ensure only the host can modify

        if (tracker.onlineGameType == OnlineGameType.PrivatePartyNormal || tracker.onlineGameType == OnlineGameType.PrivatePartyTeamUp) {
            ll_teamup.visibility = View.VISIBLE
        } else {
            ll_teamup.visibility = View.GONE
        }

    }

    // Rebuilds the whole screen from the tracker in a fixed order; the helpers set visibility and
    // labels, and the branch below then sets the enabled state of play and challenge and the
    // status line.
    fun setUI() {
        setTeamUp()
        setFee()
        configureGameButtons()
        setClassicOrQuick()
        setLocalStrings()

        val tracker: HAActivityTracker = HAActivityTracker.getSharedInstance()
        playerAdapter.notifyDataSetChanged()

        // A running search takes precedence over every other state, so both buttons stay disabled
        // until the tracker clears isSearchingForGame.
        if (tracker.isSearchingForGame) {
            searchingGameIndicator.visibility = View.VISIBLE
            tv_themetitle.text = getString(R.string.searching_for_players)
            tv_challenge.isEnabled = false
            tv_play.isEnabled = false
        } else if (tracker.accepted_users.size == 0) {
            searchingGameIndicator.visibility = View.INVISIBLE
            tv_themetitle.text = getString(R.string.waiting_for_the_server)
            tv_challenge.isEnabled = false
            tv_play.isEnabled = false
        } else if (tracker.accepted_users.get(0) == UserUtils.session.user_id) {
            searchingGameIndicator.visibility = View.INVISIBLE
            // when we are the master
            if (tracker.onlineGameType == OnlineGameType.PrivatePartyNormal || tracker.onlineGameType == OnlineGameType.PrivatePartyTeamUp) {
                // accepted_users is not empty in this branch, so this condition holds whenever it
                // is reached.
                tv_play.isEnabled = tracker.accepted_users.size >= 1
            } else {
                tv_play.isEnabled = true
            }
            // Requires onlineGameType to be non-null here. Example: with a limit of 4 and 4
            // accepted users, inviting is disabled and the host is told to press play.
            if (tracker.accepted_users.size >= getMaxPlayersForPartyType(tracker.onlineGameType!!)) {
                tv_challenge.isEnabled = false
                tv_themetitle.text = getString(R.string.press_play_button_to_start_the_game)
            } else {
                tv_challenge.isEnabled = true

                tv_themetitle.text = getString(when(tracker.onlineGameType!!){
                    OnlineGameType.OneVSOne -> R.string.challenge_someone_or_find_players_online
                    OnlineGameType.TeamUp -> R.string.invite_someone_or_find_players_online
                    OnlineGameType.FourPlayer -> R.string.press_play_button_to_start_the_game
                    OnlineGameType.PrivatePartyNormal, OnlineGameType.PrivatePartyTeamUp -> R.string.private_party_title
                })
            }
        }
        else {
            searchingGameIndicator.visibility = View.INVISIBLE

            // For a guest the status line names the host, found by looking up the first accepted
            // id in userInfos; a missing entry throws on the non-null assertion.
            val uid = tracker.accepted_users.get(0)
            val user = tracker.userInfos.get(uid)!!
            tv_themetitle.text = getString(R.string.wait_for_to_start_the_game, user.nickname)
            tv_challenge.isEnabled = false
            tv_play.isEnabled = false
        }

    }

    fun  setFee()  {
        // "--" is shown until someone is accepted; after that both the game type and quickMaster
        // must be set, or the non-null assertions throw.
        val feeAmount = if (HAActivityTracker.getSharedInstance().accepted_users.size == 0) "--" else
            UserUtils.GetFeeAmount(HAActivityTracker.getSharedInstance().onlineGameType!!,  HAActivityTracker.getSharedInstance().quickMaster!!).toString()
        val fee = getString(R.string.fee, feeAmount)
        feeLabel.text = fee
    }

    // newValue is true for classic and false for quick. Choosing the mode already active returns
    // early, so no preference write or broadcast happens.
    fun quickOrClassicTouched(newValue: Boolean) {
        if (newValue == isClassicGame) {
            return
        }
        isClassicGame = !isClassicGame // flipped booleans
        val editor = UserUtils.defaults.edit()
        // commit writes synchronously, so the preference is stored before the broadcast goes out.
        editor.putBoolean("savedQuick", !isClassicGame)
        editor.commit()

        val tracker: HAActivityTracker = HAActivityTracker.getSharedInstance()
        // The tracker is updated before setClassicOrQuick runs at the end, because that method
        // reads isClassicGame back from tracker.quickMaster.
        tracker.quickMaster = if (isClassicGame) QuickMaster.master else QuickMaster.quick

        val type = tracker.onlineGameType!!
        // The game type is sent unchanged along with the new mode; the receivers are the ones that
        // act on the change.
        val intent = Intent(NotifNames.onlineGameTypeChoosen.rawValue)
        // add data to the intent, the receiving app will decide what to do with it
        intent.putExtra("type", type);
        intent.putExtra("quickMaster", if (isClassicGame) QuickMaster.master else QuickMaster.quick);
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent)

        setClassicOrQuick()
    }

     fun showGameInfoDialog(quick: Boolean) {
        val title_KEY: Int = if (quick) R.string.quick_game_info_title else R.string.classic_game_info_title
        val message_KEY: Int = if (quick) R.string.quick_game_info_subtitle else R.string.classic_game_info_subtitle

        val title = resources.getString(title_KEY)
        val message = resources.getString(message_KEY)

        // The dialog is built on the tracker's topMostActivity rather than on this activity.
        val builder = AlertDialog.Builder(HAActivityTracker.getSharedInstance().topMostActivity, android.R.style.Theme_Material_Dialog_Alert)
        builder.setTitle(title)
            .setMessage(message)
            .setNeutralButton(R.string.OK) { _: DialogInterface?, _: Int -> }
            .setIcon(android.R.drawable.ic_dialog_alert)

        // Only a cancel, such as a back press or a tap outside, is logged; the OK button closes
        // the dialog without running anything.
        builder.setOnCancelListener { Log.d(localClassName, "dialog dismissed") }
        builder.show()
    }

    override fun onClick(view: View?) {
        // A null view, or an id not listed here, falls through and does nothing.
        when(view?.id){
            R.id.tv_accept_friend -> {
                Log.d(localClassName, "Exiting the party from party")
                // The button labelled Exit by initViews leaves the party through an ExitParty
                // broadcast; the activity itself stays open here.
                val intent = Intent(NotifNames.ExitParty.rawValue)
                LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent)
            }
            R.id.iv_back -> finish()
            R.id.rl_classic -> quickOrClassicTouched(true)
            R.id.rl_quick -> quickOrClassicTouched(false)
            R.id.tv_play -> {
                // FIRE MATCH search
                val tracker: HAActivityTracker = HAActivityTracker.getSharedInstance()
                val dic: HashMap<String, Any> = HashMap<String, Any>()
                dic["session_id"] = UserUtils.session.session_id
                // Requires partyID to be set; the search request goes to the server with this
                // session and party.
                dic["game_id"] = tracker.partyID!!
                tracker.sendEventWithSocket(EventNames.FindGame, dic)
                // The flag is set before setUI so the search branch disables play and challenge
                // right away, preventing a second request.
                tracker.isSearchingForGame = true
                setUI()

                val answers = Answers.getInstance()
                val customEvent: CustomEvent = CustomEvent("Searched For Game")
                answers.logCustom(customEvent.putCustomAttribute("gameType", tracker.onlineGameType!!.rawValue))
            }
            R.id.tv_challenge -> {
                val intent = Intent(this, ChallengeOrInviteActivity::class.java)
                startActivity(intent)
            }
            R.id.teamUpSwitch -> {
                isTeamUp = !isTeamUp
                // The image shows the local toggle at once, while the actual change of game type
                // is only requested through the broadcast below.
                if (isTeamUp) teamUpSwitch.setImageResource(R.drawable.on_btn)
                else teamUpSwitch.setImageResource(R.drawable.off_btn)

                val tracker: HAActivityTracker = HAActivityTracker.getSharedInstance()
                myAssert(tracker.onlineGameType ==
                        OnlineGameType.PrivatePartyNormal || tracker.onlineGameType == OnlineGameType.PrivatePartyTeamUp)
                // The new type follows the local toggle, and quickMaster is sent unchanged so that
                // only team-up changes.
                val newType = if (isTeamUp) OnlineGameType.PrivatePartyTeamUp else OnlineGameType.PrivatePartyNormal

                val intent = Intent(NotifNames.onlineGameTypeChoosen.rawValue)
                // add data to the intent, the receiving app will decide what to do with it
                intent.putExtra("type", newType)
                intent.putExtra("quickMaster", tracker.quickMaster)
                LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent)
            }
            R.id.tv_classic -> showGameInfoDialog(false)
            R.id.tv_quick -> showGameInfoDialog(true)
        }
    }

    fun initViews() {


        // This header button is reused as the Exit control, and onClick handles its id as the exit
        // action.
        tv_accept_friend.visibility = View.VISIBLE
        tv_accept_friend.text = getString(R.string.Exit)


        layoutManager = LinearLayoutManager(this)
        rv_players.layoutManager = layoutManager

        tv_accept_friend.setOnClickListener(this)
        iv_back.setOnClickListener(this)
        ll_classic.setOnClickListener(this)
        ll_quick.setOnClickListener(this)
        rl_quick.setOnClickListener(this)
        rl_classic.setOnClickListener(this)
        tv_play.setOnClickListener(this)
        tv_challenge.setOnClickListener(this)
        teamUpSwitch.setOnClickListener(this)


        tv_quick.setOnClickListener(this)
        tv_classic.setOnClickListener(this)

        // The adapter must be set before setUI, which refreshes it through notifyDataSetChanged.
        playerAdapter = PlayerAdapter(this)
        rv_players.adapter = playerAdapter
        setUI()
    }

    // Pairs with the registration in onCreate, so broadcasts keep arriving while the activity is
    // paused and stop only when it is destroyed.
    override fun onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        super.onDestroy()
    }
}
