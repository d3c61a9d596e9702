package com.mivania.ludokotlin.social

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.mivania.ludokotlin.activities.FirstActivity
import com.mivania.ludokotlin.activities.FirstTimeSignUpActivity
import com.mivania.ludokotlin.openStarted
import com.mivania.ludokotlin.startApp
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Starts the app and backs out of the first-time sign-up screen, leaving the home screen on top. */
fun home(): FirstActivity = startApp().also {
    openStarted(FirstTimeSignUpActivity::class.java).finish()
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(it)
}

/** Clicks the view [id] of [from] and opens the screen it starts. */
fun <T : Activity> Activity.tap(id: Int, type: Class<T>): T {
    findViewById<View>(id).performClick()
    return openStarted(type)
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The list's rows after a layout pass. */
fun rows(list: RecyclerView): List<View> {
    list.measure(0, 0)
    list.layout(0, 0, 1000, 4000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

fun alert(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()
fun alertMessage() = alert()?.let { shadowOf(it).message?.toString() }
fun alertTitle() = alert()?.let { shadowOf(it).title?.toString() }
