/*
 * Collects app-wide helpers: avatar file paths, nested-list copying, resource-ID-to-URI
 * conversion, dp/px scaling, and lookups from Emojis values to sound resources, display strings
 * and a fixed picker order. The sound on/off flag is kept under the "haveSound" key in
 * UserUtils.defaults, and haveSound and setSound share that key. playSound builds its data source
 * with resourceToUri, prepares and plays on a background task, and returns its callback to the
 * main thread. getSoundFileFromEmoji works only for emojis that isEmojiSound accepts, so callers
 * check isEmojiSound first.
 */
package com.mivania.ludokotlin.model.MyUtils

import android.content.ContentResolver
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.mivania.ludokotlin.R

// Assertion checks are disabled; this is a no-op.
fun myAssert(value : Boolean, message : String = ""){
}

/**
 * This getter runs on every read and rebuilds the list from fileList, giving paths such as
 * "/profile_pictures/base/av40.png".
 */
val profilePicturesUrlList : List<String> get() {
    return fileList.map {fileName ->
        "/profile_pictures/base/${fileName}"
    }
}

/**
 * The range is inclusive, so this yields av40.png through av64.png, and each read builds a new
 * list.
 */
val fileList : List<String> get() {
    val arr = mutableListOf<String>()
    for (i in 40..64){
        arr.add("av$i.png")
    }
    return arr
}

/**
 * Each row is copied into its own mutable list, so changing a row in the result leaves the source
 * rows as they were.
 */
fun copy2DList(ar : List<List<Int>>) = ar.map {it.toMutableList() }

fun resourceToUri(context: Context, resID: Int): Uri {
    return Uri.parse(
        ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + context.resources.getResourcePackageName(resID)
                + '/' + context.resources.getResourceTypeName(resID)
                + '/' + context.resources.getResourceEntryName(resID)
    )
}


/**
 * If the key has never been written, this returns true, so sound starts enabled.
 */
fun haveSound() : Boolean = UserUtils.defaults.getBoolean("haveSound", true)
fun setSound(value : Boolean){
    val editor = UserUtils.defaults.edit()
    editor.putBoolean("haveSound", value)
    // commit writes to storage synchronously before it returns.
    editor.commit()
}

/**
 * The haveSound flag is not checked here. Setup runs on AsyncTask's shared executor and playback
 * starts only after asynchronous preparation, so this call returns before any sound plays.
 */
fun playSound(context : Context, file: Int, completionHandler : (() -> Unit)? = null){
    // The Handler is bound to the main looper whatever thread calls this, so completionHandler
    // always runs on the UI thread.
    val uiHandler = Handler(Looper.getMainLooper())
    AsyncTask.execute({
        myAssert(Looper.myLooper() != Looper.getMainLooper())
        val mediaPlayer = MediaPlayer()
        // Because this listener returns false, MediaPlayer goes on to call the completion listener
        // after an error, which still releases the player.
        mediaPlayer.setOnErrorListener { mp, what, extra ->
            Log.d("", "error happened in media player")
            false
        }
        mediaPlayer.setDataSource(context, resourceToUri(context, file))
        mediaPlayer.setOnPreparedListener {
            it.start()
        }
        // The callback is only posted here and runs later on the main thread, so the player is
        // released first.
        mediaPlayer.setOnCompletionListener {
            if (completionHandler != null){
                Log.d("", "calling completion handler")
                uiHandler.post {
                    myAssert(Looper.myLooper() == Looper.getMainLooper())
                    completionHandler()
                    Unit
                }
            }
            mediaPlayer.release()
        }
        // This returns at once, and playback begins in the prepared listener above.
        mediaPlayer.prepareAsync()
    })
}


/**
 * Adding 0.5 before truncating rounds a positive value to the nearest integer; for example, dp
 * 10.3 at density 2.0 gives 20.6 + 0.5 = 21.1, which becomes 21.
 */
fun dip2px(context: Context, dp: Float): Int {
    val scale = context.resources.displayMetrics.density
    return (dp * scale + 0.5f).toInt()
}

/**
 * This is the inverse of dip2px; for example, px 21 at density 2.0 gives 10.5 + 0.5 = 11.
 */
fun px2dip(context: Context, px: Float): Int {
    val scale = context.resources.displayMetrics.density
    return (px / scale + 0.5f).toInt()
}


/**
 * Only the exact decimal strings "0" through "99" match, so "7" is true, while "07", "-1" and
 * "100" are false.
 */
fun isEmojiImage(value: String) : Boolean{
    for (i in 0..99){
        if (value == i.toString()){
            return true
        }
    }
     return false
}

/**
 * This set must stay identical to soundEmojis in getSoundFileFromEmoji.
 */
fun isEmojiSound(emoji : Emojis) = emoji in arrayOf(
    Emojis.Wow,
    Emojis.CrashBurn,
    Emojis.BadumTishh,
    Emojis.CryBaby,
    Emojis.DrumRoll,
    Emojis.HeadShake,
    Emojis.Kiss,
    Emojis.Oww
)

/**
 * The result comes from the emoji's index in soundEmojis; for example, DrumRoll sits at index 4,
 * which maps to R.raw.drum_roll.
 */
fun getSoundFileFromEmoji(emoji: Emojis) : Int{

    val soundEmojis = arrayOf(
        Emojis.Wow,
        Emojis.CrashBurn,
        Emojis.BadumTishh,
        Emojis.CryBaby,
        Emojis.DrumRoll,
        Emojis.HeadShake,
        Emojis.Kiss,
        Emojis.Oww
    )
    // Paired by index with soundEmojis, so both arrays must keep the same order and length.
    val soundIds = arrayOf(
        R.raw.wow,
        R.raw.crash_burn,
        R.raw.ba_dum_tishh,
        R.raw.cry_baby,
        R.raw.drum_roll,
        R.raw.headshake,
        R.raw.kiss,
        R.raw.oww
    )
    myAssert(soundEmojis.contains(emoji))
    // myAssert does nothing, so an emoji missing from soundEmojis gets index -1 and this lookup
    // throws.
    return soundIds[soundEmojis.indexOf(emoji)]
}

/**
 * This uses the application context, so no Context parameter is needed. Emojis not listed, such as
 * the e-numbered ones, reach the else branch, which passes 0 as the resource ID.
 */
fun getTranslationForEmoji(emoji : Emojis) : String {
    return MyApplication.getAppContext().getString(when(emoji){
        Emojis.Wow -> R.string.Wow
        Emojis.CrashBurn -> R.string.crash_and_burn
        Emojis.BadumTishh -> R.string.ba_dum_tishh
        Emojis.CryBaby -> R.string.cry_baby
        Emojis.DrumRoll -> R.string.drum_roll
        Emojis.HeadShake -> R.string.Headshake
        Emojis.Kiss -> R.string.Kiss
        Emojis.Oww -> R.string.Oww
        Emojis.Welcome -> R.string.Welcome
        Emojis.FasterPlease -> R.string.faster_please
        Emojis.Killer -> R.string.killer
        Emojis.Hehehe -> R.string.Hehehe
        Emojis.Mercy -> R.string.Mercy
        Emojis.Please -> R.string.Please
        Emojis.YouAreGood -> R.string.you_are_good
        Emojis.WellPlayed -> R.string.well_played
        Emojis.GoodGame -> R.string.good_game
        Emojis.Hi -> R.string.Hi
        Emojis.Bye -> R.string.Bye
        Emojis.Thanks -> R.string.Thanks
        Emojis.Yes -> R.string.Yes
        Emojis.Lucky -> R.string.Lucky
        Emojis.NiceMove -> R.string.nice_move
        Emojis.Unlucky -> R.string.Unlucky
        Emojis.SixPlease -> R.string.six_please
        Emojis.DontKill -> R.string.dont_kill
        Emojis.KillHim -> R.string.kill_him
        Emojis.Oops -> R.string.Oops
        Emojis.No -> R.string.No
        Emojis.GoodLuck -> R.string.good_luck
        Emojis.HaveFun -> R.string.have_fun
        Emojis.NeverGiveUp -> R.string.never_give_up
        else -> {
            myAssert(false)
            0
        }

    })
}

/**
 * Each call returns a new list in a fixed order: text emojis come first, then the sound emojis,
 * then the e-numbered entries.
 */
fun getAllEmojies() : List<Emojis> {
    return mutableListOf(
        Emojis.Welcome,
        Emojis.GoodLuck,
        Emojis.HaveFun,
        Emojis.NeverGiveUp,
        Emojis.FasterPlease,
        Emojis.KillHim,
        Emojis.Oops,
        Emojis.No,
        Emojis.Killer,
        Emojis.Unlucky,
        Emojis.SixPlease,
        Emojis.DontKill,
        Emojis.Hehehe,
        Emojis.Yes,
        Emojis.Lucky,
        Emojis.NiceMove,
        Emojis.Mercy,
        Emojis.Please,
        Emojis.Bye,
        Emojis.Thanks,
        Emojis.Hi,
        Emojis.YouAreGood,
        Emojis.WellPlayed ,
        Emojis.GoodGame,
        Emojis.Kiss,
        Emojis.CryBaby,
        Emojis.DrumRoll,
        Emojis.HeadShake,
        Emojis.Oww,
        Emojis.Wow,
        Emojis.CrashBurn,
        Emojis.BadumTishh,
        Emojis.e24,
        Emojis.e25,
        Emojis.e17,
        Emojis.e18,
        Emojis.e23,
        Emojis.e20,
        Emojis.e6,
        Emojis.e8,
        Emojis.e2,
        Emojis.e4,
        Emojis.e0,
        Emojis.e26,
        Emojis.e1,
        Emojis.e22,
        Emojis.e21,
        Emojis.e13
    )
}
