package com.mivania.ludokotlin.offline

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.activities.ChooseNumberOfPlayersActivity
import com.mivania.ludokotlin.activities.FirstActivity
import com.mivania.ludokotlin.activities.GameActivity
import com.mivania.ludokotlin.activities.LocalBotChooserActivity
import com.mivania.ludokotlin.model.Game
import com.mivania.ludokotlin.model.GameUIUtils
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.Move
import com.mivania.ludokotlin.model.MyUtils.MoveType
import com.mivania.ludokotlin.model.getHomePoses
import com.mivania.ludokotlin.model.getInitPos
import com.mivania.ludokotlin.model.makeNextGraph
import com.mivania.ludokotlin.openStarted
import com.mivania.ludokotlin.runFor
import com.mivania.ludokotlin.runUntil

/** Taps the home screen's last card (the offline game) as the user does. */
fun tapOfflineCard(home: FirstActivity) {
    val cards = home.findViewById<RecyclerView>(R.id.rv_gamemodes)
    val last = cards.adapter!!.itemCount - 1
    cards.scrollToPosition(last)
    runUntil { cards.findViewHolderForAdapterPosition(last) != null }
    cards.findViewHolderForAdapterPosition(last)!!.itemView.performClick()
}

/** Taps the offline card and opens the chooser it starts. */
fun openChooser(home: FirstActivity): ChooseNumberOfPlayersActivity {
    tapOfflineCard(home)
    return openStarted(ChooseNumberOfPlayersActivity::class.java)
}

/** From the chooser screen: taps the player count, then Bots or Local, and opens the new game; [setUp] may place pieces first. */
fun chooseAndOpen(chooser: ChooseNumberOfPlayersActivity, players: Int, local: Boolean, setUp: (Game) -> Unit = {}): GameActivity {
    chooser.findViewById<View>(listOf(R.id.tv_twoplayers, R.id.tv_threeplayers, R.id.tv_fourplayers)[players - 2]).performClick()
    val botChooser = openStarted(LocalBotChooserActivity::class.java)
    botChooser.findViewById<View>(if (local) R.id.tv_local else R.id.tv_bots).performClick()
    runUntil { HAActivityTracker.sharedInstance.haveOfflineGame() }
    setUp(HAActivityTracker.sharedInstance.getOfflineGame())
    return openGame()
}

/** Opens the game screen the app asked for and waits until its scene is built. */
fun openGame(): GameActivity {
    val scene = openStarted(GameActivity::class.java)
    runUntil { scene.initialGame.gameScene == scene }
    runFor(100)
    return scene
}

/** The squares a player's pieces walk, from the start square to the goal. */
fun Game.path(player: Int): List<Int> {
    val next = makeNextGraph(getColor(player))
    return generateSequence(getInitPos(getColor(player))) { next[it].takeIf { n -> n != -1 } }.toList()
}

/** The yard slots of a player's color. */
fun Game.yard(player: Int): List<Int> = getHomePoses(getColor(player)).toList()

/** A throw of a chosen value, handed to the game as the dice tap does. */
fun Game.throwDice(value: Int) = handleMove(Move(MoveType.Throw, currentTurn, value))

/** The screen slot of a player: seats go round by color, mine first. */
private fun GameActivity.slot(player: Int) = (initialGame.getColor(player) - initialGame.myColor + 4) % 4

fun GameActivity.dice(player: Int): ImageView = findViewById(listOf(R.id.dice0, R.id.dice1, R.id.dice2, R.id.dice3)[slot(player)])

fun GameActivity.name(player: Int): String = findViewById<TextView>(listOf(R.id.name0, R.id.name1, R.id.name2, R.id.name3)[slot(player)]).text.toString()

fun GameActivity.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()

/** Where the scene draws a lone piece standing on board position [pos]. */
fun GameActivity.spot(pos: Int) = GameUIUtils.getPositionInBoard(pos, initialGame.myColor).let { it.x to it.y }

fun View.spot() = x to y
