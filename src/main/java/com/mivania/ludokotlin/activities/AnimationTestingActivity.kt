/*
 * Exercises CircularMusicProgressBar on a test screen. The activity registers itself as the bar's
 * listener, and onClick resets lastMoveTime. A background thread loops until the activity is
 * destroyed. Each pass posts a runnable to the main-thread handler, and that runnable sets the
 * bar, with no animation, to the time elapsed since lastMoveTime scaled so that 10 seconds equals
 * 100.
 */
package com.mivania.ludokotlin.activities

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.animation.LinearInterpolator
import androidx.appcompat.app.AppCompatActivity
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.utils.CircularMusicProgressBar
import com.mivania.ludokotlin.utils.OnCircularSeekBarChangeListener
import kotlinx.android.synthetic.main.activity_animation_testing.*

class AnimationTestingActivity : AppCompatActivity(), OnCircularSeekBarChangeListener {


    internal var pStatus = 0
    val handler = Handler()
    // Written in onClick and read inside the posted runnable, and both run on the main thread.
    var lastMoveTime = System.currentTimeMillis()

    override fun onProgressChanged(circularBar: CircularMusicProgressBar?, progress: Int, fromUser: Boolean) {
        // Logs every progress change the bar reports.
        Log.e("34",progress.toString())
    }

    override fun onClick(circularBar: CircularMusicProgressBar?) {
        Log.d(localClassName, "it was clicked")
        lastMoveTime = System.currentTimeMillis()
    }

    override fun onLongPress(circularBar: CircularMusicProgressBar?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_animation_testing)

        album_art.setImageResource(R.drawable.av1)
        album_art.setOnCircularBarChangeListener(this)
        album_art.setProgressAnimatorInterpolator(LinearInterpolator())
        album_art.isEnabled = true
        album_art.isClickable = true
        album_art.setOnClickListener ({
            Log.d(localClassName, "image touched")
        })

        // Start lengthy operation in a background thread
        Thread(Runnable {
            // The thread posts an update every 50 ms, about 20 per second, until the activity is
            // destroyed.
            while (!isDestroyed){
                pStatus += 1

                handler.post(Runnable{
                    // Elapsed milliseconds over 10000. For example, 5000 ms since the last click
                    // gives 0.5, which is sent as 50. The value keeps rising past 100 once more
                    // than 10 seconds have passed.
                    var progress = (System.currentTimeMillis() - lastMoveTime) / 10000f
                    album_art.setValueWithNoAnimation(progress*100)
                })
                // Sleep for 50 milliseconds.
                // Just to display the progress slowly
                try {
                    Thread.sleep(50)
                } catch (e: InterruptedException) {
                    // An interrupt only prints the trace, and the loop carries on until
                    // isDestroyed is true.
                    e.printStackTrace()
                }
            }
        }).start()
    }

}
