package com.mivania.ludokotlin

import android.app.Activity
import android.os.Looper
import com.mivania.ludokotlin.activities.FirstActivity
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.server.GameServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration
import java.util.Collections
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** The game server stand-in, started once per test JVM, with the app's server setting pointed at it. */
object TestServer {
    val server = GameServer()
    val url: String = server.start().also { System.setProperty("ludo.server.url", it) }
}

/** Runs the main looper, its clock in step with real time, until [done] holds. */
fun runUntil(timeoutMs: Long = 20000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}

/** Runs the main looper for [ms] of real and looper time. */
fun runFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    runUntil(ms + 5000) { System.currentTimeMillis() >= end }
}

/** How many live threads are running code of the class [name] (a screen's background loop). */
fun loopThreads(name: String) = Thread.getAllStackTraces().values.count { trace -> trace.any { it.className.substringAfterLast('.').substringBefore('$') == name } }

/** Launches the manifest's launcher activity as the device does and waits until the app has registered and settled. */
fun startApp(): FirstActivity {
    TestServer.url
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
    val home = Robolectric.buildActivity(FirstActivity::class.java).setup().get()
    val tracker = HAActivityTracker.sharedInstance
    runUntil { UserUtils.isRegistered && tracker.isUpdated && tracker.otherThingsUpdated }
    return home
}

/** Starts the app as [startApp] does and leaves the sign-up screen it asks for unopened, so the home screen is on top. */
fun startAppAtHome(): FirstActivity = startApp().also { shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities() }

/** Opens the activity that the app asked for last, as the system would. */
fun <T : Activity> openStarted(type: Class<T>): T {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    checkNotNull(intent) { "no activity was started" }
    check(intent.component?.className == type.name) { "started ${intent.component?.className}" }
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** A further player: a second device's client speaking the server's protocol over its own WebSocket. */
class TestPlayer {
    val received: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    private val socket: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(TestServer.url.replace("http", "ws") + "/ws").build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { received.add(JSONObject(text)) }
        })
    val session: JSONObject
    val userId: String get() = session.getString("user_id")

    init {
        socket.send(JSONObject().put("eventName", "register").toString())
        session = await("register").getJSONObject("session")
        send("update_me")
        await("update_me")
    }

    fun send(eventName: String, vararg fields: Pair<String, Any>) {
        val event = JSONObject().put("eventName", eventName).put("session_id", session.getString("session_id"))
        for ((key, value) in fields) event.put(key, value)
        socket.send(event.toString())
    }

    /** Runs the app's main looper until this player has received an event of that name, and takes it. */
    fun await(eventName: String, match: (JSONObject) -> Boolean = { true }): JSONObject {
        var found: JSONObject? = null
        runUntil {
            synchronized(received) { found = received.firstOrNull { it.getString("eventName") == eventName && match(it) }?.also { received.remove(it) } }
            found != null
        }
        return found!!
    }
}
