/*
 * Exercises the server notices that HAActivityTracker handles. The app first starts against an
 * unreachable port, so the profile, friends and ranking buttons only report that the player is not
 * registered. Once the test server's url is set, the app registers, syncs and sends its push
 * token. Events are then fed straight into the tracker's message handler: a light notification, an
 * update-required notice, a bad session that logs in again, and an update that disables the
 * account. In between, the test checks the foreground flag that other players see as the app goes
 * to the background and comes back.
 */
package com.mivania.ludokotlin.social

import android.view.View
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.iid.FirebaseInstanceId
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.TestPlayer
import com.mivania.ludokotlin.TestServer
import com.mivania.ludokotlin.activities.FirstActivity
import com.mivania.ludokotlin.activities.FirstTimeSignUpActivity
import com.mivania.ludokotlin.activities.UpdateRequiredActivity
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.openStarted
import com.mivania.ludokotlin.runFor
import com.mivania.ludokotlin.runUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class ServerNoticesJobTest {
    /**
     * A getter, so each use reads the current shared instance instead of one captured when the
     * test object was built.
     */
    private val tracker get() = HAActivityTracker.sharedInstance

    /** What the socket hands the app when the server sends [event]. */
    private fun serverSends(event: JSONObject) = tracker.onMessage(null, event.toString())

    @Test
    fun noticesFromTheServerReachTheUser() {
        // the first start finds no server: the player is not registered
        System.setProperty("ludo.server.url", TestServer.url.replaceAfterLast(':', "1"))
        // Every media file reports a 100 ms duration and no preparation delay, so the app's sounds
        // can load under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        // the system starts the manifest's providers with the process; Robolectric only on first use
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        // setup takes FirstActivity through create, start and resume, and the controller is kept
        // for pausing and resuming it later.
        val launch = Robolectric.buildActivity(FirstActivity::class.java).setup()
        val home = launch.get()
        val places = listOf(R.id.ll_profile, R.id.ll_friends, R.id.ll_ranking)
        for (id in places) {
            home.findViewById<View>(id).performClick()
            // Each button must bring its own alert; dismissing it clears the screen for the next
            // button.
            assertEquals(home.getString(R.string.not_registered), alertMessage())
            alert()!!.dismiss()
        }
        // the server is reached: the app registers and sends its push token
        System.setProperty("ludo.server.url", TestServer.url)
        // Waits until a session exists and both of the tracker's sync flags are set.
        runUntil { UserUtils.isRegistered && tracker.isUpdated && tracker.otherThingsUpdated }
        // Registering starts the sign-up screen; it is finished at once and home is resumed by
        // hand, the same steps home() takes.
        val signUp = openStarted(FirstTimeSignUpActivity::class.java).apply { finish() }
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home)
        val me = UserUtils.session
        // The server must hold the same token that the Firebase instance id reports for this
        // device.
        runUntil { TestServer.server.deviceToken(me.user_id) == FirebaseInstanceId.getInstance().instanceId.result!!.token }

        serverSends(JSONObject().put("eventName", "LightNotification").put("title", "News").put("message", "Hello"))
        // The event's title and message become the alert's title and message.
        runUntil { alertTitle() == "News" && alertMessage() == "Hello" }

        serverSends(JSONObject().put("eventName", "UpdateRequired"))
        // The short run lets the handler start the screen before openStarted looks for it.
        runFor(100)
        val update = openStarted(UpdateRequiredActivity::class.java)

        // a bad session logs in again with the stored username and password
        UserUtils.setRegisterData(HashMap(mapOf("session_id" to "stale", "user_id" to me.user_id, "username" to me.username,
            "nickname" to me.nickname, "url" to me.url, "password" to me.password, "game_won" to 0, "game_lost" to 0, "xp" to 0, "country" to me.country)))
        // The session just stored has a stale id but the real username and password, so BadSession
        // must lead to a new login.
        serverSends(JSONObject().put("eventName", "BadSession"))
        // The new login must give back the session_id captured before the stale one was stored.
        runUntil { UserUtils.session.session_id == me.session_id }
        // After the fixed wait, the test also waits until the tracker has synced again after the
        // new login.
        runFor(1500)
        runUntil { tracker.isUpdated }

        // the app reports going to the background and coming back
        val other = TestPlayer()
        // Asks the server through another player's search and reads the foreground field of the
        // first user it returns.
        fun foreground(): String {
            other.send("search", "text" to me.username)
            return other.await("search").getJSONArray("users").getJSONObject(0).getString("foreground")
        }
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // The update and sign-up screens are paused and stopped by hand, so that with home stopped
        // next the whole app is in the background.
        for (screen in listOf(update, signUp)) {
            instrumentation.callActivityOnPause(screen)
            instrumentation.callActivityOnStop(screen)
        }
        launch.pause().stop()
        runFor(1000)
        // The server reports "0" while every screen is stopped and "1" once home has started and
        // resumed.
        assertEquals("0", foreground())
        launch.start().resume()
        runFor(300)
        assertEquals("1", foreground())

        // a disabled account
        serverSends(JSONObject().put("eventName", "UpdateProfile").put("success", true)
            .put("session", JSONObject(mapOf("session_id" to me.session_id, "user_id" to me.user_id, "username" to me.username,
                "nickname" to me.nickname, "url" to me.url, "password" to me.password, "game_won" to 0, "game_lost" to 0, "xp" to 0,
                "country" to me.country, "isdisabled" to true))))
        // The short run lets the UpdateProfile event, whose session has isdisabled set to true,
        // reach the app before the buttons are tried.
        runFor(100)
        for (id in places) {
            home.findViewById<View>(id).performClick()
            // Each of the three buttons now shows the disabled-account description.
            assertEquals(home.getString(R.string.disable_account_description), alertMessage())
        }
    }
}
