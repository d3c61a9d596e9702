/*
 * Keeps one app-wide websocket connection to the game server and holds the client state built from
 * its events: user profiles, friends, muted and blocked sets, the current party and the list of
 * games. Outgoing requests go through sendEventWithSocket on the main thread, which adds the event
 * name and API version and drops the event when not connected. Incoming text is posted to the main
 * looper, turned into a map, applied by handleMessage and then rebroadcast through
 * LocalBroadcastManager under the event name, so screens react to state that is already updated.
 * On close or failure the tracker marks itself disconnected, feeds a local ConnectionStatus event
 * through the same path and reconnects after a second. Activity and process lifecycle callbacks
 * track the resumed activity that anchors every dialog and report foreground and background
 * changes to the server.
 */
package com.mivania.ludokotlin.model

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.widget.ImageView
import android.widget.Toast

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.MyUtils.AdsManager
import com.mivania.ludokotlin.model.MyUtils.EventNames
import com.mivania.ludokotlin.model.MyUtils.MyApplication
import com.mivania.ludokotlin.model.MyUtils.fileList
import com.mivania.ludokotlin.model.MyUtils.myAssert
import com.mivania.ludokotlin.model.MyUtils.profilePicturesUrlList
import com.mivania.ludokotlin.model.MyUtils.MyJavaUtils
import com.mivania.ludokotlin.model.MyUtils.OfflineGameType
import com.mivania.ludokotlin.model.MyUtils.OnlineGameType
import com.mivania.ludokotlin.model.MyUtils.OtherConstants
import com.mivania.ludokotlin.model.MyUtils.QuickMaster
import com.mivania.ludokotlin.model.MyUtils.UserInfo
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.model.MyUtils.VersionUtils

import java.io.IOException
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * A single instance serves three roles at once: websocket listener for OkHttp, activity lifecycle
 * callback for the application, and lifecycle observer for foreground and background events. The
 * private constructor leaves the companion's instance as the only one, so all the mutable fields
 * below are shared app-wide state.
 */
class HAActivityTracker private constructor(): WebSocketListener(), Application.ActivityLifecycleCallbacks, LifecycleObserver {
    companion object {
        @JvmField val sharedInstance = HAActivityTracker()
        fun getSharedInstance() = sharedInstance
    }

    /**
     * Heuristics over Build fields; any single match counts as an emulator. Because && binds
     * tighter than ||, the brand and device test needs both to start with "generic", while every
     * other test stands alone.
     */
    fun isEmulator(): Boolean {
        return (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || "google_sdk" == Build.PRODUCT)
    }

    /**
     * A JVM system property can override the server address; without it the built-in default is
     * returned on each read.
     */
    val baseUrl: String
        get() {
            return System.getProperty("ludo.server.url", "https://game-server.example")
        }

    /**
     * Rebuilt on every read, so each connect picks up the session current at that moment. An
     * unregistered client connects with no query string and registers once the connection is up.
     */
    private val wsUrl: String
        get() {
            var url = baseUrl + "/ws"
            if (UserUtils.isRegistered()) {
                url += "?session_id=" + UserUtils.getSession().session_id
                url += "&apiVersion=" + VersionUtils.apiVersion
            }
            return url
        }

    /**
     * Becomes true only after an UpdateMe reply is applied. Connection status changes and
     * resetConnectionRequired clear it, so it means the state was refreshed over the current
     * connection.
     */
    var isUpdated = false
    /**
     * The counterpart of isUpdated for the UpdateOtherThings reply (friends, invitations, config).
     */
    var otherThingsUpdated = false
    var onlineGameType: OnlineGameType? = null
    var quickMaster: QuickMaster? = null
    var colors: MutableList<Int>? = null
    /**
     * Set from a party's searchTime field: true only while the server reports a search in
     * progress.
     */
    var isSearchingForGame = false
    var partyID: String? = null
    var inconsistency = false
    /**
     * Gates every send in sendEventWithSocket; while false, outgoing events are logged and
     * dropped, not queued.
     */
    var isConnected = false
    /**
     * FIFO of dialogs waiting their turn; alertFinished shows and removes the head.
     */
    val alertsToShow = mutableListOf<AlertDialog.Builder>()
    /**
     * Used by handleGameEvent as the target for post-game Chat, Emoji and DisconnectFromPostGame
     * events once no online game exists.
     */
    var latestFinishedGame: Game? = null

    fun sortFriendsBasedOnOnline() {
        // Orders friends by online_status descending (the comparison is negated), then nickname
        // ascending. For example statuses 1 and 0 put the status-1 friend first, and two friends
        // with equal status are ordered by nickname. Every id in friendList must have an entry in
        // userInfos, or the !! throws.
        friendList.sortWith { a, b -> if (userInfos[a]!!.online_status != userInfos[b]!!.online_status) -userInfos[a]!!.online_status.compareTo(userInfos[b]!!.online_status) else userInfos[a]!!.nickname.compareTo(userInfos[b]!!.nickname) }

    }

    /**
     * Reads the "userInfos" array from an event and stores each entry by user_id; a later entry
     * with the same id replaces the earlier one.
     */
    fun updateUserInfos(event: HashMap<String, Any>) {
        for (item in event["userInfos"] as List<HashMap<String, Any>>) {
            val userInfo = UserInfo(item)
            userInfos[userInfo.user_id] = userInfo
        }
    }

    /**
     * Shows a long toast pinned to the top of the screen using the application context, so it
     * needs no activity.
     */
    fun showANotif(title: String) {
        val toast = Toast.makeText(MyApplication.appContext, title, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.TOP, 0, 0)
        toast.show()
    }

    private var websocket: WebSocket? = null
    /**
     * Clears both update flags as well as the connection flag, unlike reconnect. The !! needs a
     * socket to exist, which connectWebsocket guarantees once it has run; reconnecting relies on
     * the listener's close or failure path scheduling connectWebsocket.
     */
    fun resetConnectionRequired() {
        Log.d(TAG, "restarting connection")
        isConnected = false
        isUpdated = false
        otherThingsUpdated = false
        websocket!!.cancel()
    }

    fun sendEventWithSocket(eventName: EventNames, event: HashMap<String, Any>) {
        // Every send must come from the main thread; the server-driven handlers reach here through
        // the main-looper posts in onOpen and onMessage.
        myAssert(Looper.myLooper() == Looper.getMainLooper())

        // Only Move events may carry a user_id, and only the login, register, ping and echo events
        // may omit session_id. Kotlin assert fires only when JVM assertions are enabled.
        if (event["user_id"] != null)
        {
            assert(eventName == EventNames.Move);
        }
        if (event["session_id"] == null)
        {
            assert(eventName == EventNames.Login || eventName == EventNames.Login2 || eventName == EventNames.Register || eventName == EventNames.PingPacket || eventName == EventNames.Echo);
        }
        // Writes the event name and API version into the caller's map before serialising, so the
        // map the caller passed in is changed.
        event["eventName"] = eventName.rawValue
        event["apiVersion"] = VersionUtils.apiVersion
        val jsonString = JSONObject(event).toString()
        if (isConnected) {
            websocket!!.send(jsonString)
        } else {
            Log.i(TAG, "websocket not connected, ignoring this event")
        }
    }

    /**
     * Cancels the current socket without touching isUpdated or otherThingsUpdated; those are
     * cleared later, when the resulting ConnectionStatus event reaches handleConnectionStatus.
     */
    fun reconnect() {
        isConnected = false
        websocket!!.cancel()
    }

    /**
     * Does nothing when there is no party; otherwise asks the server to drop who from the party
     * identified by partyID.
     */
    fun sendRemoveFromParty(who: String) {
        if (partyID != null) {
            val event = hashMapOf<String, Any>(
                "session_id" to UserUtils.getSession().session_id,
                "game_id" to partyID!!,
                "who" to who
            )

            sendEventWithSocket(EventNames.RemoveFromParty, event)
        }
    }

    /**
     * Ping carries no session_id, which sendEventWithSocket permits for PingPacket, so it also
     * works before registration.
     */
    fun sendPing(eventID: String) {
        Log.d("HAActivityTracker", "sending ping with id of $eventID")
        val event = hashMapOf<String, Any>(
                "eventID" to eventID
        )
        sendEventWithSocket(EventNames.PingPacket, event)
    }

    fun sendAllStats() {
        val event = hashMapOf<String, Any>(
                "session_id" to UserUtils.getSession().session_id
        )

        sendEventWithSocket(EventNames.AllStats, event)
    }

    fun sendRegister() {
        // Register is sent with an empty body apart from the fields sendEventWithSocket adds; the
        // reply is handled in handleRegister.
        myAssert(!UserUtils.isRegistered())
        var event = hashMapOf<String, Any>()

        sendEventWithSocket(EventNames.Register, event)
    }

    /**
     * Sent only when registered and connected; otherwise the call is a silent no-op. The profile
     * fields are nested under "value" beside the session id.
     */
    fun sendUpdateProfile(nickname: String, username: String, password: String, url: String?, image: String?, country: String?) {
        if (UserUtils.isRegistered() && isConnected) {
            val value = hashMapOf<String, Any?>(
                    "nickname" to nickname,
                    "username" to username,
                    "password" to password,
                    "url" to url,
                    "image" to image,
                    "country" to country
            )

            val event = hashMapOf<String, Any>(
                    "session_id" to UserUtils.getSession().session_id,
                    "value" to value
            )
            sendEventWithSocket(EventNames.UpdateProfile, event)
        }
    }

    /**
     * Requires an existing registration as well as a connection, so a manual login replaces an
     * already registered guest session.
     */
    fun sendLogin(username: String, password: String) {
        if (UserUtils.isRegistered() && isConnected) {
            val event = hashMapOf<String, Any>(
                "username" to username,
                "password" to password
            )
            sendEventWithSocket(EventNames.Login, event)
        }
    }

    /**
     * Unlike sendLogin it needs only a connection; handleBadSession is its only caller and uses
     * the credentials stored in the session.
     */
    private fun sendLogin2(username: String, password: String) {
        if (isConnected) {
            val event = hashMapOf<String, Any>(
                "username" to username,
                "password" to password
            )
            sendEventWithSocket(EventNames.Login2, event)
        }
    }

    fun sendGetRankingData() {
        val event = hashMapOf<String, Any>(
                "session_id" to UserUtils.getSession().session_id
        )
        sendEventWithSocket(EventNames.GetRankingData, event)
    }

    fun sendGetSomePlayers() {
        val event = hashMapOf<String, Any>(
                "session_id" to UserUtils.getSession().session_id
        )
        sendEventWithSocket(EventNames.GetSomePlayers, event)
    }

    fun sendSearch(text: String) {
        val event = hashMapOf<String, Any>(
            "session_id" to UserUtils.getSession().session_id,
            "text" to text
        )
        sendEventWithSocket(EventNames.Search, event)
    }

    /**
     * Asks the server for this user's state; handleUpdateMe applies the reply. The guard makes it
     * a no-op until a session exists.
     */
    private fun sendUpdateMe() {
        if (UserUtils.isRegistered() && isConnected) {
            val event = hashMapOf<String, Any>(
                "session_id" to UserUtils.getSession().session_id
            )
            sendEventWithSocket(EventNames.UpdateMe, event)
        }
    }

    fun sendRewardVideo() {
        val event = hashMapOf<String, Any>(
                "session_id" to UserUtils.getSession().session_id
        )

        sendEventWithSocket(EventNames.RewardVideo, event)
    }

    fun sendDailyReward() {
        val event = hashMapOf<String, Any>(
                "session_id" to UserUtils.getSession().session_id
        )

        sendEventWithSocket(EventNames.DailyReward, event)
    }

    /**
     * Reads the stored push token from defaults; an empty or missing token means nothing is sent.
     * The app's package name and a fixed "prod" environment go with it.
     */
    fun sendDeviceToken() {
        if (UserUtils.isRegistered() && isConnected) {
            val token = UserUtils.defaults.getString("token", "")!!
            if (token.isNotEmpty()) {
                val context = MyApplication.appContext
                val packageName = context.packageName
                val event = hashMapOf<String, Any>(
                        "session_id" to UserUtils.getSession().session_id,
                        "token" to token,
                        "app_id" to packageName
                )
                event["env"] = "prod"
                sendEventWithSocket(EventNames.DeviceToken, event)
            }
        }
    }

    /**
     * Both background and foreground reports are skipped silently when not registered or not
     * connected.
     */
    fun sendBackGround() {
        if (UserUtils.isRegistered() && isConnected) {
            val event = hashMapOf<String, Any>(
                    "session_id" to UserUtils.getSession().session_id
            )
            sendEventWithSocket(EventNames.WentBackGround, event)
        }
    }

    fun sendForeGround() {
        if (UserUtils.isRegistered() && isConnected) {
            val event = hashMapOf<String, Any>(
                    "session_id" to UserUtils.getSession().session_id
            )
            sendEventWithSocket(EventNames.ComeForeGround, event)
        }
    }

    var mutedUsers = mutableSetOf<String>()
    /**
     * Updates the local set first, then sends the resulting membership, so the server receives the
     * same value the set now holds. Muting an already muted id leaves the set unchanged and still
     * sends true.
     */
    fun sendMuteUsers(user_id: String, value: Boolean) {
        if (value) {
            mutedUsers.add(user_id)
        }
        else {
            mutedUsers.remove(user_id)
        }
        val event = hashMapOf<String, Any>(
                "session_id" to UserUtils.getSession().session_id,
                "to" to user_id,
                "value" to mutedUsers.contains(user_id)
        )
        sendEventWithSocket(EventNames.MuteUser, event)
    }

    var blockedUsers = mutableSetOf<String>()
    /**
     * Same pattern as sendMuteUsers but for the blocked set and the BlockUser event.
     */
    fun sendBlockUsers(user_id: String, value: Boolean) {
        if (value) {
            blockedUsers.add(user_id)
        }
        else {
            blockedUsers.remove(user_id)
        }
        val event = hashMapOf<String, Any>(
            "session_id" to UserUtils.getSession().session_id,
            "to" to user_id,
            "value" to blockedUsers.contains(user_id)
        )
        sendEventWithSocket(EventNames.BlockUser, event)
    }

    /**
     * The friend and request lists hold user ids only; names and status come from userInfos.
     */
    var friendList = mutableListOf<String>()
    var friendTheyRequest = mutableListOf<String>()
    var friendIRequest = mutableListOf<String>()
    var searchedUsers = mutableListOf<String>()
    var requested_users = mutableListOf<String>()
    var accepted_users = mutableListOf<String>()
    var making_game_event = false

    /**
     * Created once when the singleton is built and shared by the image and coin requests below.
     */
    val queue = Volley.newRequestQueue(MyApplication.appContext);

    var willSendWrongSessionOnce = false
    /**
     * Drops any saved offline game, then tries to log in again with the credentials kept in the
     * session. An unregistered client does nothing further here.
     */
    fun handleBadSession() {
        Log.d("", "Bad Session, sending login with username and password if we have")
        removeOfflineGameFromDefaults()
        if (UserUtils.isRegistered()) {
            val session = UserUtils.getSession()
            sendLogin2(session.username, session.password)
        }
    }

    /**
     * "isConnected" must be a Boolean in the event. Any status change clears both update flags, so
     * fresh UpdateMe and UpdateOtherThings replies are needed before the state counts as current.
     */
    fun handleConnectionStatus(event: HashMap<String, Any>) {
        isConnected = event["isConnected"] as Boolean
        isUpdated = false
        otherThingsUpdated = false
        Log.d("", "isConnected:" + isConnected)
        if (isConnected) {
            inconsistency = false
            // A client without a stored session registers as soon as a connection is up;
            // handleRegister then stores the session and requests UpdateMe.
            if (!UserUtils.isRegistered()) {
                sendRegister()
            }
        }
    }
    /**
     * On success the new session is stored and the socket is cancelled, so the next connect builds
     * wsUrl with the new session_id. A failed login changes nothing.
     */
    private fun handleLogin(event: HashMap<String, Any>) {
        val success = event["success"] as Boolean
        if (success) {
            val session = event["session"] as HashMap<String, Any>
            UserUtils.setRegisterData(session)
            removeOfflineGameFromDefaults()
            reconnect()
            UserUtils.setDidManuallyLogin()
        }
    }

    /**
     * On failure the stored credentials are discarded and a fresh registration is sent, so a bad
     * session ends with a new account, not a retry loop.
     */
    private fun handleLogin2(event: HashMap<String, Any>) {
        val success = event["success"] as Boolean
        if (success) {
            val session = event["session"] as HashMap<String, Any>
            UserUtils.setRegisterData(session)
            removeOfflineGameFromDefaults()
            reconnect()
            UserUtils.setDidManuallyLogin()
        }
        else {
            Log.d("","login2 unsucsessfull")
            removeOfflineGameFromDefaults()
            UserUtils.removeRegisterData()
            sendRegister()
        }
    }

    /**
     * A failed update is ignored; on success the returned session replaces the stored one.
     */
    fun handleUpdateProfile(event: HashMap<String, Any>) {
        val success = event["success"] as Boolean
        if (!success) {
            return
        }
        val session = event["session"] as HashMap<String, Any>
        UserUtils.setRegisterData(session)
        UserUtils.setDidManuallyLogin()
    }

    /**
     * Only merges the returned users into userInfos; screens pick up the ranking from the
     * broadcast sent by onMessage after this runs.
     */
    private fun handleGetRankingData(event: HashMap<String, Any>) {
        for (item in event["users"] as List<HashMap<String, Any>>) {
            val userInfo = UserInfo(item)
            userInfos[userInfo.user_id] = userInfo
        }
    }

    /**
     * Needs topMostActivity to be set, which first happens in onActivityResumed; the dialog's only
     * button simply dismisses it.
     */
    private fun showLightNotificationAlert(message: String, title: String) {
            AlertDialog.Builder(topMostActivity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(R.string.OK) { dialog, which -> dialog.dismiss() }
                .show()
    }

    private fun handleLightNotification(event: HashMap<String, Any>) {
        val message = event["message"] as String
        val title = event["title"] as String
        showLightNotificationAlert(message, title)
    }

    /**
     * Accept, decline and dismiss each send one RematchResponse; only acceptance includes the fee
     * from UserUtils.GetFeeAmount. Cancelling the dialog with back or an outside tap counts as a
     * decline.
     */
    private fun showRematchAlert(user_id: String, onlineGameType: OnlineGameType, quickMaster: QuickMaster) {
        val title = MyApplication.appContext.resources.getString(R.string.Rematch)
        // The requesting user must already be in userInfos; handleRematchRequested stores it just
        // before calling here.
        val nickname = HAActivityTracker.sharedInstance.userInfos[user_id]!!.nickname
        val message = MyApplication.appContext.resources.getString(R.string.wants_to_play_again_with_you, nickname)
        val tracker = HAActivityTracker.sharedInstance
        AlertDialog.Builder(topMostActivity, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.Accept) { dialog, which ->
                Log.d(TAG, "accept touched")
                tracker.sendEventWithSocket(EventNames.RematchResponse, hashMapOf<String, Any>(
                    "session_id" to UserUtils.getSession().session_id,
                    "onlineGameType" to onlineGameType.rawValue,
                    "quickMaster" to quickMaster.rawValue,
                    "fee" to UserUtils.GetFeeAmount(onlineGameType, quickMaster),
                    "requestingUser" to user_id,
                    "value" to true
                ))
            }
            .setNegativeButton(R.string.Decline) { dialog, which ->
                Log.d(TAG, "decline touched")
                tracker.sendEventWithSocket(EventNames.RematchResponse, hashMapOf<String, Any>(
                    "session_id" to UserUtils.getSession().session_id,
                    "onlineGameType" to onlineGameType.rawValue,
                    "quickMaster" to quickMaster.rawValue,
                    "requestingUser" to user_id,
                    "value" to false
                ))
            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setOnCancelListener { dialog ->
                Log.d(TAG, "dismiss touched")
                tracker.sendEventWithSocket(EventNames.RematchResponse, hashMapOf<String, Any>(
                    "session_id" to UserUtils.getSession().session_id,
                    "onlineGameType" to onlineGameType.rawValue,
                    "quickMaster" to quickMaster.rawValue,
                    "requestingUser" to user_id,
                    "value" to false
                ))
            }
            .show()
    }

    /**
     * Stores the requester's info first so the dialog can show their nickname. onlineGameType
     * arrives as an Int and quickMaster as a String, and both must map to known values or the !!
     * throws.
     */
    private fun handleRematchRequested(event: HashMap<String, Any>) {
        val userInfo = UserInfo(event["userInfo"] as HashMap<String, Any>)
        userInfos[userInfo.user_id] = userInfo
        val user_id = userInfo.user_id
        val onlineGameType = OnlineGameType.fromRaw(event["onlineGameType"] as Int)!!
        val quickMaster = QuickMaster.fromRaw(event["quickMaster"] as String)!!
        showRematchAlert(user_id, onlineGameType, quickMaster)
    }

    /**
     * Acceptance is only logged; a refusal shows a dialog whose title is the reason and whose
     * message is empty.
     */
    fun handleRematchResponse(event: HashMap<String, Any>) {
        val success = event["value"] as Boolean
        if (success) {
            Log.d(TAG, "user accepted your rematch request")
        }
        else {
            Log.d(TAG, "rematch wasn't successful")
            var errorMessage = event["reason"] as String
            // Matched exactly against the server's reason text; the two arrays are parallel, so
            // index i of one pairs with index i of the other.
            val possibleErrorMessages = arrayOf("User doesn't have enough coins",
                "You don't have enough coins",
                "Couldn't invite user at this time",
                "User is in another party or a game",
                "User is not online anymore",
                "You are in another party or a game",
                "User didn't accept your rematch request"
                )

            val resources = arrayOf(R.string.user_doesnt_have_enough_coins,
                R.string.you_dont_have_enough_coins,
                R.string.couldnt_invite_user_at_this_time,
                R.string.user_is_in_another_party_or_a_game,
                R.string.user_is_not_online_anymore,
                R.string.you_are_in_another_party_or_a_game,
                R.string.user_didnt_accept_your_rematch_request
            )

            // Guards the pairing: adding a reason without its string resource would shift every
            // later match.
            myAssert(resources.size == possibleErrorMessages.size, "size matters")

            // For example "User is not online anymore" sits at index 4 and becomes
            // R.string.user_is_not_online_anymore. A reason not in the list gives -1 and is shown
            // as the server sent it.
            val messageIndex = possibleErrorMessages.indexOf(errorMessage)
            if (messageIndex >= 0) {
                val resource = resources[messageIndex]
                errorMessage = MyApplication.appContext.resources.getString(resource)
            }
            showLightNotificationAlert("", errorMessage)
        }
    }

    /**
     * Applies the party snapshot, then clears local party state when no accepted users remain,
     * which is how a disbanded party is seen.
     */
    private fun handleMakingGame(event: HashMap<String, Any>) {
        updateUserInfos(event)
        handleParty(event["making_game"] as HashMap<String, Any>)
        if (accepted_users.size == 0) {
            Log.d(TAG, "party disbanded")
            removeParty()
        }
    }

    /**
     * Only merges users into userInfos; the list itself reaches screens through the broadcast.
     */
    private fun handleGetSomePlayers(event: HashMap<String, Any>) {
        for (item in event["users"] as List<HashMap<String, Any>>) {
            val userInfo = UserInfo(item)
            userInfos[userInfo.user_id] = userInfo
        }
    }

    private fun handleSearch(event: HashMap<String, Any>) {
        for (item in event["users"] as List<HashMap<String, Any>>) {
            val userInfo = UserInfo(item)
            userInfos[userInfo.user_id] = userInfo
        }
    }

    /**
     * Registration is expected to succeed. The returned session is stored before sendUpdateMe,
     * whose own guard sends only if the user now counts as registered.
     */
    private fun handleRegister(event: HashMap<String, Any>) {
        val success = event["success"] as Boolean
        assert(success)

        val session = event["session"] as HashMap<String, Any>
        UserUtils.setRegisterData(session)
        sendUpdateMe()
        removeOfflineGameFromDefaults()
    }

    /**
     * The server's lists replace the local ones wholesale. If this user is not among
     * accepted_users the party no longer concerns them, so local party state is cleared and the
     * rest is ignored.
     */
    private fun handleParty(party: HashMap<String, Any>) {
        accepted_users = party["accepted_users"] as MutableList<String>
        if (!accepted_users.contains(UserUtils.getSession().user_id)) {
            removeParty()
            return
        }
        // The party is identified by the same game id key as games, read through OtherConstants.
        partyID = party[OtherConstants.GameId.rawValue] as String
        requested_users = party["requested_users"] as MutableList<String>

        // The mere presence of searchTime means a search is running; its value is not read.
        isSearchingForGame = party["searchTime"] != null
        onlineGameType = OnlineGameType.fromRaw(party["onlineGameType"] as Int)!!
        quickMaster = QuickMaster.fromRaw(party["quickMaster"] as String)!!

        // Without server colours the default order 0, 1, 2, 3 is used.
        if (party["colors"] != null) {
            colors = party["colors"] as MutableList<Int>
        }
        else {
            colors = mutableListOf(0, 1, 2, 3)
        }
    }

    /**
     * Routes in-game events to the single online game. Only Chat, Emoji and DisconnectFromPostGame
     * may fall back to latestFinishedGame, which lets post-game screens keep receiving them.
     */
    private fun handleGameEvent(event: HashMap<String, Any>) {
        val eventName = EventNames.fromRaw(event["eventName"] as String)!!
        var game: Game? = null
        if (haveOnlineGame()) {
            game = getOnlineGame()
        }
        else if (eventName == EventNames.Chat || eventName == EventNames.Emoji || eventName == EventNames.DisconnectFromPostGame) {
            game = latestFinishedGame
        }

        if (game == null) {
            Log.d(TAG, "no game, this would be unlikely")
            return
        }
        // An event for another game_id is dropped, so a stale event cannot reach the current game.
        if (event["game_id"] as String == game.game_id) {
            game.eventCame(event)
        }
        else {
            Log.d(TAG, "from some other games?!!! unlikely")
        }
    }

    /**
     * Refreshes the session, then restores whichever context the server reports. An active game
     * replaces any online game and clears the party, an active party rebuilds party state, and
     * neither resets both. Only then is isUpdated set and the device token sent.
     */
    private fun handleUpdateMe(event: HashMap<String, Any>) {
        val userInfo = UserInfo(event["userInfo"] as HashMap<String, Any>)
        UserUtils.updateSession(userInfo)
        isSearchingForGame = false
        if (event["active_game"] != null) {
            val activeGame = event["active_game"] as HashMap<String, Any>
            updateUserInfos(activeGame)
            createOnlineGame(activeGame)
            removeParty()
        }
        else if (event["active_making_game"] != null){
            making_game_event = true
            val active_making_game = event["active_making_game"] as HashMap<String, Any>
            updateUserInfos(active_making_game)
            handleParty(active_making_game["making_game"] as HashMap<String, Any>)
        }
        else {
            resetGameData()
        }
        isUpdated = true
        sendDeviceToken()
    }

    /**
     * Replaces the friend and request lists and rebuilds the muted and blocked sets from scratch.
     * It reads the shop products from config, then shows pending invitation and friend dialogs.
     */
    private fun handleUpdateOtherThings(event: HashMap<String, Any>) {
        updateUserInfos(event)
        friendList = event["friends"] as MutableList<String>
        sortFriendsBasedOnOnline()
        friendTheyRequest = event["friend_requests"] as MutableList<String>
        friendIRequest = event["friend_i_requests"] as MutableList<String>
        mutedUsers = mutableSetOf()
        mutedUsers.addAll(event["mutedUsers"] as MutableList<String>)
        blockedUsers = mutableSetOf()
        blockedUsers.addAll(event["blockedUsers"] as MutableList<String>)
        // The safe cast leaves invitationItems null when the key is absent, and then the earlier
        // gameInvitations list is kept.
        val invitationItems = event[OtherConstants.GameInvitations.rawValue] as? MutableList<HashMap<String, Any>>
        config = event["config"] as HashMap<String, Any>
        val products = config["products"] as MutableList<HashMap<String, Any>>
        ShopProducts.setProductsFromServer(products)

        if (invitationItems != null) {
            gameInvitations = mutableListOf()
            for (item in invitationItems) {
                val gi = GameInvitation(item["from"] as String, item["game_id"] as String)
                gameInvitations.add(gi)
            }
        }
        // Invitations are shown only when no online game is running. The loop runs over a copy
        // because showGameInvitationAlert removes each invitation from gameInvitations.
        if (gameInvitations.count() > 0 && !haveOnlineGame()) {
            for (gi in gameInvitations.toMutableList()) {
                showGameInvitationAlert(gi)
            }
        }
        // Each pending incoming request gets its own dialog; the copy keeps the loop steady while
        // dialog buttons remove ids from friendTheyRequest.
        if (friendTheyRequest.count() > 0) {
            for (f in friendTheyRequest.toMutableList()) {
                showFriendAlert(f)
            }
        }
        otherThingsUpdated = true
    }
    /**
     * Invitations waiting to be shown; each is removed when its dialog appears.
     */
    var gameInvitations = mutableListOf<GameInvitation>()

    /**
     * A new game replaces any current online game and ends the party that produced it.
     */
    private fun handleNewGame(event: HashMap<String, Any>) {
        updateUserInfos(event)
        Log.d(TAG, "new game came")
        createOnlineGame(event)
        removeParty()
    }

    /**
     * Adds the friend at most once, re-sorts, and clears the id from both request lists, since the
     * request is now settled either way.
     */
    private fun handleNewFriend(event: HashMap<String, Any>) {
        val userInfo = UserInfo(event["userInfo"] as HashMap<String, Any>)
        val friend = userInfo.user_id
        userInfos[userInfo.user_id] = userInfo
        if (!friendList.contains(friend)) {
            friendList.add(friend)
        }
        sortFriendsBasedOnOnline()
        friendTheyRequest.remove(friend)
        friendIRequest.remove(friend)
    }

    /**
     * Accept adds the id to friendList locally, and the id leaves friendTheyRequest when a
     * NewFriend event reaches handleNewFriend. Decline and cancel remove the id from
     * friendTheyRequest at once. Each path sends one FriendRequestResponse.
     */
    private fun showFriendAlert(user_id: String) {
        val title = MyApplication.appContext.resources.getString(R.string.friend_request)
        val nickname = HAActivityTracker.sharedInstance.userInfos[user_id]!!.nickname
        val message = MyApplication.appContext.resources.getString(R.string.wants_to_be_friend_with_you, nickname)

        val tracker = HAActivityTracker.sharedInstance

        AlertDialog.Builder(topMostActivity, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.Accept) { dialog, which ->
                Log.d(TAG, "accept touched")
                if (!tracker.friendList.contains(user_id)) {
                    tracker.friendList.add(user_id)
                }

                tracker.sendEventWithSocket(EventNames.FriendRequestResponse, hashMapOf<String, Any>(
                    "session_id" to UserUtils.getSession().session_id,
                    "to" to user_id,
                    "value" to true
                ))
            }
            .setNegativeButton(R.string.Decline) { dialog, which ->
                Log.d(TAG, "decline touched")
                tracker.friendTheyRequest.remove(user_id)
                tracker.sendEventWithSocket(EventNames.FriendRequestResponse, hashMapOf<String, Any>(
                    "session_id" to UserUtils.getSession().session_id,
                    "to" to user_id,
                    "value" to false
                ))
            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setOnCancelListener { dialog ->
                Log.d(TAG, "dismiss touched")
                tracker.friendTheyRequest.remove(user_id)
                tracker.sendEventWithSocket(EventNames.FriendRequestResponse, hashMapOf<String, Any>(
                    "session_id" to UserUtils.getSession().session_id,
                    "to" to user_id,
                    "value" to false
                ))
            }
            .show()
    }

    /**
     * The invitation is removed from gameInvitations before the dialog shows, so a later pass over
     * the list does not show it again. Accept sends AcceptGame with true, while decline and cancel
     * send false.
     */
    private fun showGameInvitationAlert(gi: GameInvitation) {
        val title = MyApplication.appContext.resources.getString(R.string.invitation_to_a_game)
        // The inviter must be in userInfos; handleInviteToGame stores it first, while
        // UpdateOtherThings relies on updateUserInfos having run at its start.
        val nickname = HAActivityTracker.sharedInstance.userInfos[gi.from]!!.nickname
        val message = MyApplication.appContext.resources.getString(R.string.invited_you_to_a_game, nickname)

        val tracker = HAActivityTracker.sharedInstance
        gameInvitations.remove(gi)

        AlertDialog.Builder(topMostActivity, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.Accept) { dialog, which ->
                Log.d(TAG, "accept game")
                tracker.sendEventWithSocket(EventNames.AcceptGame, hashMapOf<String, Any>(
                    "session_id" to UserUtils.getSession().session_id,
                    "game_id" to gi.game_id,
                    "value" to true
                ))
            }
            .setNegativeButton(R.string.Decline) { dialog, which ->
                Log.d(TAG, "decline touched")
                tracker.sendEventWithSocket(EventNames.AcceptGame, hashMapOf<String, Any>(
                    "session_id" to UserUtils.getSession().session_id,
                    "game_id" to gi.game_id,
                    "value" to false
                ))
            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setOnCancelListener { dialog ->
                Log.d(TAG, "dismiss touched")
                tracker.sendEventWithSocket(EventNames.AcceptGame, hashMapOf<String, Any>(
                    "session_id" to UserUtils.getSession().session_id,
                    "game_id" to gi.game_id,
                    "value" to false
                ))
            }
            .show()
    }

    /**
     * Records the request once and shows the dialog every time the event arrives, even for an id
     * already pending.
     */
    private fun handleFriendRequest(event: HashMap<String, Any>) {
        val userInfo = UserInfo(event["userInfo"] as HashMap<String, Any>)
        val user_id = userInfo.user_id
        userInfos[userInfo.user_id] = userInfo
        if (!friendTheyRequest.contains(user_id)) {
            friendTheyRequest.add(user_id)
        }

        showFriendAlert(user_id)
    }

    /**
     * Mirrors a mute change made elsewhere for this account into the local set without sending
     * anything back.
     */
    private fun handleNewMuted(event: HashMap<String, Any>) {
        val userInfo = UserInfo(event["userInfo"] as HashMap<String, Any>)
        val user_id = userInfo.user_id
        userInfos[userInfo.user_id] = userInfo

        if (event["value"] as Boolean) {
            mutedUsers.add(user_id)
        }
        else {
            mutedUsers.remove(user_id)
        }
    }

    private fun handleNewBlocked(event: HashMap<String, Any>) {
        val userInfo = UserInfo(event["userInfo"] as HashMap<String, Any>)
        val user_id = userInfo.user_id
        userInfos[userInfo.user_id] = userInfo

        if (event["value"] as Boolean) {
            blockedUsers.add(user_id)
        }
        else {
            blockedUsers.remove(user_id)
        }
    }

    /**
     * An invitation arriving live is shown at once, whether or not a game is running.
     */
    private fun handleInviteToGame(event: HashMap<String, Any>) {
        val userInfo = UserInfo(event["userInfo"] as HashMap<String, Any>)
        userInfos[userInfo.user_id] = userInfo

        val game_id = event["game_id"] as String

        showGameInvitationAlert(GameInvitation(userInfo.user_id, game_id))
    }

    private fun handlePingPacket(event: HashMap<String, Any>) {
    }

    /**
     * A change to this user also refreshes the stored session. Both change flags are computed
     * against the old entry before it is overwritten. For example, a first-seen user (existing
     * null) sets both flags, while a change only to coins sets the profile flag but not the online
     * flag.
     */
    fun handleUserInfoChanges(event: HashMap<String, Any>) {
        val userInfo = UserInfo(event["userInfo"] as HashMap<String, Any>)
        val user_id = userInfo.user_id

        if (userInfo.user_id == UserUtils.getSession().user_id) {
            UserUtils.updateSession(userInfo)
        }

        val existing = userInfos[user_id]
        val is_online_status_or_profile_info_changed = existing == null || existing.online_status != userInfo.online_status
                || existing.nickname != userInfo.nickname
                || existing.url != userInfo.url
                || existing.country != userInfo.country
                || existing.coins != userInfo.coins
                || existing.gems != userInfo.gems

        val is_online_status_changed = existing == null || existing.online_status != userInfo.online_status
        userInfos[userInfo.user_id] = userInfo

        sortFriendsBasedOnOnline()

        // Only a running online game with a scene that includes this user is notified; the status
        // callback and the info callback fire independently.
        if (haveOnlineGame()) {
            val game = getOnlineGame()
            if (game.gameScene != null) {
                if (game.user_ids.contains(user_id)) {
                    if (is_online_status_changed) {
                        game.gameScene?.userOnlineStatusDidChanged(user_id)
                    }
                    if (is_online_status_or_profile_info_changed) {
                        game.gameScene?.userInfoChanges(game, user_id)
                    }
                }
            }
        }
    }

    private fun handleRewardVideo(event: HashMap<String, Any>) {
        val success = event["success"] as Boolean
        if (success) {
            Log.d(TAG, "video Rewarded")
        }
        else {
            Log.d(TAG, "video Not Rewarded!!!!!!")
        }
    }

    /**
     * Only a successful reply marks today's reward as claimed; a refusal is only logged.
     */
    private fun handleDailyReward(event: HashMap<String, Any>) {
        val success = event["success"] as Boolean
        if (success) {
            Log.d(TAG, "Daily Rewarded")
            UserUtils.setRewardedToday()
        }
        else {
            Log.d(TAG, "Daily Not Rewarded!!!!!!")
        }
    }

    /**
     * Profile cache keyed by user_id and filled by most incoming events. Entries are replaced but
     * never removed here.
     */
    var userInfos = hashMapOf<String, UserInfo>()

    /**
     * True when the url matches a picture bundled in the app's assets.
     */
    fun haveImage(url: String) : Boolean {
        return profilePicturesUrlList.contains(url)
    }
    /**
     * profilePicturesUrlList and fileList are parallel, so the url's index picks the asset file
     * name. Call only after haveImage, since an unknown url gives -1 and the list lookup throws. A
     * read failure returns null.
     */
    fun getImageFromFile(url: String) : Bitmap? {
        val index = profilePicturesUrlList.indexOf(url)
        val filename = fileList[index]
        val context = MyApplication.appContext
        val mngr = context.assets
        var bitmap: Bitmap? = null
        try {
            bitmap = mngr.open(filename).use { BitmapFactory.decodeStream(it) }
        } catch (ex: IOException) {
            return null
        }
        return bitmap
    }
    /**
     * In-memory cache of downloaded pictures keyed by the relative url, kept for the life of the
     * process.
     */
    var savedImages = hashMapOf<String, Bitmap>()
    /**
     * Checks bundled assets first, then the memory cache, and only then downloads from baseUrl
     * plus the relative url. The handler gets null when the download fails, and each path calls it
     * exactly once.
     */
    fun getImage(url: String, completionHandler: (Bitmap?)->Unit) {
        if (haveImage(url)) {
            completionHandler(getImageFromFile(url))
            return
        }
        else if(savedImages[url] != null) {
            completionHandler(savedImages[url])
            return
        }
        val url_ = HAActivityTracker.sharedInstance.baseUrl + url
        // Volley scales the result to at most 1000 by 1000 and decodes it as ARGB_4444, which
        // halves memory against ARGB_8888. Listeners run on the main thread.
        val request = ImageRequest(url_,
            Response.Listener<Bitmap> { response ->
                savedImages[url] = response
                completionHandler(response)
            }, 1000, 1000, ImageView.ScaleType.CENTER, Bitmap.Config.ARGB_4444,
            Response.ErrorListener {
                Log.d(TAG, "image loading didn't work!")
                completionHandler(null)
            })
        queue.add(request)
    }

    internal val TAG: String = "WebSocket"

    /**
     * Sends a plain GET with user_id, coins and gems in the query string; the handler gets true
     * for any successful response and false on a network or HTTP error.
     */
    fun addCoin(coins: Int, gems: Int, completionHandler: (Boolean) -> Unit) {
        val url_ = HAActivityTracker.sharedInstance.baseUrl + "/add_coins?user_id=" + UserUtils.getSession().user_id + "&coins=" + coins + "&gems=" + gems

        val request = StringRequest(url_,
                Response.Listener<String> { completionHandler(true) },
                Response.ErrorListener { completionHandler(false) })
        queue.add(request)
    }

    /**
     * OkHttp calls this on its own thread, so the work is posted to the main looper, where
     * sendEventWithSocket requires it to run. The socket reference is stored before OnOpenRunnable
     * runs, and the Echo that follows goes out only if isConnected is true by then.
     */
    override fun onOpen(webSocket: WebSocket?, response: okhttp3.Response?) {
        var handler = Handler(Looper.getMainLooper())

        handler.post( {
            if (webSocket != null) {
                websocket = webSocket
                OnOpenRunnable(this, handler).run()
                val event = hashMapOf<String, Any>(
                    "eventName" to EventNames.Echo.rawValue,
                    "data" to "connection connected from android with apiVerion:" + VersionUtils.apiVersion,
                    "apiVerion" to VersionUtils.apiVersion
                )
                sendEventWithSocket(EventNames.Echo, event)
            }
            else {
                Log.i(TAG, "could'tnt create WebSocket from android")
            }
        })
    }

    /**
     * Runs on an OkHttp thread. A local ConnectionStatus event is applied through handleMessage
     * and broadcast like a server event, so screens see the disconnect, and a new connection is
     * tried after 1000 ms.
     */
    override fun onClosed(webSocket: WebSocket?, code: Int, reason: String?) {
        isConnected = false
        Log.i(TAG, "onClosed : " + code + " / " + reason)
        val event = hashMapOf<String, Any>(
            "eventName" to EventNames.ConnectionStatus.rawValue,
            "isConnected" to false
        )
        handleMessage(event)
        val intent = Intent(EventNames.ConnectionStatus.rawValue)
        intent.putExtra("event", event)
        LocalBroadcastManager.getInstance(MyApplication.appContext).sendBroadcast(intent)
        // Each retry creates its own Timer, and connectWebsocket then runs on that timer's thread.
        Timer().schedule(object: TimerTask() {
            override fun run() {
                connectWebsocket()
            }
        }, 1000)
    }

    /**
     * Same recovery path as onClosed: mark disconnected, publish the local status event, retry in
     * one second.
     */
    override fun onFailure(webSocket: WebSocket?, t: Throwable?, response: okhttp3.Response?) {
        isConnected = false
        Log.i(TAG, "onFailure")
        Log.i(TAG, "$t")
        Log.i(TAG, "$response")

        val event = hashMapOf<String, Any>(
            "eventName" to EventNames.ConnectionStatus.rawValue,
            "isConnected" to false
        )
        handleMessage(event)
        val intent = Intent(EventNames.ConnectionStatus.rawValue)
        intent.putExtra("event", event)
        LocalBroadcastManager.getInstance(MyApplication.appContext).sendBroadcast(intent)
        Timer().schedule(object: TimerTask() {
            override fun run() {
                connectWebsocket()
            }
        }, 1000)
    }

    /**
     * isConnected must already be false. Each attempt uses a fresh OkHttpClient and registers this
     * instance as the listener.
     */
    fun connectWebsocket() {
        Log.d(TAG, "connectWebsocket")
        myAssert(!isConnected)

        val client = OkHttpClient()
        var ws = wsUrl
        // Turns the http scheme into ws, so an https base becomes wss; the replacement applies to
        // every "http" in the string.
        ws = ws.replace("http", "ws")
        val request = Request.Builder().url(ws).build()
        websocket = client.newWebSocket(request, this)
        // Shutting down the dispatcher's executor lets the already-enqueued connect finish but
        // refuses new tasks on it, so clients left by earlier attempts hold no idle threads.
        client.dispatcher().executorService().shutdown()
    }

    private fun handleUpdateRequired() {
    }

    /**
     * The one dispatch point for both server and locally built events. Names listed with a bare
     * return are known but need no state change here; screens still receive them through the
     * broadcast in onMessage.
     */
    internal fun handleMessage(event: HashMap<String, Any>) {
        val eventNameString = event["eventName"] as String
        val eventName = EventNames.fromRaw(eventNameString)
        myAssert(eventName != null)
        if (eventName != null) {
            when (eventName) {
                EventNames.Inconsistency -> return
                EventNames.Welcome -> return
                EventNames.Time -> return
                EventNames.ConnectionStatus -> handleConnectionStatus(event)
                EventNames.UpdateRequired -> handleUpdateRequired()
                // The server can force a fresh connection; cancelling the socket leads to the
                // reconnect path in onClosed or onFailure.
                EventNames.RefreshRequired -> reconnect()
                EventNames.UpdateOtherThings -> handleUpdateOtherThings(event)
                EventNames.UpdateMe -> handleUpdateMe(event)
                EventNames.NewGame -> handleNewGame(event)
                EventNames.AcceptGame -> return
                EventNames.Confirm -> return
                EventNames.FindGame -> return
                EventNames.Register -> handleRegister(event)
                EventNames.Login -> handleLogin(event)
                EventNames.Login2 -> handleLogin2(event)
                EventNames.FBConnect -> return
                EventNames.NewFriend -> handleNewFriend(event)
                EventNames.AllStats -> return
                EventNames.FriendRequest -> handleFriendRequest(event)
                EventNames.MuteUser -> handleNewMuted(event)
                EventNames.BlockUser -> handleNewBlocked(event)
                EventNames.UserInfoChanges -> handleUserInfoChanges(event)
                EventNames.MakingGame -> handleMakingGame(event)
                EventNames.InviteToGame -> handleInviteToGame(event)
                EventNames.GetSomePlayers -> handleGetSomePlayers(event)
                EventNames.Search -> handleSearch(event)
                // All in-game event kinds share one route, which checks the game id before passing
                // the event to the game.
                EventNames.Move -> handleGameEvent(event)
                EventNames.Emoji -> handleGameEvent(event)
                EventNames.Chat -> handleGameEvent(event)
                EventNames.DisableAuto -> handleGameEvent(event)
                EventNames.DisconnectFromPostGame -> handleGameEvent(event)
                EventNames.GameResult -> handleGameEvent(event)
                EventNames.Abandon -> handleGameEvent(event)
                EventNames.LightNotification -> handleLightNotification(event)
                EventNames.ChatMessage -> return
                EventNames.GetChannelEvents -> return
                EventNames.PingPacket -> handlePingPacket(event)
                EventNames.UpdateProfile -> handleUpdateProfile(event)
                EventNames.BadSession -> handleBadSession()
                EventNames.GetRankingData -> handleGetRankingData(event)
                EventNames.RematchRequested -> handleRematchRequested(event)
                EventNames.RematchResponse -> handleRematchResponse(event)
                EventNames.DailyReward -> handleDailyReward(event)
                EventNames.RewardVideo -> handleRewardVideo(event)
                else -> {
                    Log.i(TAG, "Didn't handle eventName")
                    assert(false)
                }
            }
            return
        }
        Log.i(TAG, "Didn't handle eventName")
        assert(false)
    }

    /**
     * Parsing and handling happen on the main thread. handleMessage runs before the broadcast, so
     * receivers already see the updated tracker state. Unknown event names are logged and neither
     * handled nor broadcast.
     */
    override fun onMessage(webSocket: WebSocket?, text: String?) {
        var handler = Handler(Looper.getMainLooper())

        handler.post( {
            // The payload may carry session credentials, so only its size is logged
            Log.i(TAG, "Receiving : " + (text?.length ?: 0) + " chars")
            // text must hold a JSON object; MyJavaUtils.jsonToMap turns it into the map that every
            // handler reads.
            val JsonObj = JSONObject(text)
            val event = MyJavaUtils.jsonToMap(JsonObj)
            val eventNameString = event["eventName"] as String
            val eventName = EventNames.fromRaw(eventNameString)
            if (eventName != null) {
                handleMessage(event)
                // The intent action is the raw event name, and the whole map rides along as the
                // "event" extra.
                val intent = Intent(eventName.rawValue)
                intent.putExtra("event", event)
                LocalBroadcastManager.getInstance(MyApplication.appContext).sendBroadcast(intent)
            } else {
                Log.d(TAG, "Unknown eventName")
            }
        })
    }

    /**
     * Holds at most one online and one offline game; the getters below assert that no second match
     * exists.
     */
    var games = mutableListOf<Game>()
    /**
     * Server configuration from the last UpdateOtherThings; its "products" entry feeds the shop.
     */
    var config = hashMapOf<String, Any>()

    /**
     * Team play requires exactly four players. The game is saved to defaults synchronously right
     * after it is added.
     */
    fun createOfflineGame(type: OfflineGameType, numPlayer: Int, quickMaster: QuickMaster, teamUp: Boolean) : Game {
        myAssert(!teamUp || numPlayer == 4)

        // The user's own id always takes the first seat and placeholder names fill the rest. For
        // example a two-player local game keeps the user's id and "Player 1", while a three-player
        // bot game adds "Bot 1" and "Bot 2".
        val user_ids = if (type == OfflineGameType.Local) arrayOf(UserUtils.getSession().user_id, "Player 1", "Player 2", "Player 3") else arrayOf(UserUtils.getSession().user_id, "Bot 1", "Bot 2", "Bot 3")
        val game = Game(true, type, quickMaster, user_ids.copyOfRange(0, numPlayer), teamUp)
        games.add(game)
        saveOfflineGame(true)
        return game
    }

    /**
     * Linear scan that throws NullPointerException when no game has the id.
     */
    fun getGame(game_id: String) : Game{
        var result: Game? = null
        for (game in games) {
            if (game.game_id == game_id) {
                myAssert(result == null)
                result = game
            }
        }
        if (result != null) {
            return result
        }
        else {
            throw NullPointerException()
        }
    }

    /**
     * Throws when there is no online game, so callers check haveOnlineGame first.
     */
    fun getOnlineGame() : Game {
        var result: Game? = null
        for (game in games) {
            if (game.isOnline) {
                myAssert(result == null)
                result = game
            }
        }
        if (result != null) {
            return result
        }
        else {
            throw NullPointerException()
        }
    }

    /**
     * Throws when there is no offline game; callers guard with haveOfflineGame.
     */
    fun getOfflineGame() : Game {
        var result: Game? = null
        for (game in games) {
            if (!game.isOnline) {
                myAssert(result == null)
                result = game
            }
        }
        if (result != null) {
            return result
        }
        else {
            throw NullPointerException()
        }
    }

    /**
     * The party leader is the first accepted user. For example, with accepted users [A, B], A sees
     * a leader party.
     */
    fun haveLeaderParty() : Boolean {
        return partyID != null && accepted_users.count() > 0 && (accepted_users[0] == UserUtils.getSession().user_id)
    }

    /**
     * Needs at least two accepted users with someone else first. With [A, B], B sees a non-leader
     * party, while a lone member who is not first does not count.
     */
    fun haveNonLeaderParty() : Boolean {
        return partyID != null && accepted_users.count() > 1 && (accepted_users[0] != UserUtils.getSession().user_id)
    }

    fun haveOnlineGame() : Boolean {
        for (game in games) {
            if (game.isOnline) {
                return true
            }
        }
        return false
    }

    fun haveOfflineGame() : Boolean {
        for (game in games) {
            if (!game.isOnline) {
                return true
            }
        }
        return false
    }

    /**
     * Clears every party field; colors becomes empty here, while handleParty falls back to 0 to 3
     * when the server sends none.
     */
    fun removeParty() {
        isSearchingForGame = false
        partyID = null
        accepted_users = mutableListOf()
        requested_users = mutableListOf()
        colors = mutableListOf()
    }

    /**
     * Ends the party and any online game; the scene is finished before the game is removed and is
     * cleaned up afterwards.
     */
    fun resetGameData() {
        removeParty()
        if (haveOnlineGame()) {
            val game = getOnlineGame()
            if (game.gameScene != null) {
                game.gameScene!!.finish()
            }
            games.remove(game)
            game.gameScene?.cleanUpScene()
            myAssert(!haveOnlineGame())
        }
    }

    /**
     * Any existing online game is removed and its scene shut down before the new Game is built
     * from the event, keeping a single online game.
     */
    fun createOnlineGame(event: HashMap<String, Any>) {
        if (haveOnlineGame()) {
            val game = getOnlineGame()
            games.remove(game)

            game.gameScene?.finish()
            game.gameScene?.cleanUpScene()
            myAssert(!haveOnlineGame())
        }
        val game = Game(event)
        games.add(game)
    }

    /**
     * Clears both the saved copy and the in-memory offline game; commit writes synchronously.
     */
    fun removeOfflineGameFromDefaults() {
        val editor = UserUtils.defaults.edit()
        editor.remove("offline_game")

        if (haveOfflineGame()) {
            val game = getOfflineGame()
            games.remove(game)
        }
        editor.commit()
    }

    /**
     * sync chooses between a blocking commit and a background apply; with no offline game the
     * stored key is removed instead.
     */
    fun saveOfflineGame(sync: Boolean) {
        val editor = UserUtils.defaults.edit()
        if (haveOfflineGame()) {
            val game = getOfflineGame()
            editor.putString("offline_game", game.getJSONGame())
        }
        else {
            editor.remove("offline_game")
            editor.commit()
        }
        if (sync) {
            editor.commit()
        }
        else {
            editor.apply()
        }
    }

    /**
     * Builds an offline game from stored JSON through the same map conversion that onMessage uses,
     * then adds it to games.
     */
    fun createOfflineGameFromString(s: String) {
        val JsonObj = JSONObject(s)
        val summaryDict = MyJavaUtils.jsonToMap(JsonObj)
        val game = Game(summaryDict)
        games.add(game)
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
        if (activity != null) {
            Log.d(activity.localClassName, " onActivityCreated")
        }
    }

    /**
     * Runs on the start event of the lifecycle this observer is registered with. It reports the
     * foreground to the server, clears all of the app's notifications and restarts the ad counters
     * for the new session.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        // app moved to foreground
        sendForeGround()

        val context = MyApplication.appContext
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.cancelAll()
        AdsManager.cntAdsShownForThisSession = 0
        AdsManager.lastTimeShownAds = Date()
    }

    /**
     * Reports the move to the server; nothing is sent when not registered or not connected.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        // app moved to background
        sendBackGround()
    }

    override fun onActivityDestroyed(activity: Activity?) {
        if (activity != null) {
            Log.d(activity.localClassName, " onActivityDestroyed")
        }
    }

    override fun onActivityPaused(activity: Activity?) {
    }

    /**
     * Records the resumed activity as the anchor for all dialogs. Ad activities are skipped so
     * dialogs do not attach to an ad screen that is about to close.
     */
    override fun onActivityResumed(activity: Activity?) {
        if (activity != null) {
            if (activity is com.google.android.gms.ads.AdActivity) {
                return
            }
            topMostActivity = (activity)
            Log.d(activity.localClassName, " onActivityResumed")
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity?) {
    }

    override fun onActivityStopped(activity: Activity?) {
    }

    /**
     * lateinit: any dialog shown before the first onActivityResumed throws
     * UninitializedPropertyAccessException.
     */
    lateinit var topMostActivity: Activity

    /**
     * Shows the oldest queued dialog, if any; callers invoke this after a dialog closes so the
     * queued dialogs appear one at a time.
     */
    fun alertFinished() {
        if (alertsToShow.isNotEmpty()) {
            val alertToShow = alertsToShow[0]
            alertsToShow.removeAt(0)
            alertToShow.show()
        }
    }

    // Runs after every property above has been initialised
    init {
        // Since sharedInstance is built when the companion first loads, the first access to the
        // tracker starts the connection.
        connectWebsocket()
    }
}
