/*
 * Plays a whole online one-vs-one against a TestPlayer: normal turns, a missed turn that turns on
 * auto, undo paid in gems, undo with too few gems, exiting, and a second match that ends when the
 * other player leaves. playUntil steps the opponent while a condition is polled, so both sides
 * keep processing moves. The steps depend on each other: the undo costs are read from the balance
 * left by the first undo, and the second match is started only after the first screen has
 * finished.
 */
package com.mivania.ludokotlin.online

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.TestPlayer
import com.mivania.ludokotlin.activities.FirstActivity
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.runFor
import com.mivania.ludokotlin.runUntil
import com.mivania.ludokotlin.startAppAtHome
import com.mivania.ludokotlin.utils.CircularMusicProgressBar
import com.mivania.ludokotlin.utils.OnCircularSeekBarChangeListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OnlinePlayJobTest {
    @Test
    fun movesTimerAutoUndoExitAndResult() {
        val home = startAppAtHome()
        val other = TestPlayer()
        val (screen, opponent) = matchOneVsOne(home, other)
        val game = screen.initialGame
        // myIndex is my seat in the game; turn checks compare currentTurn with it instead of a
        // fixed 0.
        val me = game.myIndex
        val myId = UserUtils.session.user_id

        // Only positive progress values from my avatar ring are kept; values in 1..99 show that
        // the turn timer was seen partway.
        val ring = mutableListOf<Int>()
        screen.findViewById<CircularMusicProgressBar>(R.id.image0).setOnCircularBarChangeListener(object : OnCircularSeekBarChangeListener {
            override fun onProgressChanged(bar: CircularMusicProgressBar?, value: Int, fromUser: Boolean) { if (value > 0) ring += value }
            override fun onClick(bar: CircularMusicProgressBar?) {}
            override fun onLongPress(bar: CircularMusicProgressBar?) {}
        })
        val dice = screen.findViewById<View>(R.id.dice0)

        // Taps the dice if it is enabled, otherwise the first movable piece; it returns true once
        // the turn has left me, so playUntil calls it repeatedly until my turn is done.
        fun finishMyTurn(): Boolean {
            if (dice.isEnabled) dice.performClick() else screen.movablePieces().firstOrNull()?.performClick()
            return game.currentTurn != me
        }
        // my turn, played by tapping the dice and then a piece, reaches the other player; its throw reaches me
        playUntil(opponent) { dice.isEnabled }
        playUntil(opponent) { finishMyTurn() }
        // Waits until the turn is mine again and both sides count the same number of moves, so
        // that the two hashes below can be compared.
        playUntil(opponent) { game.currentTurn == me && game.cntMoves == opponent.game.cntMoves }
        assertTrue(opponent.moves.any { it.getString("user_id") == myId })
        assertEquals(opponent.game.game_hash(), game.game_hash())
        assertTrue(ring.any { it in 1..99 })

        // missed turn: the stand-in plays it, the auto box shows; tapping it turns auto off
        val auto = screen.findViewById<View>(R.id.auto_layout)
        // Up to 30000 ms of stepping the opponent without my playing, until a missed turn makes
        // the auto box appear.
        runUntil(30000) { opponent.step(); auto.visibility == View.VISIBLE }
        auto.performClick()
        assertEquals(View.INVISIBLE, auto.visibility)
        // Turning auto off is sent to the other player as DisableAuto, from my id.
        assertEquals(myId, other.await("DisableAuto").getString("from"))

        // undo costs gems
        playUntil(opponent) { dice.isEnabled }
        dice.performClick()
        runUntil { screen.findViewById<View>(R.id.undo).visibility == View.VISIBLE }
        // n is the opponent's move count before the undo; a larger count shows that the undo
        // reached it.
        val n = opponent.moves.size
        screen.findViewById<View>(R.id.undo_click_button).performClick()
        playUntil(opponent) { opponent.moves.size > n }
        // After one undo the balance reads 18 gems, and the next undo costs 4.
        runUntil { screen.findViewById<TextView>(R.id.balance).text == "18" }
        assertEquals("4", screen.findViewById<TextView>(R.id.cost_text).text.toString())
        playUntil(opponent) { finishMyTurn() }

        // too few gems for the next undo opens the shop
        addCoins(myId, 0, -17)
        runUntil { UserUtils.session.gems == 1 }
        playUntil(opponent) { dice.isEnabled }
        dice.performClick()
        runUntil { screen.findViewById<View>(R.id.undo).visibility == View.VISIBLE }
        screen.findViewById<View>(R.id.undo_click_button).performClick()
        runUntil { screen.supportFragmentManager.findFragmentByTag("shopFragment") != null }
        // The reconnect toast must not have been shown, so the low-gem path did not drop the
        // connection.
        assertFalse(ShadowToast.showedToast("Restarting your connection..."))

        // exit asks, then the other player sees the abandon
        screen.findViewById<View>(R.id.closeButton).performClick()
        runUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The negative button confirms leaving, and the other player then receives Abandon with my
        // id.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(myId, other.await("Abandon").getJSONObject("userInfo").getString("user_id"))
        openNext(FirstActivity::class.java)
        screen.finish()

        // the game's end: the other player leaves, GameResult brings the finish screen with the coin reward
        val (screen2, _) = matchOneVsOne(home, other)
        // The other player leaving ends the new match; the finish screen shows a reward of 2000
        // and a title ending with the opponent-left text.
        other.send("ExitOnlineGame", "game_id" to screen2.initialGame.game_id)
        runUntil { screen2.findViewById<TextView>(R.id.reward_label) != null }
        assertEquals("2000", screen2.findViewById<TextView>(R.id.reward_label).text.toString())
        assertTrue(screen2.findViewById<TextView>(R.id.title).text.endsWith(screen2.getString(R.string.opponent_left_the_game)))
        assertEquals(screen2.getString(R.string.abandoned_the_game, other.session.getString("nickname")), ShadowToast.getTextOfLatestToast())
    }
}
