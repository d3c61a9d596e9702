package com.mivania.ludokotlin.offline

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.activities.AnimationTestingActivity
import com.mivania.ludokotlin.activities.LearnAnimation
import com.mivania.ludokotlin.loopThreads
import com.mivania.ludokotlin.runFor
import com.mivania.ludokotlin.runUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DevScreensTest {
    @Test
    fun diceRollAndProgressRingRun() {
        val learn = Robolectric.buildActivity(LearnAnimation::class.java).setup().get()
        val dice = learn.findViewById<ImageView>(R.id.dice)
        runUntil { dice.hasOnClickListeners() }
        val size = dice.width
        dice.performClick()
        // the dice swells while it rolls and lands on a face of its own size
        assertTrue(dice.layoutParams.width > size)
        runFor(1500)
        assertEquals(size, dice.layoutParams.width)
        assertEquals(size, (dice.drawable as BitmapDrawable).bitmap.width)

        // the ring fills with the time since the last tap, and a tap empties it
        val ring = Robolectric.buildActivity(AnimationTestingActivity::class.java).setup().get()
        fun progress() = ShadowLog.getLogsForTag("34").last().msg.toInt()
        runFor(1000)
        val filled = progress()
        assertTrue(filled >= 5)
        ring.findViewById<View>(R.id.album_art).performClick()
        runFor(200)
        assertTrue(progress() < filled)

        // turning the device makes a new screen; the old one's ring loop ends with it
        ring.recreate()
        runFor(300)
        assertEquals(1, loopThreads("AnimationTestingActivity"))
    }
}
