/*
 * Serves as the home screen: it shows the player's profile, coins and connection status, opens the
 * other screens, and turns app-wide broadcasts into navigation. onCreate registers one local
 * broadcast receiver for server events and UI notifications, restores a saved offline game, hooks
 * the shared HAActivityTracker into application and process lifecycle callbacks, and sets up
 * interstitial and rewarded ads. Every broadcast goes through messageReceived, which handles the
 * NotifNames actions first and treats anything else as a server event carrying an "event" map.
 * Most branches end in setUI, which redraws the status label, game-mode slider and profile from
 * the tracker and UserUtils session state. Game, party and connection state lives in the
 * HAActivityTracker singleton, not in this activity.
 */
package com.mivania.ludokotlin.activities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.firebase.iid.FirebaseInstanceId
import com.mivania.ludoandroid.view.viewinterfaces.CoinGroup
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.fragments.ClaimWatchVideoDialog
import com.mivania.ludokotlin.fragments.LoginRewardDialog
import com.mivania.ludokotlin.fragments.ShopFragment
import com.mivania.ludokotlin.fragments.WatchVideoFragment
import com.mivania.ludokotlin.model.Game
import com.mivania.ludokotlin.model.getMaxPlayersForPartyType
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.IAPHelper
import com.mivania.ludokotlin.model.MyUtils.AdsManager
import com.mivania.ludokotlin.model.MyUtils.EventNames
import com.mivania.ludokotlin.model.MyUtils.NotifNames
import com.mivania.ludokotlin.model.MyUtils.OfflineGameType
import com.mivania.ludokotlin.model.MyUtils.OnlineGameType
import com.mivania.ludokotlin.model.MyUtils.QuickMaster
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.model.MyUtils.flag
import com.mivania.ludokotlin.view.adapter.SliderAdapter

import kotlinx.android.synthetic.main.activity_first.*

import java.util.Date

/**
 * Acts as the click listener for every menu view wired in initViews, and as the rewarded-video
 * listener so the video icon follows the ad's load state.
 */
class FirstActivity : AppCompatActivity(), View.OnClickListener, RewardedVideoAdListener {

    /**
     * Forwards every broadcast to messageReceived; registered with LocalBroadcastManager in
     * onCreate and unregistered in onDestroy, so only in-app broadcasts arrive here.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            messageReceived(context, intent)
        }
    }

    /**
     * Requested again from onAdClosed after each close, so isLoaded in showAdIfYouCan refers to
     * the next ad.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Requested again from onRewardedVideoAdClosed, so one ad is only shown once.
     */
    private lateinit var mRewardedVideoAd: RewardedVideoAd

    lateinit var layoutManager: LinearLayoutManager
    /**
     * Built in onCreate after setContentView, because it takes the coin_label and gems_label
     * views.
     */
    lateinit var coinGroup: CoinGroup
    lateinit var sliderAdapter: SliderAdapter
    /**
     * Filled in asynchronously by getToken's completion listener; the same value is also saved
     * under "token" in UserUtils.defaults.
     */
    private var token: String? = null
    val partyTypes = arrayOf(OnlineGameType.OneVSOne, OnlineGameType.TeamUp,
            OnlineGameType.FourPlayer, OnlineGameType.PrivatePartyNormal)
    companion object {
        var TAG = "FirstActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stamps the ad clock with the launch time; the same field is updated whenever an
        // interstitial is shown or closed.
        AdsManager.lastTimeShownAds = Date()
        UserUtils.SetFirstDateLoginIfNeeded()
        UserUtils.SetLastDateLogin()

        val filter = IntentFilter()

        // Each event's rawValue becomes a filter action; an event name missing from this list
        // never reaches messageReceived.
        for (eventName in arrayOf(
                EventNames.ConnectionStatus,
                EventNames.UpdateMe,
                EventNames.UpdateOtherThings,
                EventNames.NewGame,
                EventNames.FriendRequest,
                EventNames.InviteToGame,
                EventNames.RematchRequested,
                EventNames.RematchResponse,
                EventNames.MakingGame,
                EventNames.LightNotification,
                EventNames.UserInfoChanges,
                EventNames.Register,
                EventNames.ChatMessage,
                EventNames.UpdateRequired
        ))
            filter.addAction(eventName.rawValue)

        // These UI notifications are matched by exact action in messageReceived before it tries to
        // read an "event" extra.
        filter.addAction(NotifNames.ExitParty.rawValue)
        filter.addAction(NotifNames.onlineGameTypeChoosen.rawValue)
        filter.addAction(NotifNames.OfflineGameTypeChoosen.rawValue)
        filter.addAction(NotifNames.ExitGameTouched.rawValue)
        filter.addAction(NotifNames.ShowRewardVideo.rawValue)
        filter.addAction(NotifNames.ShowInterAd.rawValue)

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter)

        //-- Force static instance creation
        HAActivityTracker.getSharedInstance()
        // A saved offline game is kept as a string under "offline_game"; an empty string means
        // there is none.
        val savedOfflineGame = UserUtils.defaults.getString("offline_game", "")
        // Any exception while rebuilding the game deletes the stored copy, so the same value is
        // not parsed again on the next launch.
        try {
            if (savedOfflineGame.count() != 0)
                HAActivityTracker.getSharedInstance().createOfflineGameFromString(savedOfflineGame)
        } catch (e: Exception) {
            HAActivityTracker.getSharedInstance().removeOfflineGameFromDefaults()
        }

        // The tracker receives both per-activity callbacks for the whole application and
        // process-wide lifecycle events.
        application.registerActivityLifecycleCallbacks(HAActivityTracker.getSharedInstance())
        ProcessLifecycleOwner.get().lifecycle.addObserver(HAActivityTracker.getSharedInstance())

        Log.d(this.localClassName, "On create FirstActivity")

        this.setContentView(R.layout.activity_first)

        coinGroup = CoinGroup(-1, -1, coin_label, gems_label)

        initViews()

        // The run count is increased once per creation of this activity, not once per resume.
        UserUtils.increaseNumberOfRuns()
        getToken()
        IAPHelper.getInstance(application).startDataSourceConnections()

        // The completion callback is empty; ads are requested right after without waiting for
        // initialization.
        MobileAds.initialize(this) {}

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        mRewardedVideoAd.rewardedVideoAdListener = this

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getInterAdUnit()
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        // On close, the ad clock is stamped again and the next interstitial is requested.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                AdsManager.lastTimeShownAds = Date()
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }

        // Loading is asynchronous, so setVideoButton here usually hides the icon;
        // onRewardedVideoAdLoaded shows it once the ad arrives.
        loadRewardedVideoAd()
        setVideoButton()

    }

    private fun getInterAdUnit(): String {
        return  "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID"
    }

    /**
     * Shows only an ad that is already loaded, and only then stamps the clock and counts it for
     * the session; otherwise it just logs and requests nothing, since reloading happens in
     * onAdClosed.
     */
    private fun showAdIfYouCan() {
        if (mInterstitialAd.isLoaded) {
            AdsManager.lastTimeShownAds = Date()
            AdsManager.cntAdsShownForThisSession += 1
            mInterstitialAd.show()
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.")
        }
    }

    private fun setVideoButton() {
        // INVISIBLE rather than GONE keeps the icon's space in the layout while no ad is ready.
        watch_video_icon.visibility = if (mRewardedVideoAd.isLoaded) View.VISIBLE else View.INVISIBLE
    }

    /**
     * The static isShowingRewardDialog flag stops a second dialog from stacking while one is open;
     * this method only sets it, never clears it. The dialog goes on the top-most activity, which
     * must be a FragmentActivity or the cast throws.
     */
    fun ShowRewardDialogIfNeeded() {
        if (LoginRewardDialog.isShowingRewardDialog ||!UserUtils.ShouldRewardToday()) return
        LoginRewardDialog.isShowingRewardDialog = true
        (HAActivityTracker.getSharedInstance().topMostActivity as FragmentActivity).supportFragmentManager.let {
            LoginRewardDialog().show(it, "LoginRewardDialog")
        }
    }

    private fun loadRewardedVideoAd() {
        val adUnitId  = "ca-app-pub-XXXXXXXXXXXXXXXX/REWARDED_AD_UNIT_ID"
        mRewardedVideoAd.loadAd(adUnitId, AdRequest.Builder().build())
    }

    //RewardAd Listener
    override fun onRewardedVideoAdLeftApplication() {
    }

    /**
     * After a close the icon stays hidden until the next ad finishes loading.
     */
    override fun onRewardedVideoAdClosed() {
        loadRewardedVideoAd()
        setVideoButton()
    }

    /**
     * The RewardItem is not read; the claim itself happens in ClaimWatchVideoDialog, shown on the
     * top-most activity, which must be a FragmentActivity.
     */
    override fun onRewarded(reward: RewardItem) {
        setVideoButton()

        (HAActivityTracker.getSharedInstance().topMostActivity as FragmentActivity).supportFragmentManager.let {
            ClaimWatchVideoDialog().show(it, "ClaimWatchVideoDialog")
        }
    }

    /**
     * A failed load hides the icon; no retry is scheduled here.
     */
    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        setVideoButton()
    }

    override fun onRewardedVideoAdLoaded() {
        setVideoButton()
    }

    override fun onRewardedVideoAdOpened() {
    }

    override fun onRewardedVideoStarted() {
    }

    override fun onRewardedVideoCompleted() {
    }

    /**
     * Fetches the Firebase instance ID without blocking. On failure or a null token it logs and
     * stops. On success it keeps the token, commits it synchronously to defaults, and only then
     * asks the tracker to send the device token.
     */
    private fun getToken() {
        val instanceIdTask = FirebaseInstanceId.getInstance().instanceId
        instanceIdTask.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "getInstanceId failed", task.exception)
                return@addOnCompleteListener
            }

            // Get new Instance ID token
            val t = task.result?.token ?: run {
                Log.w(TAG, "getInstanceId failed", task.exception)
                return@addOnCompleteListener
            }

            token = t
            val editor = UserUtils.defaults.edit()
            editor.putString("token", t)
            editor.commit()

            HAActivityTracker.getSharedInstance().sendDeviceToken()
        }
    }

    /**
     * Each time this screen comes to the front it redraws the UI and clears all notifications this
     * app has posted.
     */
    override fun onResume() {
        super.onResume()

        setUI()

        val service = (getSystemService(Context.NOTIFICATION_SERVICE)) as NotificationManager
        service.cancelAll()

        // The login reward is offered only after other things have been updated; until then the
        // UpdateOtherThings event in messageReceived offers it instead.
        if (HAActivityTracker.getSharedInstance().otherThingsUpdated)
            ShowRewardDialogIfNeeded()
    }

    /**
     * Builds a fixed-text alert on the top-most activity whose buttons and cancel only log.
     */
    private fun showSomeAlert() {
        val activity = HAActivityTracker.getSharedInstance().topMostActivity
        val title = "test alert"
        val message = "this is some test"

        val builder = AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
        builder.setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.Accept) { _, _ ->
                Log.d(TAG, "accept touched")
            }
            .setNegativeButton(R.string.Decline) { _, _ ->
                Log.d(TAG, "decline touched")
            }
            .setIcon(android.R.drawable.ic_dialog_alert)

        builder.setOnCancelListener { _ ->
            Log.d(TAG, "dialog dismissed")
        }
        builder.show()
    }

    /**
     * Checks run in priority order: disconnected shows red "offline"; connected but not registered
     * shows blue "Registering"; registered but not updated shows blue "Updating"; only when all
     * three pass are the label and spinner hidden.
     */
    fun setStatusTitleView() {
        val instance = HAActivityTracker.getSharedInstance()
        online_status_textView.visibility = View.VISIBLE
        connecting_progressBar.visibility = View.VISIBLE
        if (!instance.isConnected) {
            online_status_textView.text = resources.getString(R.string.offline)
            online_status_textView.setTextColor(Color.RED)
        } else if (!UserUtils.isRegistered()) {
            online_status_textView.text = resources.getString(R.string.Registering)
            online_status_textView.setTextColor(Color.BLUE)
        } else if (!instance.isUpdated) {
            online_status_textView.text = resources.getString(R.string.Updating)
            online_status_textView.setTextColor(Color.BLUE)
        } else {
            online_status_textView.text = ""
            online_status_textView.setTextColor(Color.GREEN)
            online_status_textView.visibility = View.INVISIBLE
            connecting_progressBar.visibility = View.INVISIBLE
        }
    }

    /**
     * Redraws everything taken from shared state; sliderAdapter must already exist, so initViews
     * has to run first.
     */
    fun setUI() {
        setStatusTitleView()
        sliderAdapter.notifyDataSetChanged()
        setProfileData()
    }

    /**
     * Clears every activity above this one before opening the online game, so the game screen sits
     * directly on top of the home screen.
     */
    fun goToOnlineGame() {
        Log.d(TAG, "Going to online game")

        popToRootActivity()

        val instance = HAActivityTracker.getSharedInstance()
        val game = instance.getOnlineGame()

        val intent = Intent(this, GameActivity::class.java)
        // The game screen gets only the game's id and finds the game itself by that id.
        intent.putExtra("game_id", game.game_id)
        startActivity(intent)

        setUI()
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses a PartyActivity already in the stack and closes everything
     * above it, instead of starting a second one.
     */
    fun goToParty() {
        val intent = Intent(this, PartyActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)

        setUI()
    }

    /**
     * CLEAR_TASK with NEW_TASK replaces the whole task, so Back cannot return to the home screen.
     */
    private fun handleUpdateRequired() {

        val intent = Intent(this, UpdateRequiredActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Starting this same activity with CLEAR_TOP and SINGLE_TOP finishes everything above the
     * running instance and sends it the intent, instead of creating a new home screen.
     */
    private fun popToRootActivity()
    {
        Log.d(localClassName, "removing back stack")
        val intent = Intent(this, FirstActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    /**
     * UI notifications are handled by exact action match and return early; everything else is
     * treated as a server event and always ends in setUI.
     */
    fun messageReceived(context: Context, intent: Intent) {
        Log.d(TAG, "message received in first Activity")
        val instance = HAActivityTracker.getSharedInstance()

        // A show request is ignored when no rewarded ad is loaded.
        if (intent.action == NotifNames.ShowRewardVideo.rawValue) {
            if (mRewardedVideoAd.isLoaded)
                mRewardedVideoAd.show()
            return
        }

        if (intent.action == NotifNames.ShowInterAd.rawValue) {
            showAdIfYouCan()
            return
        }

        if (intent.action == NotifNames.ExitParty.rawValue) {
            exitParty()
            setUI()
            return
        }


        // The "type" and "quickMaster" extras must be present; a missing one makes the non-null
        // cast throw.
        if (intent.action == NotifNames.onlineGameTypeChoosen.rawValue) {
            val type = intent.getSerializableExtra("type") as OnlineGameType
            val quick = intent.getSerializableExtra("quickMaster") as QuickMaster
            onlineGameTypeChoosen(type, quick)

            return
        }

        if (intent.action == NotifNames.OfflineGameTypeChoosen.rawValue) {
            val type = intent.getSerializableExtra("type") as OfflineGameType
            // numPlayers falls back to -1 when absent and is passed on unchanged.
            val numPlayer = intent.getIntExtra("numPlayers", -1)
            val quick = intent.getSerializableExtra("quickMaster") as QuickMaster

            val teamUp = intent.getBooleanExtra("teamUp", false)
            offlineGameTypeChoosen(type, numPlayer, quick, teamUp)

            return
        }

        if (intent.action == NotifNames.ExitGameTouched.rawValue) {
            // The game is looked up in the tracker by the id sent with the notification.
            val game_id = intent.getStringExtra("game_id")
            exitGame(HAActivityTracker.getSharedInstance().getGame(game_id))

            return
        }

        //-- Event Name
        val eventDict = intent.getSerializableExtra("event") as HashMap<String, Any>
        val event = EventNames.fromRaw(eventDict.getValue("eventName") as String)

        when (event!!) {
            EventNames.ConnectionStatus -> {
                // Connection changes go to the running online game only when the connection is
                // lost.
                if (!instance.isConnected && instance.haveOnlineGame())
                    instance.getOnlineGame().eventCame(eventDict)
            }
            EventNames.UpdateRequired -> {
                handleUpdateRequired()
            }
            // Goes to an open online game first. Otherwise, a pending making_game_event is cleared
            // and leads to the party screen when more than one user has accepted or a search is
            // running. With neither, an online GameActivity on top is finished and offline games
            // stay open.
            EventNames.UpdateMe -> {

                if (instance.haveOnlineGame()) {
                    goToOnlineGame()
                } else if (instance.making_game_event) {
                    instance.making_game_event = false

                    if (instance.accepted_users.size > 1 || instance.isSearchingForGame)
                        goToParty()
                } else {
                    val topActivity = instance.topMostActivity
                    if (topActivity is GameActivity) {
                        if (topActivity.initialGame.isOnline) {
                            topActivity.finish()
                        }
                    }
                }
            }
            EventNames.NewGame -> {
                goToOnlineGame()
            }
            // With a party, the party screen opens when a search is running, when the accepted
            // count equals the maximum for the chosen type, or when a private party type has a
            // non-leader party. Without a party, everything above this screen is closed.
            // onlineGameType must be non-null here.
            EventNames.MakingGame -> {
                if (instance.partyID != null) {
                    if (instance.isSearchingForGame)
                        goToParty()
                    else if (instance.accepted_users.size == getMaxPlayersForPartyType(instance.onlineGameType!!)
                        || ((instance.onlineGameType == OnlineGameType.PrivatePartyNormal || instance.onlineGameType == OnlineGameType.PrivatePartyTeamUp) && instance.haveNonLeaderParty())
                    )
                        goToParty()
                } else {
                    popToRootActivity()
                }
            }
            EventNames.UserInfoChanges -> {
                setProfileData()
            }
            EventNames.UpdateOtherThings -> {
                ShowRewardDialogIfNeeded()
            }
            // A registration request opens the sign-up screen marked as a first-time login.
            EventNames.Register -> {
                startActivity(Intent(this, FirstTimeSignUpActivity::class.java).putExtra("isFirstTimeLogin", true))
            }
            else -> {
            }
        }

        // Runs after every event branch, including ones with no action of their own.
        setUI()
    }

    /**
     * Resumes an existing offline game above the home screen; without one the player first picks
     * the number of players.
     */
    fun goToOfflineGame() {
        val instance = HAActivityTracker.getSharedInstance()
        if (instance.haveOfflineGame()) {
            val offGame = instance.getOfflineGame()

            popToRootActivity()
            val intent = Intent(this, GameActivity::class.java)
            intent.putExtra("game_id", offGame.game_id)
            startActivity(intent)
            setUI()
        } else {
            startActivity(Intent(this, ChooseNumberOfPlayersActivity::class.java))
        }
    }

    /**
     * Shown on the top-most activity so it appears over whatever screen is in front; the OK button
     * does nothing beyond closing the dialog.
     */
    fun showYouAreOfflineAlert() {
        val message = resources.getString(R.string.you_are_not_connected_to_the_server)
        val title = resources.getString(R.string.Offline)
        val okTitle = resources.getString(R.string.OK)
        val activity = HAActivityTracker.getSharedInstance().topMostActivity

        val adb = AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
        adb.setTitle(title)
            .setMessage(message)
            .setNeutralButton(okTitle) { _, _ -> }
            .setIcon(android.R.drawable.ic_dialog_alert)
        adb.setOnCancelListener {
            Log.d(TAG, "dialog dismissed")
        }
        adb.show()
    }

    /**
     * Same dialog as showYouAreOfflineAlert, but with the not-registered message under the same
     * "Offline" title.
     */
    fun showYouAreNotRegisteredAlert() {
        val message = resources.getString(R.string.not_registered)
        val title = resources.getString(R.string.Offline)
        val okTitle = resources.getString(R.string.OK)
        val activity = HAActivityTracker.getSharedInstance().topMostActivity

        val adb = AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
        adb.setTitle(title)
            .setMessage(message)
            .setNeutralButton(okTitle) { _, _ -> }
            .setIcon(android.R.drawable.ic_dialog_alert)
        adb.setOnCancelListener {
            Log.d(TAG, "dialog dismissed")
        }
        adb.show()
    }

    /**
     * Shown whenever a disabled account tries a gated action; OK only closes the dialog.
     */
    fun showIsDisabledAlert() {

        val message = resources.getString(R.string.disable_account_description)
        val title = resources.getString(R.string.disabled_account)
        val okTitle = resources.getString(R.string.OK)
        val activity = HAActivityTracker.getSharedInstance().topMostActivity

        val adb = AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
        adb.setTitle(title)
            .setMessage(message)
            .setNeutralButton(okTitle) { _, _ -> }
            .setIcon(android.R.drawable.ic_dialog_alert)
        adb.setOnCancelListener {
            Log.d(TAG, "dialog dismissed")
        }
        adb.show()
    }

    /**
     * Checks run in order and each failing one stops the method: not registered returns silently,
     * a disabled account gets an alert, a party too big for the type gets an error, and too few
     * coins get a purchase prompt. Only when all pass is the MakingGame event sent and the party
     * screen opened.
     */
    fun onlineGameTypeChoosen(type: OnlineGameType, quickMaster: QuickMaster) {
        val instance = HAActivityTracker.getSharedInstance()


        if (!UserUtils.isRegistered()) {
            return
        }

        if (UserUtils.getSession().isdisabled) {
            showIsDisabledAlert()
            return
        }

        // Example: with 3 accepted users and a type whose maximum is 2, the error is shown, and
        // both OK and cancel lead back to the party screen.
        if (instance.accepted_users.size > getMaxPlayersForPartyType(type)) {
            val title = resources.getString(R.string.Error)
            val message = resources.getString(R.string.party_change_error)
            val okTitle = resources.getString(R.string.OK)
            val activity = HAActivityTracker.getSharedInstance().topMostActivity

            val adb = AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
            adb.setTitle(title)
                .setMessage(message)
                .setNeutralButton(okTitle) { _, _ ->
                    goToParty()
                }
                .setIcon(android.R.drawable.ic_dialog_alert)
            adb.setOnCancelListener {
                Log.d(TAG, "dialog dismissed")
                goToParty()
            }
            adb.show()

            return
        }

        // The comparison is strict: with a fee of 100 and exactly 100 coins the game is still
        // made.
        if (UserUtils.GetFeeAmount(type, quickMaster) > UserUtils.getSession().coins) {
            val title = resources.getString(R.string.Error)
            val message = resources.getString(R.string.not_enough_coins)

            // Offers cancel, watching a video, or the shop. Cancel and dismissal return to the
            // party screen only when someone has already accepted.
            val adb = AlertDialog.Builder(HAActivityTracker.getSharedInstance().topMostActivity)
            adb.setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.Cancel) { _, _ ->
                    if (HAActivityTracker.getSharedInstance().accepted_users.size > 0) {
                        goToParty()
                    }
                }
                .setPositiveButton(R.string.watch_video) { _, _ ->
                    if (mRewardedVideoAd.isLoaded)
                        mRewardedVideoAd.show()
                }
                .setNeutralButton(R.string.buy_coins) { _, _ ->
                    val activity = HAActivityTracker.getSharedInstance().topMostActivity as FragmentActivity
                    activity.supportFragmentManager.let {
                        ShopFragment().show(it, "shopFragment")
                    }
                }
                .setIcon(android.R.drawable.ic_dialog_alert)
            adb.setOnCancelListener {
                Log.d(TAG, "dialog dismissed")
                if (HAActivityTracker.getSharedInstance().accepted_users.size > 0) {
                    goToParty()
                }
            }
            adb.show()

            return
        }

        val ev = hashMapOf<String, Any>("session_id" to UserUtils.getSession().session_id)
        // Stored before the event is sent; the MakingGame branch of messageReceived reads it with
        // !!.
        instance.onlineGameType = type
        ev["onlineGameType"] = type.rawValue
        ev["quickMaster"] = quickMaster.rawValue
        // The fee is computed again from the same type and quickMaster values used in the coin
        // check.
        ev["fee"] = UserUtils.GetFeeAmount(type, quickMaster)

        instance.sendEventWithSocket(EventNames.MakingGame, ev)

        goToParty()
    }

    /**
     * goToOfflineGame finds the new game through haveOfflineGame; if creation left no offline
     * game, it opens the player-count screen instead.
     */
    fun offlineGameTypeChoosen(type: OfflineGameType, numPlayer: Int, quickMaster: QuickMaster, teamUp: Boolean) {
        val instance = HAActivityTracker.getSharedInstance()

        instance.createOfflineGame(type, numPlayer, quickMaster, teamUp)

        goToOfflineGame()
    }

    /**
     * Every profile view is hidden first and shown again only for a registered user, so an
     * unregistered user sees none of them.
     */
    fun setProfileData() {

        progressBar.visibility = View.INVISIBLE
        nicknameTop.visibility = View.INVISIBLE
        additionalXP.visibility = View.INVISIBLE
        tv_rank.visibility = View.INVISIBLE
        country.visibility = View.INVISIBLE

        if (UserUtils.isRegistered()) {
            val instance = HAActivityTracker.getSharedInstance()

            progressBar.visibility = View.VISIBLE
            nicknameTop.visibility = View.VISIBLE
            additionalXP.visibility = View.VISIBLE
            tv_rank.visibility = View.VISIBLE
            country.visibility = View.VISIBLE

            nicknameTop.text = UserUtils.getSession().nickname

            // A coin value of -1 skips the coin animation.
            if (UserUtils.getSession().coins != -1)
                coinGroup.setCoinAnimated()

            country.text = flag(UserUtils.getSession().country)

            // XP is split into levels of 100: with xp 250 the bar shows 50 and "50/100", and the
            // rank is 250/100+1 = 3.
            val realPercentage = UserUtils.getSession().xp % 100

            progressBar.progress = realPercentage
            additionalXP.text = "$realPercentage/100"

            val rank = (UserUtils.getSession().xp / 100) +1

            tv_rank.text = "$rank"

            val url = UserUtils.getSession().url

            // The image arrives through a callback; a null bitmap keeps whatever image is already
            // shown.
            instance.getImage(url) { bitmap ->
                if (bitmap != null)
                    iv_profile.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * The "Cancel" label sits on the positive button and "Exit" on the negative one. Exit tells
     * the server (post-game disconnect if the online game is over, ExitOnlineGame otherwise) or
     * deletes the saved offline copy. It then drops the game from the tracker, cleans up its scene
     * and returns to the home screen.
     */
    fun exitGame(game: Game) {
        val title = getString(if (game.isOnline) R.string.exit_online_game else R.string.exit_offline_game)
        val message = getString(R.string.are_you_sure_you_want_to_exit_the_game)
        AlertDialog.Builder(HAActivityTracker.getSharedInstance().topMostActivity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.Cancel) { dialogInterface, _ -> }
                .setNegativeButton(R.string.Exit) { dialogInterface, _ ->

                    val instance = HAActivityTracker.getSharedInstance()
                    if (game.isOnline) {
                        if (game.isOver)
                            game.sendDisconnectFromPostGame()
                        else {
                            val ev = hashMapOf<String, Any>(
                                    "session_id" to UserUtils.getSession().session_id,
                                    "game_id" to game.game_id)
                            instance.sendEventWithSocket(EventNames.ExitOnlineGame, ev)
                        }
                    } else
                    //-- remove from defaults!!!
                        instance.removeOfflineGameFromDefaults()

                    instance.games.remove(game)
                    game.gameScene?.cleanUpScene()
                    game.gameScene = null
                    // Clears latestFinishedGame when the player exits through this dialog.
                    instance.latestFinishedGame = null

                    setUI()
                    popToRootActivity()

                    // The interstitial can appear after leaving a game only when AdsManager allows
                    // it and an ad is loaded.
                    if (AdsManager.canShowAdsAfterAbandon())
                        showAdIfYouCan()
                }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setOnCancelListener { Log.d(TAG, "dialog dismissed") }
            .show()
    }

    /**
     * Exit sends ExitParty only when a party id exists, passing that id under the "game_id" key;
     * the local party is removed either way.
     */
    fun exitParty() {
        val title = getString(R.string.exit_party)
        val message = getString(R.string.are_you_sure_you_want_to_exit)
        AlertDialog.Builder(HAActivityTracker.getSharedInstance().topMostActivity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
            .setPositiveButton(R.string.Cancel) { dialogInterface, _ -> }
            .setNegativeButton(R.string.Exit) { dialogInterface, _ ->

                val instance = HAActivityTracker.getSharedInstance()
                if (instance.partyID != null) {
                    val ev = hashMapOf<String, Any>(
                            "session_id" to UserUtils.getSession().session_id,
                    "game_id" to instance.partyID!!)

                    instance.sendEventWithSocket(EventNames.ExitParty, ev)
                }
                instance.removeParty()

                setUI()
            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setOnCancelListener { Log.d(TAG, "dialog dismissed") }
            .show()
    }

    /**
     * Profile, friends and ranking require a registered, enabled account; settings, the shop and
     * the video offer open without checks.
     */
    override fun onClick(view: View?) {

        when(view?.id)
        {
            R.id.ll_profile, R.id.nicknameTop -> {
                if (!UserUtils.isRegistered()) {
                    showYouAreNotRegisteredAlert()
                    return
                }

                if (UserUtils.getSession().isdisabled) {
                    showIsDisabledAlert()
                    return
                }

                val intent = Intent(this, ProfileActivity::class.java)
                intent.putExtra("user_id", UserUtils.getSession().user_id)
                startActivity(intent)
            }

            R.id.ll_friends ->  {
                if (!UserUtils.isRegistered()) {
                    showYouAreNotRegisteredAlert()
                    return
                }

                if (UserUtils.getSession().isdisabled) {
                    showIsDisabledAlert()
                    return
                }

                startActivity(Intent(this, FriendsActivity::class.java))

            }

            R.id.ll_ranking ->  {
                if (!UserUtils.isRegistered()) {
                    showYouAreNotRegisteredAlert()
                    return
                }

                if (UserUtils.getSession().isdisabled) {
                    showIsDisabledAlert()
                    return
                }

                startActivity(Intent(this, RankingActivity::class.java))

            }

            R.id.ll_setting ->  {
                startActivity(Intent(this, SettingActivity::class.java))
            }

            R.id.coins_button_touch, R.id.gems_button_touch -> {
                Log.i(TAG, "coins_button_touch")
                val shopFragment = ShopFragment()
                // The same shop dialog serves both buttons; the gems button only sets it to scroll
                // to gems.
                if (view.id == R.id.gems_button_touch)
                    shopFragment.scrollToGems = true

                shopFragment.show(supportFragmentManager, "shopFragment")
            }

            R.id.watch_video_icon -> {
                val newFragment = WatchVideoFragment()
                newFragment.show(supportFragmentManager, "WatchVideoFragment")
            }
        }
    }

    /**
     * Sets up the horizontal game-mode slider and routes every menu view's clicks to onClick; must
     * run before the first setUI because setUI uses sliderAdapter.
     */
    @SuppressLint("ResourceType")
    fun initViews() {
        layoutManager = LinearLayoutManager(this,
            RecyclerView.HORIZONTAL, false)
        rv_gamemodes.layoutManager = layoutManager
        ll_friends.setOnClickListener(this)
        ll_ranking.setOnClickListener(this)
        ll_setting.setOnClickListener(this)
        ll_profile.setOnClickListener(this)
        nicknameTop.setOnClickListener(this)
        coins_button_touch.setOnClickListener(this)
        gems_button_touch.setOnClickListener(this)
        watch_video_icon.setOnClickListener(this)

        sliderAdapter = SliderAdapter(this)
            rv_gamemodes.adapter = sliderAdapter
    }
    /* Testing */
    fun testButtonTouched(view: View) {
        // Only writes a log line.
        Log.d(localClassName, "testButtonTouched")
    }
    /* Cleaning Up */
    override
    /**
     * Undoes the receiver registration and the application lifecycle callbacks added in onCreate.
     */
    fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        super.onDestroy()
        application.unregisterActivityLifecycleCallbacks(HAActivityTracker.getSharedInstance())
    }

}
