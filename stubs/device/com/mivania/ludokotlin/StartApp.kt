// Plays the device for the start command: launches the app under Robolectric against the game server
// stand-in, prints what the open screens show and saves a screenshot of the top one.
package com.mivania.ludokotlin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mivania.ludokotlin.activities.FirstTimeSignUpActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val home = startApp()
        val signUp = openStarted(FirstTimeSignUpActivity::class.java)
        runFor(500)
        for (screen in listOf<Activity>(home, signUp)) {
            println("== " + screen.javaClass.simpleName)
            printTexts(screen.window.decorView)
        }
        val root = signUp.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshot.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
