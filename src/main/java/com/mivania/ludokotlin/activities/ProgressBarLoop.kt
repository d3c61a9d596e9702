package com.mivania.ludokotlin.activities

import android.os.Handler
import com.mivania.ludokotlin.model.Game

internal class ProgressBarLoop(val activity: GameActivity, private val handler: Handler, val game: Game, val limitForMove: Double): Runnable
{
    override fun run()
    {
        // Posts a fresh update to the handler's thread every 50 ms, about 20 redraws a second,
        // until the game screen is destroyed.
        while(!activity.isDestroyed)
        {
            handler.post(ProgressBarUpdate(this))
            try {
                Thread.sleep(50)
            }catch (e:InterruptedException){
                e.printStackTrace()
            }
        }//while
    }//run()
}
