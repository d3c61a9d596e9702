/*
 * Decides what happens after a piece's move animation ends. If the move produced hits, each hit
 * piece slides in a straight line to its new square, and each hit gets its own
 * HitAnimationListener. Otherwise the board is redrawn from correctGame, a star or goal animation
 * is shown for the landing square, and a sound is chosen. A finished game sends completion through
 * one WinCompletion object that holds a shared BooleanRef, and both a sound-or-300 ms path and a
 * 1000 ms timer call it. Board points are computed relative to currentGame.myColor.
 */
package com.mivania.ludokotlin.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Handler
import android.util.Log
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.Game
import com.mivania.ludokotlin.model.GameUIUtils
import com.mivania.ludokotlin.model.Hit
import com.mivania.ludokotlin.model.MyUtils.haveSound
import com.mivania.ludokotlin.model.MyUtils.playSound
import com.mivania.ludokotlin.model.getFinalPos
import com.mivania.ludokotlin.model.isSafePos
import kotlin.jvm.internal.Ref

class PieceMoveAnimationListener(
    activity: GameActivity,
    hits: Array<Hit>,
    currentGame: Game,
    context: GameActivity,
    correctGame: Game,
    curPos: Int,
    color: Int,
    playerIndex: Int,
    pieceIndex: Int
) : AnimatorListenerAdapter() {

    val hits: Array<Hit>
    val currentGame: Game
    val activity: GameActivity
    /**
     * Returns the same object as activity under a second name.
     */
    val gameActivity get() = activity
    /**
     * Read only as the context argument to playSound.
     */
    val context: GameActivity
    /**
     * Game state applied to the board, but only when there are no hits to animate.
     */
    val correctGame: Game
    /**
     * Square the moved piece landed on; it is checked against the safe squares and the colour's
     * final square.
     */
    val curPos: Int
    val color: Int
    val playerIndex: Int
    val pieceIndex: Int

    init {
        this.activity = activity
        this.hits = hits
        this.currentGame = currentGame
        this.context = context
        this.correctGame = correctGame
        this.curPos = curPos
        this.color = color
        this.playerIndex = playerIndex
        this.pieceIndex = pieceIndex
    }
    override fun onAnimationEnd(animation: Animator) {
        Log.d(activity.localClassName, "animation finished")
        // When there are hits, only the hit pieces are animated here. The board redraw, the
        // special animations and the sounds happen only in the else branch.
        if (hits.size != 0) {
            // i numbers the hits in array order, so each HitAnimationListener gets a distinct
            // index.
            var i = 0
            for (hit in hits) {
                val currentPoint =
                    GameUIUtils.getPositionInBoard(hit.currentPos, currentGame.myColor)
                val nextPoint =
                    GameUIUtils.getPositionInBoard(hit.nextPos, currentGame.myColor)
                // The board's diagonal in pixels is the reference length for scaling the animation
                // time.
                val boardDiagonal = Math.hypot(
                    activity.findViewById<ImageView>(R.id.board).width
                        .toDouble(), activity.findViewById<ImageView>(R.id.board).height
                        .toDouble()
                ).toFloat()
                // Straight-line travel distance of the hit piece. For example, 300 px on a 1500 px
                // board diagonal gives 500*300/1500 = 100 ms, so a full-diagonal trip takes 500
                // ms.
                val pieceDiagonal = Math.hypot(
                    (nextPoint.x - currentPoint.x).toDouble(),
                    (nextPoint.y - currentPoint.y).toDouble()
                ).toFloat()
                // duration scales with the distance travelled relative to the board diagonal
                val duration =
                    (500f *
                            pieceDiagonal / boardDiagonal).toLong()
                // With a single target value, the animation starts from the view's current x, not
                // from currentPoint.
                val xAnimate = ObjectAnimator.ofFloat(
                    activity.pieces[hit.playerIndex].get(
                        hit.pieceIndex
                    ), "x", nextPoint.x
                )
                xAnimate.duration = duration
                xAnimate.interpolator = LinearInterpolator()
                val yAnimate = ObjectAnimator.ofFloat(
                    activity.pieces[hit.playerIndex].get(
                        hit.pieceIndex
                    ), "y", nextPoint.y
                )
                yAnimate.duration = duration
                yAnimate.interpolator = LinearInterpolator()
                val animatorSet = AnimatorSet()
                // x and y share the same duration and linear interpolator, so the piece moves
                // along a straight line.
                animatorSet.playTogether(xAnimate, yAnimate)
                animatorSet.addListener(HitAnimationListener(i, this))
                // Each hit's animation starts without waiting for the others, so several hit
                // pieces move at the same time.
                animatorSet.start()
                i++
            }
        } else {
            // Pieces are placed from correctGame before the animations and sound are chosen.
            activity.setBoard(correctGame)
            // show star animation on a safe position
            if (isSafePos(curPos)) {
                activity.showStarAnimation(curPos)
            } // show goal animation
            else if (getFinalPos(color) == curPos) {
                activity.showGoalAnimation(curPos)
            }
            // The sound follows a priority order: returning to the initial position, then safe
            // square, then goal; 0 means no special sound.
            var resId = 0
            resId = if (currentGame.isGoingToInitPos(
                    playerIndex,
                    currentGame.piecePos[playerIndex][pieceIndex]
                )
            ) {
                R.raw.pawn_init
            } else if (isSafePos(curPos)) {
                R.raw.on_star
            } else if (getFinalPos(color) == curPos) {
                R.raw.goal
            } else {
                0
            }
            // Any winnerIndex other than -1 takes the win path, which skips the turn sounds below.
            if (currentGame.winnerIndex != -1) {
                Log.d(activity.localClassName, "Game finished from our point of view")
                // One flag is shared by every call of the single WinCompletion instance created
                // next.
                val finished = Ref.BooleanRef()
                finished.element = false
                val soundOrWait = WinCompletion(this, finished)
                // When there is no sound or the activity is not active, the completion is called
                // after 300 ms instead of after playback.
                if (haveSound() && activity.isActive) {
                    playSound(context, resId, soundOrWait)
                } else {
                    Handler().postDelayed({ soundOrWait() }, 300
                    )
                }
                // This 1000 ms call runs on both paths, so soundOrWait is reached from this timer
                // as well as from the sound or the 300 ms timer.
                Handler().postDelayed({ soundOrWait() }, 1000
                )
            } else if (resId != 0 && haveSound() && activity.isActive) {
                // A special sound plays with PlayMyTurnSound as its completion callback.
                val soundOrWait = PlayMyTurnSound(this)
                playSound(context, resId, soundOrWait)
            } else if (currentGame.diceValue == 0 && currentGame.currentTurn == currentGame.myIndex && haveSound() && activity.isActive) {
                // Reached when no special sound applies; my_turn plays only on this player's turn
                // while diceValue is 0.
                playSound(context, R.raw.my_turn)
            }
        }
    }

}
