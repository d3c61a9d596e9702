/*
 * Drives an offline bot game through minimize, reopen, screen rebuild, app restart and exit, and
 * checks that one game object and its saved copy survive each step until exit clears both. The
 * game is shared through the HAActivityTracker singleton, which each new screen reads from. After
 * a restart the game is rebuilt from the stored "offline_game" preference. The steps must run in
 * this order: a piece is moved first so that its restored position can be checked, and the exit
 * comes last because it deletes what the earlier steps depend on.
 */
package com.mivania.ludokotlin.offline

import android.content.DialogInterface
import android.view.View
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.activities.FirstActivity
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.loopThreads
import com.mivania.ludokotlin.runFor
import com.mivania.ludokotlin.runUntil
import com.mivania.ludokotlin.startAppAtHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SaveResumeJobTest {
    @Test
    fun minimizeReopenRestartThenExit() {
        val home = startAppAtHome()
        val scene = chooseAndOpen(openChooser(home), 2, false) { it.currentTurn = 0 }
        val game = scene.initialGame
        // a six brings my first piece out, and the turn stays mine
        game.throwDice(6)
        // The piece only becomes clickable once the throw has been processed, so the test waits on
        // isEnabled rather than clicking straight away.
        runUntil { scene.pieces[0][0].isEnabled }
        scene.pieces[0][0].performClick()
        // The same player's dice becoming enabled again is what shows that a six keeps the turn.
        runUntil { scene.dice(0).isEnabled }
        // The first square of player 0's path is where the freed piece lands; every later position
        // check compares against it.
        val square = game.path(0)[0]
        val tracker = HAActivityTracker.sharedInstance

        // minimize closes the screen only; the offline card brings back the same game
        scene.findViewById<View>(R.id.minimizeButton).performClick()
        // Only the activity finishes; the game itself is still expected in the tracker, which the
        // reopen below relies on.
        assertTrue(scene.isFinishing)
        tapOfflineCard(home)
        val reopened = openGame()
        // assertSame proves that the reopened screen got the very same Game instance, not a copy.
        assertSame(game, reopened.initialGame)
        assertEquals(reopened.spot(square), reopened.pieces[0][0].spot())
        // turning the device rebuilds the screen; the old screen's progress loops end with it
        val loops = listOf("ProgressBarLoop", "UndoProgressLoop").map { loopThreads(it) }
        reopened.recreate()
        runFor(300)
        assertEquals(loops, listOf("ProgressBarLoop", "UndoProgressLoop").map { loopThreads(it) })

        // after a restart the game is read back from the preferences
        tracker.games.clear()
        val home2 = Robolectric.buildActivity(FirstActivity::class.java).setup().get()
        // With games cleared, getOfflineGame has to rebuild the game from preferences, so
        // assertNotSame must hold while positions and player order still match.
        val restored = tracker.getOfflineGame()
        assertNotSame(game, restored)
        assertEquals(game.piecePos, restored.piecePos)
        assertEquals(game.order, restored.order)
        tapOfflineCard(home2)
        val scene2 = openGame()
        assertSame(restored, scene2.initialGame)
        assertEquals(scene2.spot(square), scene2.pieces[0][0].spot())
        // Dice 0 is still enabled after the restore, so whose turn it is survives the save as
        // well, not just where the pieces stand.
        assertTrue(scene2.dice(0).isEnabled)

        // exit asks first, then drops the game and its saved copy
        scene2.findViewById<View>(R.id.closeButton).performClick()
        runFor(200)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(scene2.getString(R.string.exit_offline_game), shadowOf(dialog).title)
        // The game is still present while the confirmation dialog is showing, so nothing is
        // dropped before the user answers.
        assertTrue(tracker.haveOfflineGame())
        // On this dialog the negative button is the one that confirms the exit, as the two checks
        // after it show.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        runFor(200)
        assertFalse(tracker.haveOfflineGame())
        // The saved copy under "offline_game" is gone too, so the next launch would not find the
        // game again.
        assertNull(UserUtils.defaults.getString("offline_game", null))
    }
}
