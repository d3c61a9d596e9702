/*
 * Runs the screen for one board game of up to four players. After the first layout pass it
 * measures the dice and the board, loads the game named by the intent's game_id, and builds one
 * set of views for each player. The Game model then calls back into handleThrow, handlePieceMove,
 * gameFinished, handleEmoji, handleChat and the presence methods as moves and events arrive. Every
 * per-player array is indexed by player index. Each of its views is picked from four fixed screen
 * slots by the player's colour relative to myColor, so the local colour always lands in slot 0. In
 * online games the local player's own throw is animated at once but held in diceWithoutUndo, and
 * applied only after 2.5 s unless a piece tap or an undo comes first.
 */
package com.mivania.ludokotlin.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.SizeF
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.mivania.ludokotlin.freeMemory
import com.mivania.ludokotlin.CustomUIs.Piece
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.fragments.ChatFragment
import com.mivania.ludokotlin.fragments.ProfileDialogFragment
import com.mivania.ludokotlin.fragments.ShopFragment
import com.mivania.ludokotlin.model.Game
import com.mivania.ludokotlin.model.GameUIUtils
import com.mivania.ludokotlin.model.getPoints
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.Hit
import com.mivania.ludokotlin.model.Move
import com.mivania.ludokotlin.model.MyUtils.AdsManager
import com.mivania.ludokotlin.model.MyUtils.Emojis
import com.mivania.ludokotlin.model.MyUtils.EventNames
import com.mivania.ludokotlin.model.MyUtils.MoveType
import com.mivania.ludokotlin.model.MyUtils.MyApplication
import com.mivania.ludokotlin.model.MyUtils.NotifNames
import com.mivania.ludokotlin.model.MyUtils.OnlineGameType
import com.mivania.ludokotlin.model.MyUtils.QuickMaster
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.model.MyUtils.flag
import com.mivania.ludokotlin.model.MyUtils.myAssert
import com.mivania.ludokotlin.model.MyUtils.haveSound
import com.mivania.ludokotlin.model.MyUtils.playSound
import com.mivania.ludokotlin.model.MyUtils.isEmojiSound
import com.mivania.ludokotlin.model.MyUtils.getSoundFileFromEmoji
import com.mivania.ludokotlin.model.MyUtils.dip2px
import com.mivania.ludokotlin.model.MyUtils.isEmojiImage
import com.mivania.ludokotlin.model.MyUtils.getTranslationForEmoji
import com.mivania.ludokotlin.model.MyUtils.profilePicturesUrlList
import com.mivania.ludokotlin.model.MyUtils.getAllEmojies
import com.mivania.ludokotlin.utils.CircularMusicProgressBar
import com.mivania.ludokotlin.view.adapter.EmojiAdapter

import java.util.Collections
import java.util.Date
import java.util.Random

/**
 * Almost every method reads initialGame or the lateinit view arrays, which are first assigned
 * inside createSceneContents after layout. Callbacks from the model must therefore not arrive
 * before that point, or the lateinit access throws.
 */
class GameActivity : AppCompatActivity() {

    /**
     * The shared game model, looked up by game_id. This activity registers itself on it as
     * gameScene and passes it to every create and set method.
     */
    lateinit var initialGame: Game
    /**
     * Player images, indexed by player index. The views are CircularMusicProgressBar instances,
     * which createProgressBars casts back to that type, and handleEmoji anchors emoji bubbles to
     * them.
     */
    lateinit var images: Array<ImageView>
    /**
     * Turn arrows, indexed by player index. The array may be shorter than four when fewer users
     * play, so loops over it run over user_ids only.
     */
    private lateinit var arrows: Array<ImageView>
    /**
     * Chat bubbles, indexed by player index. They start at alpha 0 and are faded in by handleChat.
     */
    lateinit var chats: Array<TextView>
    /**
     * Dice views, indexed by player index. Their enabled state decides whether a tap can throw.
     */
    private lateinit var dices: Array<ImageView>
    /**
     * Coloured backgrounds behind the dice. setDices keeps their visibility equal to the dice, and
     * makeArrowsAnimation measures arrow travel against them.
     */
    private lateinit var bg_dices: Array<ImageView>
    private lateinit var names: Array<TextView>
    private lateinit var countries: Array<TextView>
    /**
     * pieces[player][piece] are the views on board_container. Their click listeners capture both
     * indices and call pieceTouched with them.
     */
    lateinit var pieces: Array<Array<Piece>>

    private val TAG = "GameActivity"
    /**
     * One profile picture URL per seat, used only for games that are not online. It is filled by
     * createOfflineImages before setImages reads it.
     */
    private var imageUrlForOfflineGame = mutableListOf<String>()
    /**
     * Ring views currently added to board_container around movable pieces. removeRings detaches
     * them all and replaces the list.
     */
    private var rings = mutableListOf<ImageView>()
    /**
     * Holds both the pulse animators of movable pieces and the ring rotation animators, so a
     * single cancel loop in removeScaleAnimation stops both.
     */
    private var scaleAnimations = mutableListOf<ObjectAnimator>()

    /**
     * Measured size of the dice0 view after layout. Every dice bitmap is scaled from it, so it
     * must be set before createTextures and createDiceBitmaps run.
     */
    private lateinit var diceSize: SizeF
    /**
     * 37 rolling frames built by createTextures. Each throw copies this list and appends the final
     * face.
     */
    private var savedTextures:  MutableList<Bitmap> = mutableListOf()
    /**
     * Seven face bitmaps scaled to diceSize. List index equals the dice value 0 to 6.
     */
    private var savedDiceBitmaps : MutableList<Bitmap> = mutableListOf()
    /**
     * Value of a local throw that has been animated but not yet applied to the model. -1 means
     * nothing is held. setUndo shows the undo panel only while this is above 0, and the delayed
     * runnables apply their move only in that case.
     */
    var diceWithoutUndo = -1
    /**
     * Delayed runnables that would apply a held throw. handleThrow and handlePieceMove remove them
     * from delayedMoveHandler and clear this list.
     */
    val undoRunnables = mutableListOf<Runnable>()
    /**
     * Delayed runnables that would send a piece move already applied locally. undoTouched and
     * pieceTouched remove them when they send that move at once.
     */
    val sendMoveToServerRunnables = mutableListOf<Runnable>()
    /** Posts the delayed throws and moves above. A Handler removes only the callbacks it posted itself. */
    private val delayedMoveHandler = Handler()
    /**
     * Set each time the dice is tapped, before the move is handled.
     */
    var lastDiceThrowTimeForUndo : Date? = null
    /**
     * Updated on every throw and piece move handled here, and at scene start.
     */
    var lastMoveTime: Date? = null
    /**
     * Most recent chat dialog opened by the chat button. handleChat uses it to show and scroll to
     * the new message.
     */
    var chatFragment : ChatFragment? = null
    lateinit var fragmentManager : FragmentManager
    /**
     * Whether the info table is currently faded in. createInfoTable resets it to false and its
     * toggle flips it.
     */
    var showing = false

    /**
     * handleGameResult shows the finish panel immediately only when the game ended early or this
     * flag is true.
     */
    var winAnimationFinished = false
    /**
     * setArrows hides every arrow while this is false. createSceneContents sets it to true before
     * the first setArrows call.
     */
    var finishedAnimationStartGameScreen = false
    /**
     * Maps a frame index 0 to 5 to the x0 to x5 rolling drawables. Any other index throws.
     */
    private fun getResourceForDiceAnimation (value : Int) : Int{
        val frameIds = listOf(
            R.drawable.x0,
            R.drawable.x1,
            R.drawable.x2,
            R.drawable.x3,
            R.drawable.x4,
            R.drawable.x5
        )
        return frameIds[value]
    }
    /**
     * Decodes d0 to d6 once and scales them to diceSize without filtering. Throws and setDiceValue
     * can then show a face without decoding it again.
     */
    private fun createDiceBitmaps(){
        val faceIds = listOf(
            R.drawable.d0,
            R.drawable.d1,
            R.drawable.d2,
            R.drawable.d3,
            R.drawable.d4,
            R.drawable.d5,
            R.drawable.d6
        )
        for(value in  0 until 7) {
            var diceBitmap = BitmapFactory.decodeResource(this.resources, faceIds[value])
            diceBitmap = Bitmap.createScaledBitmap(diceBitmap, diceSize.width.toInt(), diceSize.height.toInt(), false)
            savedDiceBitmaps.add(diceBitmap)
        }
    }
    /**
     * Builds the rolling dice sequence once per activity. It takes six frames, repeats them six
     * times, prepends a copy of the first frame, and scales each frame so the dice appears to grow
     * and then shrink while it rolls.
     */
    private fun createTextures() {
        val then = System.currentTimeMillis()
        // one frame per dice face
        var lsScaleTextures = mutableListOf<Bitmap>()
        for(i in 0 until 6) {
            // Loop i 0..5 yields values 1, 2, 3, 4, 5, 0, so the x0 frame comes last in each
            // round.
            val value = (1+i) % 6
            var diceBitmap = BitmapFactory.decodeResource(this.resources, getResourceForDiceAnimation((value)))
            diceBitmap = Bitmap.createScaledBitmap(diceBitmap, diceSize.width.toInt(), diceSize.height.toInt(), false)
            lsScaleTextures.add(diceBitmap)
        }

        // six rounds of the six dice faces, 36 frames
        var lsMoveTextures = mutableListOf<Bitmap>()
        for (i in 0 until 6) {
            lsMoveTextures.addAll(lsScaleTextures)
        }

        myAssert(lsMoveTextures.size == 36)
        // Duplicating the first frame makes 37 frames, so the growing half and the shrinking half
        // are not the same length.
        lsMoveTextures.add(0, lsMoveTextures[0])
        // frames grow up to the middle of the animation and shrink back afterwards
        savedTextures = mutableListOf<Bitmap>().apply {
            // Worked example with a dice 74 px wide: w0 is 148, cnt is 37 and the step is 4 px.
            // The first 18 frames grow to 146 px, then 19 frames shrink back to 70 px. The throw
            // animation then appends the full-size face.
            var h = diceSize.height
            var w = diceSize.width
            val h0 = 2 * diceSize.height
            val w0 = 2 * diceSize.width
            val cnt = lsMoveTextures.size
            for ((i, bm) in lsMoveTextures.withIndex()) {
                if (i < cnt/2) {
                    w += w0 / cnt
                    h += h0 / cnt
                } else {
                    w -= w0 / cnt
                    h -= h0 / cnt
                }
                add(Bitmap.createScaledBitmap(bm,w.toInt(), h.toInt(), false))
            }
        }
        val now = System.currentTimeMillis()
        Log.d(localClassName, "time for create texture is : " + (now - then).toString())
    }

    /**
     * Builds nothing until the root has been laid out, because dice, piece and board sizes are
     * only known after measurement.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        freeMemory()
        setContentView(R.layout.activity_game)

        // Global layout listener that unregisters itself on its first call, so scene creation runs
        // exactly once even if later layouts happen.
        class MyLayoutObserver(private val layout: ConstraintLayout) : ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                layout.viewTreeObserver.removeOnGlobalLayoutListener (this)

                Log.d(localClassName, "minimize button position is  x:" + findViewById<Button>(R.id.minimizeButton).x + " y:" + findViewById<Button>(R.id.minimizeButton).y)

                // diceSize has to be set here, before createTextures and createDiceBitmaps, which
                // both scale to it.
                diceSize = SizeF(findViewById<ImageView>(R.id.dice0).width.toFloat(), findViewById<ImageView>(R.id.dice0).height.toFloat())
                createTextures()
                createDiceBitmaps()

                // pieceInit is a template view. Its size and position seed GameUIUtils for every
                // board coordinate, and it is then hidden so only real pieces show.
                val piece = findViewById<ImageView>(R.id.pieceInit)
                val pieceX = piece.getX()
                val pieceY = piece.getY()
                val board = findViewById<ConstraintLayout>(R.id.board_container)
                val boardWidth = board.width
                val boardHeight = board.height
                // The board is expected to be square, since only boardHeight is passed on as the
                // board size.
                myAssert(boardWidth == boardHeight)
                GameUIUtils.setInitValues(piece.width.toFloat(), piece.height.toFloat(), pieceX, pieceY, boardHeight.toFloat())
                piece.visibility = View.INVISIBLE
                Log.d(localClassName, "layout finished, creating scene contents")
                createSceneContents()
            }

        }
        val layout = findViewById<ConstraintLayout>(R.id.root)
        layout.viewTreeObserver.addOnGlobalLayoutListener(MyLayoutObserver(layout))
    }

    /**
     * Sets up the fading info table and fills its game type and rule labels. Both the table itself
     * and the title button toggle it through the same lambda.
     */
    private fun createInfoTable() {
        var infoTable = findViewById<ConstraintLayout>(R.id.infoTable)
        infoTable.alpha = 0.0f
        showing = false
        // fades the info table in or out
        val toggleInfoTable = {
            showing = !showing
            infoTable.animate().alpha(if (showing) 1.0f else 0.0f).setDuration(300)
            Unit
        }

        infoTable.setOnClickListener {
            toggleInfoTable()
        }

        findViewById<Button>(R.id.infoTitle).setOnClickListener {
            toggleInfoTable()
        }

        if(initialGame.isOnline) {
            // Online games need a non-null onlineGameType here because of the !! on it. Every enum
            // case gets its own label.
            val typeVal = when (initialGame.onlineGameType!!) {
                OnlineGameType.OneVSOne -> R.string.one_vs_one
                OnlineGameType.TeamUp -> R.string.team_up
                OnlineGameType.FourPlayer -> R.string._4_players
                OnlineGameType.PrivatePartyNormal -> R.string.normal_private_table
                OnlineGameType.PrivatePartyTeamUp -> R.string.team_up_private_table
            }
            findViewById<TextView>(R.id.typeValue).text = getString(typeVal)
        }
        else if(initialGame.isLocal){
            findViewById<TextView>(R.id.typeValue).text = getString(R.string.Local)
        }
        else {
            findViewById<TextView>(R.id.typeValue).text = getString(R.string.Bots)
        }
        // Any rule other than master is shown as Quick.
        if(initialGame.quickMaster == QuickMaster.master){
            findViewById<TextView>(R.id.ruleValue).text = getString(R.string.Master)
        }
        else {
            findViewById<TextView>(R.id.ruleValue).text = getString(R.string.Quick)
        }

    }
    /**
     * Picks four shuffled profile pictures for an offline game, indexed by seat. A registered
     * user's own URL is taken out of the pool so no other seat repeats it, and it is used for the
     * user's own seat instead. The pool must still hold at least four URLs after that removal.
     */
    private fun createOfflineImages() {
        imageUrlForOfflineGame = mutableListOf()
        val imgUrls : MutableList<String> = profilePicturesUrlList.toMutableList()
        Collections.shuffle(imgUrls)
        if(UserUtils.isRegistered)
            imgUrls.remove(UserUtils.session.url)
        for (i in 0..3) {
            if (i == initialGame.myIndex) {
                val url : String = if(UserUtils.isRegistered) UserUtils.session.url else imgUrls[i]
                imageUrlForOfflineGame.add(url)
            } else {
                imageUrlForOfflineGame.add(imgUrls[i])
            }
        }
    }
    /**
     * Only valid in one-versus-one games. It sends a rematch request for the same type, rule and
     * fee to the other of the two users, disables the button at once and hides it 500 ms later.
     */
    fun rematchTouched(view: View) {
        myAssert(initialGame.onlineGameType == OnlineGameType.OneVSOne)
        val onlineGameType = initialGame.onlineGameType!!
        val quickMaster = initialGame.quickMaster
        val to = if( initialGame.myIndex == 0) initialGame.user_ids[1] else initialGame.user_ids[0]
        HAActivityTracker.sharedInstance.sendEventWithSocket(EventNames.RematchRequested, hashMapOf(
            "session_id" to UserUtils.session.session_id,
            "onlineGameType" to onlineGameType.rawValue,
            "quickMaster" to quickMaster.rawValue,
            "to" to to,
            "fee" to UserUtils.GetFeeAmount(onlineGameType, quickMaster)
        ))
        val rematchButton = findViewById<Button>(R.id.rematch_button)
        rematchButton.isEnabled = false
        Handler().postDelayed(object : Runnable {
            override fun run() {
                findViewById<Button>(R.id.rematch_button).visibility = View.INVISIBLE
            }
        }, 500)

    }
    private fun createRematchNode() {
        var rematchButton = findViewById<Button>(R.id.rematch_button)
        rematchButton.visibility = View.INVISIBLE
    }

    /**
     * Colours each other player's name red when their info reports online_status "0", when they
     * abandoned the game, or when they left the finished game, and white otherwise. The local
     * player's label is never touched.
     */
    private fun setAllUsersPresenceInGame() {
        var sharedInstance = HAActivityTracker.sharedInstance
        for (i in 0 until initialGame.user_ids.size) {
            if (i != initialGame.myIndex) {
                var user_id = initialGame.user_ids[i]
                var label = names[i]
                var info = sharedInstance.userInfos[user_id]
                var color = Color.WHITE
                // && binds tighter than ||, so the null check on info only guards the
                // online_status test. An abandoned or disconnected user turns red even without
                // info.
                if (info != null && info.online_status == "0" ||
                    initialGame.abandonedUsers.contains(user_id) ||
                    initialGame.disconnectedFromPostGame .contains(user_id)
                ) {
                    color = Color.RED
                }
                label.setTextColor(color)
            }
        }
    }

    /**
     * Shows the auto panel only in online games when the local user's missedTurn entry is true. A
     * missing entry counts as false.
     */
    fun setAutoNode() {
        var auto_layout = findViewById<ConstraintLayout>(R.id.auto_layout)
        if (!( initialGame.isOnline)) {
            auto_layout.visibility = View.INVISIBLE
        } else {
            val value = initialGame.missedTurn[UserUtils.session.user_id]
            if (value != null && value) {
                auto_layout.visibility = View.VISIBLE
            } else {
                auto_layout.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * The second setOnClickListener replaces the first, so a tap ends up in autoTouched.
     */
    private fun createAutoNode() {
        findViewById<ConstraintLayout>(R.id.auto_layout).setOnClickListener {
            Log.d(TAG, "auto node touched")
        }
        findViewById<ConstraintLayout>(R.id.auto_layout).setOnClickListener {
            autoTouched(findViewById<ConstraintLayout>(R.id.auto_layout))
        }
    }
    /**
     * Clears the local user's missedTurn flag, hides the auto panel through setAutoNode, and asks
     * the model to send a disable-auto message.
     */
    fun autoTouched(view: View)
    {
        (initialGame.missedTurn)[UserUtils.session.user_id] = false
        setAutoNode()
        initialGame.sendDisableAuto()
    }

    private fun configureWinnerText() {
        val listWinnerLabels = listOf(
            findViewById<TextView>(R.id.winner0),
            findViewById<TextView>(R.id.winner1),
            findViewById<TextView>(R.id.winner2),
            findViewById<TextView>(R.id.winner3)
        )
        for (i in 0..3) {
            listWinnerLabels[i].visibility = View.INVISIBLE
        }

    }
    /**
     * Team letters stay visible only when the game has two or more teams.
     */
    private fun createTeamNodes() {
        val teamLetters = listOf(
            findViewById<ImageView>(R.id.letter0),
            findViewById<ImageView>(R.id.letter1),
            findViewById<ImageView>(R.id.letter2),
            findViewById<ImageView>(R.id.letter3)
        )
        if (initialGame.teams.size < 2) {
            for (i in teamLetters) {
                i.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Chooses the picture URL for one player. Offline, the local seat uses the session URL when
     * registered and every other seat uses imageUrlForOfflineGame. Online, the URL comes from the
     * tracker's user info, which must exist for every user in the game.
     */
    private fun setImageForNode(imageNode: ImageView, user_id: String) {
        var playerIndex = initialGame.user_ids.indexOf(user_id)
        var imgUrl : String
        if (!(initialGame.isOnline)) {
            imgUrl = if (playerIndex == initialGame.myIndex) {
                if(!UserUtils.isRegistered)
                    imageUrlForOfflineGame[playerIndex]
                else{
                    UserUtils.session.url
                }
            } else {
                imageUrlForOfflineGame[playerIndex]
            }
        } else {
            imgUrl = HAActivityTracker.sharedInstance.userInfos[user_id]!!.url
        }

        HAActivityTracker.sharedInstance.getImage(imgUrl, NodeImageLoader(imageNode))
    }

    private fun setImageForUser(game: Game, user_id: String) {
        val index = game.user_ids.indexOf(user_id)
        setImageForNode(images[index], user_id)
    }

    private fun setImages(game: Game) {
        for (user_id in game.user_ids) {
            setImageForUser(game, user_id)
        }
    }

    /**
     * Hides all four image slots and their click buttons, then shows only the slots that players
     * map to. Example: with myColor 1, a player of colour 3 goes to slot (3 - 1 + 4) % 4 = 2. Each
     * button opens that player's profile.
     */
    private fun createImages(game: Game) {
        val imageIds = listOf(
            findViewById<CircularMusicProgressBar>(R.id.image0),
            findViewById<CircularMusicProgressBar>(R.id.image1),
            findViewById<CircularMusicProgressBar>(R.id.image2),
            findViewById<CircularMusicProgressBar>(R.id.image3)
        )

        val imageBtnIds =
            listOf(
                findViewById<Button>(R.id.image_click_0),
                findViewById<Button>(R.id.image_click_1),
                findViewById<Button>(R.id.image_click_2),
                findViewById<Button>(R.id.image_click_3)
            )

        for (i in imageIds) {
            i.visibility = View.INVISIBLE
        }

        for (i in imageBtnIds) {
            i.visibility = View.INVISIBLE
        }

        val imagesAll = mutableListOf<ImageView>()
        val imageBtnAll = mutableListOf<Button>()
        for (i in game.user_ids.indices) {
            val index = (game.getColor(i) - game.myColor + 4) % 4
            imagesAll.add(imageIds[index])
            imageBtnAll.add(imageBtnIds[index])
        }
        for (i in imagesAll) {
            i.visibility = View.VISIBLE
        }
        for (i in imageBtnAll) {
            i.visibility = View.VISIBLE
        }

        images = imagesAll.toTypedArray()
        for (i in imageBtnAll.indices){
            imageBtnAll[i].setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    profileFragmentPopup(game.user_ids[i])
                }
            })
        }
    }

    /**
     * Gives every player image a linear progress interpolator, then starts ProgressBarLoop on a
     * new thread with the game's limit. The Handler is created here on the calling thread, so the
     * loop can post UI work back to it.
     */
    private fun createProgressBars(game: Game) {
        val uiHandler = Handler()
        for (image in images) {
            (image as CircularMusicProgressBar).setProgressAnimatorInterpolator(LinearInterpolator())
        }

        Thread(ProgressBarLoop(this, uiHandler, game, game.limit)).start()
    }

    /**
     * An arrow shows only for the player whose turn it is, while no dice value is set, and only if
     * that player is local or the game is local. Game over and the start-screen flag both override
     * it to hidden.
     */
    private fun setArrows(game: Game) {
        for (index in game.user_ids.indices) {
            val arrow = arrows[index]
            if (index == game.currentTurn && game.diceValue == 0 && (game.currentTurn == game.myIndex || game.isLocal)) {
                arrow.visibility = View.VISIBLE
            } else {
                arrow.visibility = View.INVISIBLE
            }

            if (game.isOver) {
                arrow.visibility = View.INVISIBLE
            }

            if(!finishedAnimationStartGameScreen) {
                arrow.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Bounces each arrow toward its dice background and back forever in 300 ms legs. An unrotated
     * arrow travels from its bottom to the background's top. A rotated one travels from its top to
     * the background's bottom, so a negative distance moves it up.
     */
    private fun makeArrowsAnimation(game: Game) {
        myAssert(!arrows.isNullOrEmpty() && !bg_dices.isNullOrEmpty())
        for (index in game.user_ids.indices) {
            var dist : Float = 0f
            if (arrows[index].rotation == 0f) {
                dist = (bg_dices[index].top - arrows[index].bottom).toFloat()
            } else {
                dist = (bg_dices[index].bottom - arrows[index].top).toFloat()
            }
            ObjectAnimator.ofFloat(arrows[index], "translationY", dist).apply {
                duration = (0.3 * 1000).toLong()
                repeatCount = ValueAnimator.INFINITE
                startDelay = 0
                interpolator = LinearInterpolator()
                repeatMode = ValueAnimator.REVERSE
                start()
            }

        }


    }

    /**
     * Hides all four arrow views, then keeps only the seat-mapped ones, in player order.
     */
    private fun createArrows(game: Game) {
        var arrowIds = listOf(
            findViewById<ImageView>(R.id.arrow0),
            findViewById<ImageView>(R.id.arrow1),
            findViewById<ImageView>(R.id.arrow2),
            findViewById<ImageView>(R.id.arrow3)
        )

        for (i in arrowIds) {
            i.visibility = View.INVISIBLE
        }

        var arrowsAll = mutableListOf<ImageView>()

        for (i in game.user_ids.indices) {
            val index = (game.getColor(i) - game.myColor + 4) % 4
            arrowsAll.add(arrowIds[index])
        }
        for (i in arrowsAll) {
            i.visibility = View.VISIBLE
        }

        arrows = arrowsAll.toTypedArray()
    }

    /**
     * Shows a flag for every online player from their user info. Offline, only the local player
     * gets a flag, from the session country. Players without one get an empty, invisible label.
     */
    private fun setCountries(game: Game) {
        for (index in game.user_ids.indices) {
            val user_id = game.user_ids[index]
            var label = countries[index]

            var flagChar: String? = null

            if (game.isOnline) {
                flagChar = HAActivityTracker.sharedInstance.userInfos[user_id]!!.country
            } else if (index == game.myIndex) {
                flagChar = UserUtils.session.country
            }

            if (flagChar != null) {
                label.text = (flag(flagChar))
                label.visibility = View.VISIBLE
            } else {
                label.text = ("")
                label.visibility = View.INVISIBLE
            }
        }
    }

    private fun createCountries(game: Game) {
        var countryIds = listOf(
            findViewById<TextView>(R.id.country0),
            findViewById<TextView>(R.id.country1),
            findViewById<TextView>(R.id.country2),
            findViewById<TextView>(R.id.country3)
        )

        for (i in countryIds) {
            i.visibility = View.INVISIBLE
        }

        var countriesAll = mutableListOf<TextView>()
        for (i in game.user_ids.indices) {
            val index = (game.getColor(i) - game.myColor + 4) % 4
            val nodeLabel = countryIds[index]
            countriesAll.add(nodeLabel)
        }
        for (i in countriesAll) {
            i.visibility = View.VISIBLE
        }

        countries = countriesAll.toTypedArray()
    }


    /**
     * Names default to the raw user id. Online games use each user's nickname, and offline games
     * replace only the local player's id with the session nickname.
     */
    private fun setNames(game: Game) {
        for (index in game.user_ids.indices) {
            val user_id = game.user_ids[index]
            var name = user_id
            if (game.isOnline) {
                name = HAActivityTracker.sharedInstance.userInfos[user_id]!!.nickname
            } else if (index == game.myIndex) {
                name = UserUtils.session.nickname
            }
            val nameNode = names[index]
            nameNode.text = name
        }
    }

    /**
     * Seat-maps the four name labels like the other views. Each visible name opens that player's
     * profile when tapped.
     */
    private fun createNames(game: Game) {
        val nameIds = listOf(
            findViewById<TextView>(R.id.name0),
            findViewById<TextView>(R.id.name1),
            findViewById<TextView>(R.id.name2),
            findViewById<TextView>(R.id.name3)
        )
        for (i in nameIds) {
            i.visibility = View.INVISIBLE
        }

        val namesAll = mutableListOf<TextView>()
        for (i in game.user_ids.indices) {
            val index = (game.getColor(i) - game.myColor + 4) % 4
            val nodeLabel = nameIds[index]
            namesAll.add(nodeLabel)
        }
        names = namesAll.toTypedArray()

        for (i in names) {
            i.visibility = View.VISIBLE
        }
        for (i in names.indices){
            names[i].setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    profileFragmentPopup(game.user_ids[i])
                }
            })
        }

    }

    /**
     * Valid dice values are 0 to 6, matching the d0 to d6 list. Anything else throws.
     */
    private fun setDiceValue(playerIndex: Int, diceValue: Int) {
        val diceImages = listOf(
            R.drawable.d0,
            R.drawable.d1,
            R.drawable.d2,
            R.drawable.d3,
            R.drawable.d4,
            R.drawable.d5,
            R.drawable.d6
        )
        val dice = diceImages[diceValue]
        val diceNode = dices[playerIndex]
        diceNode.setImageResource(dice)
    }
    /**
     * Buys a new throw in place of the held one. It needs undo to be enabled and not switched off,
     * no dice value in the model, and a held throw; otherwise the info handler is called. It also
     * needs uses below maxUndo and enough gems for the next cost, or the shop opens. The undoUsed
     * entry for the local user must exist, because every read of it uses !!.
     */
    private fun undoTouched(){
        if( !initialGame.isUndoEnabled ||
            UserUtils.undoOff ||
            initialGame.diceValue > 0 ||
            diceWithoutUndo <  0){
            undoInfoButtonTouched()
            return
        }
        if(initialGame.undoUsed[UserUtils.session.user_id]!! >= UserUtils.maxUndo){
            undoInfoButtonTouched()
            return
        }
        if(UserUtils.session.gems < UserUtils.getUndoCost(initialGame.undoUsed[UserUtils.session.user_id]!!)){
            showShopDialog()
            return
        }
        val playerIndex = initialGame.myIndex
        val diceValue = initialGame.nextDiceValue
        // The undo move is a fresh Throw with the model's next dice value, not the held value.
        val undoMove = Move(MoveType.Throw, playerIndex, diceValue)
        initialGame.undoUsed[UserUtils.session.user_id] = initialGame.undoUsed[UserUtils.session.user_id]!! + 1
        setUndoLabels()
        if(initialGame.isOnline){
            // A piece move still waiting to be sent goes out first and its timer is cancelled, so
            // the server receives it before the undo throw.
            if(initialGame.sendingMoveInFuture != null){
                initialGame.sendMoveToServer(initialGame.sendingMoveInFuture!!, computerMoved = false)
                initialGame.sendingMoveInFuture = null
                for(runnable in sendMoveToServerRunnables){
                    delayedMoveHandler.removeCallbacks(runnable)
                }
                sendMoveToServerRunnables.clear()
            }
            initialGame.handleMove(undoMove)
            initialGame.missedTurn[UserUtils.session.user_id] = false
            setAutoNode()
            initialGame.sendUndoUsed()
            initialGame.sendMoveToServer(undoMove, false)
        }else {
            initialGame.handleMove(undoMove)
        }

    }
    /**
     * Throws the dice for playerIndex. Other seats, or a player who cannot use undo, get the throw
     * applied and, online, sent at once. Otherwise the roll is only animated and held, so undo
     * stays possible for 2.5 s.
     */
    private fun diceTouched(playerIndex: Int) {
        val diceValue = initialGame.nextDiceValue
        val serverMove = Move(MoveType.Throw, playerIndex, diceValue)
        lastDiceThrowTimeForUndo = Date()
        // UseUndoInThisMode is true only online, so offline games always take this immediate
        // branch.
        if( playerIndex != initialGame.myIndex ||
            UserUtils.undoOff ||
            initialGame.undoUsed[UserUtils.session.user_id]!! >= UserUtils.maxUndo ||
            !UseUndoInThisMode() ||
            !initialGame.isUndoEnabled
            ){
            initialGame.handleMove(serverMove)
            if (initialGame.isOnline) {
                initialGame.missedTurn[UserUtils.session.user_id] = false
                setAutoNode()
                initialGame.sendMoveToServer(serverMove, false)
            }
            return
        }

        // undo version: the throw is only applied after a short delay
        handleThrowForUndoVersion(diceValue)

        // Fires 2500 ms later and applies the held throw with undoExpired only while
        // diceWithoutUndo is still above 0. handleThrow and handlePieceMove reset it to -1 and
        // remove this runnable, so a throw that is already handled is not applied twice.
        var runnable = object : Runnable{
            override fun run() {
                if(diceWithoutUndo > 0 ) {
                    initialGame.handleMove(serverMove, undoExpired = true)
                    if (initialGame.isOnline) {
                        initialGame.missedTurn[UserUtils.session.user_id] = false
                        setAutoNode()
                        initialGame.sendMoveToServer(serverMove, false)
                    }
                }
            }
        }
        undoRunnables.add(runnable)
        delayedMoveHandler.postDelayed(runnable, 2500)
    }

    /**
     * Only the current player's dice is shown, with the model's dice value. It accepts taps only
     * while that value is 0 and the seat is local or the game is local. Game over hides every
     * dice.
     */
    private fun setDices(game: Game) {
        for (index in game.user_ids.indices) {
            if (index == game.currentTurn) {
                dices[index].visibility = View.VISIBLE
                setDiceValue(index, game.diceValue)
                val canThrow = index == game.currentTurn &&
                        game.diceValue == 0 &&
                        (index == game.myIndex ||
                                index < game.user_ids.size &&
                                game.isLocal)
                dices[index].isEnabled = canThrow
            } else {
                dices[index].visibility = View.INVISIBLE
                dices[index].isEnabled = false
            }
            if (game.isOver) {
                dices[index].visibility = View.INVISIBLE
            }
            bg_dices[index].visibility = dices[index].visibility
        }
    }



    /**
     * Seat-maps the four dice and their backgrounds and gives each background the drawable for the
     * player's colour. Each dice's listener calls diceTouched with the player index captured from
     * the loop.
     */
    private fun createDices(game: Game) {
        val diceIds = listOf(
            findViewById<ImageView>(R.id.dice0),
            findViewById<ImageView>(R.id.dice1),
            findViewById<ImageView>(R.id.dice2),
            findViewById<ImageView>(R.id.dice3)
        )

        val dice_bgIds = listOf(
            findViewById<ImageView>(R.id.bg_dice_0),
            findViewById<ImageView>(R.id.bg_dice_1),
            findViewById<ImageView>(R.id.bg_dice_2),
            findViewById<ImageView>(R.id.bg_dice_3)
        )

        val dice_bgs = listOf(
            R.drawable.dice_bg_red,
            R.drawable.dice_bg_green,
            R.drawable.dice_bg_yellow,
            R.drawable.dice_bg_blue
        )

        for (i in diceIds) {
            i.visibility = View.INVISIBLE
        }

        for (i in dice_bgIds) {
            i.visibility = View.INVISIBLE
        }

        var dicesAll = mutableListOf<ImageView>()
        var bg_dicesAll = mutableListOf<ImageView>()

        for (index in game.user_ids.indices) {
            val dice_bg_index = (game.getColor(index) - game.myColor + 4) % 4

            val nodeDice = diceIds[dice_bg_index]
            nodeDice.visibility = View.VISIBLE

            val nodeDice_bg = dice_bgIds[dice_bg_index]
            nodeDice_bg.visibility = View.VISIBLE

            // dice_bgs is indexed by colour value 0 to 3, not by screen slot.
            dice_bgIds[dice_bg_index].setImageResource(dice_bgs[game.getColor(index)])

            dicesAll.add(diceIds[dice_bg_index])
            bg_dicesAll.add(dice_bgIds[dice_bg_index])


            diceIds[dice_bg_index].setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    diceTouched(index)
                }

            })

        }

        dices = dicesAll.toTypedArray()
        bg_dices = bg_dicesAll.toTypedArray()
    }

    /**
     * Handles a tap on a movable piece. When a throw is held, the held throw is first committed
     * without a second roll animation, then the piece move is applied. Online, that move's send is
     * delayed by 2000 ms and it is kept in sendingMoveInFuture, where undoTouched or the next
     * piece tap can send it early.
     */
    private fun pieceTouched(playerIndex: Int, pieceIndex: Int) {
        val serverMove = Move(MoveType.PieceMove, playerIndex, pieceIndex)
        if (diceWithoutUndo > 0){
            // send the pending move right away
            if(initialGame.sendingMoveInFuture != null){
                initialGame.sendMoveToServer(initialGame.sendingMoveInFuture!!, computerMoved = false)
                initialGame.sendingMoveInFuture = null
                for(runnable in sendMoveToServerRunnables){
                    delayedMoveHandler.removeCallbacks(runnable)
                }
                sendMoveToServerRunnables.clear()
            }
            // Disable animation of thrown dice
            var diceThrowMove = Move(MoveType.Throw, playerIndex, diceWithoutUndo)
            // fromUndo is true because handleThrowForUndoVersion already played the
            // roll animation for this value.
            initialGame.handleMove(move = diceThrowMove, fromUndo = true)
            if(initialGame.isOnline) {
                // send move to server
                initialGame.missedTurn[UserUtils.session.user_id] = false
                setAutoNode()
                initialGame.sendMoveToServer(diceThrowMove, computerMoved = false)
            }
            // Applied locally right away, so the board moves even though the server sees this move
            // only when the runnable below or an early flush sends it.
            initialGame.handleMove(move = serverMove)
            if(initialGame.isOnline) {
                initialGame.sendingMoveInFuture = serverMove
                val runnable = object : Runnable{
                    override fun run() {
                        // The check skips sending when undoTouched or another piece tap has
                        // already sent the move and cleared sendingMoveInFuture.
                        if(initialGame.sendingMoveInFuture != null) {
                            initialGame.sendingMoveInFuture = null
                            // Send move
                            initialGame.missedTurn[UserUtils.session.user_id] = false
                            setAutoNode()
                            initialGame.sendMoveToServer(serverMove, computerMoved = false)
                        }
                    }
                }
                sendMoveToServerRunnables.add(runnable)
                delayedMoveHandler.postDelayed(runnable, 2000)
            }
        }else {
            initialGame.handleMove(serverMove)
            if (initialGame.isOnline) {
                initialGame.missedTurn[UserUtils.session.user_id] = false
                setAutoNode()
                initialGame.sendMoveToServer(serverMove, computerMoved = false)
            }
        }
    }
    private fun removeRings() {
        for (i in rings) {
            val parent = i.parent as ViewGroup
            i.visibility = View.GONE
            parent.removeView(i)
        }
        rings = mutableListOf()
    }
    /**
     * For each piece the current local player can move with the current dice value, adds a
     * rotating ring 10 px larger than the piece. It is shifted by 5 px on each axis so it sits
     * centred on the piece. Because rings are added after the pieces, they are drawn above them.
     */
    private fun createRings(game: Game) {
        val ringImages = listOf(
            R.drawable.ring_red,
            R.drawable.ring_green,
            R.drawable.ring_yellow,
            R.drawable.ring_blue
        )

        // No rings appear while no dice value is set or after the game is over.
        if (game.diceValue != 0 && !game.isOver) {
            for (i in 0 until  game.numPiece) {
                if (game.canMovePiece(game.currentTurn, i, game.diceValue)) {
                    if (game.currentTurn == game.myIndex || game.isLocal) {
                        val pos = GameUIUtils.getPositionInBoard(game.piecePos[game.currentTurn][i], game.myColor)

                        // add ring
                        val width = 10
                        val height = 10
                        val imageNode = ImageView(this)
                        imageNode.setImageResource(ringImages[game.getColor(game.currentTurn)])
                        imageNode.id = Random().nextInt()
                        imageNode.layoutParams = ViewGroup.LayoutParams(GameUIUtils.pieceWidth.toInt() + width, GameUIUtils.pieceHeight.toInt() + height)
                        imageNode.x = pieces[game.currentTurn][i].x - width / 2f
                        imageNode.y = pieces[game.currentTurn][i].y - height / 2f
                        findViewById<ConstraintLayout>(R.id.board_container).addView(imageNode)
                        rings.add(imageNode)
                        var animator = ObjectAnimator.ofFloat(imageNode, "rotation", 0f, 360f).apply {
                            duration = (1.0 * 1000).toLong()
                            repeatCount = 10000
                            startDelay = 0
                            interpolator = LinearInterpolator()
                            start()
                        }
                        // cancelled with the pulses in removeScaleAnimation, before removeRings
                        scaleAnimations.add(animator)
                    }
                }
            }
        }
    }

    /**
     * Cancels every pulse and ring animator, then resets the scale of all pieces to 1. A pulse
     * cancelled mid-cycle would otherwise leave a piece enlarged, up to 1.3.
     */
    private fun removeScaleAnimation(game: Game) {
        for (animation in scaleAnimations) {
            animation.cancel()
        }
        scaleAnimations.clear()

        for (i in 0 until game.user_ids.size) {
            for (j in 0 until game.numPiece) {
                pieces[i][j].scaleX = 1f
                pieces[i][j].scaleY = 1f
            }
        }
    }
    /**
     * Pulses each movable piece of the local current player from scale 1 to 1.3 and back every 600
     * ms. It uses separate X and Y animators, both stored for cancellation.
     */
    private fun makeScaleAnimation(game: Game) {
        if (game.diceValue != 0 && !game.isOver) {
            for (i in 0 until game.numPiece) {
                if (game.canMovePiece(game.currentTurn, i, game.diceValue)) {
                    if (game.currentTurn == game.myIndex || game.isLocal) {
                        val piece = pieces[game.currentTurn][i]

                        // create scale animation
                        var scaleXAnimator = ObjectAnimator.ofFloat(piece, "scaleX", 1f, 1.3f, 1f).apply {
                            duration = (0.6 * 1000).toLong()
                            repeatCount = 10000
                            startDelay = 0
                            interpolator = LinearInterpolator()
                            start()
                        }

                        var scaleYAnimator = ObjectAnimator.ofFloat(piece, "scaleY", 1f, 1.3f, 1f).apply {
                            duration = (0.6 * 1000).toLong()
                            repeatCount = 10000
                            startDelay = 0
                            interpolator = LinearInterpolator()
                            start()
                        }

                        scaleAnimations.add(scaleXAnimator)
                        scaleAnimations.add(scaleYAnimator)
                    }
                }
            }
        }
    }

    private fun stopMoveAbleAnimation(game: Game) {
        removeScaleAnimation(game)
        removeRings()
    }
    /**
     * Stops old rings and pulses first, so calling this on every board refresh never stacks a
     * second set of animations.
     */
    private  fun makeMoveAbleAnimation(game: Game){
        stopMoveAbleAnimation(game)

        createRings(game)
        makeScaleAnimation(game)

    }
    /**
     * Places every piece from the model and fixes their drawing order. It then lets only the
     * current local player's legal pieces accept taps and restarts their highlight. Pieces on the
     * same position are spread over the slots from get4AdjustedPos, and any beyond those slots
     * fall back to the square's centre.
     */
    fun setPieces(game: Game) {
        Log.d(TAG, game.myColor.toString())
        // Marks pieces already placed as part of a shared square. It allows four pieces per
        // player, and null means not placed yet.
        val done: Array<Array<Boolean?>> =
            Array(game.user_ids.size) { arrayOfNulls<Boolean>(4) }
        for (i in game.user_ids.indices) {
            for (j in 0 until game.numPiece) {
                if (done[i][j] == null || !done[i][j]!!) {
                    val position =  game.piecePos[i][j]
                    var playerIndexes: MutableList<Int?> = mutableListOf()
                    var pieceIndexes: MutableList<Int?> = mutableListOf()
                    // Example: red piece 0 and green piece 2 both at position 15 collect two
                    // entries here, so they get res[0] and res[1] instead of overlapping.
                    for (k in game.user_ids.indices) {
                        for (l in 0 until game.numPiece) {
                            if (game.piecePos[k][l] == position) {
                                playerIndexes.add(k)
                                pieceIndexes.add(l)
                                done[k][l] = true
                            }
                        }
                    }
                    if (playerIndexes.size == 1) {
                        val res = GameUIUtils.getPositionInBoard(position, game.myColor)
                        pieces[playerIndexes[0]!!][pieceIndexes[0]!!].x = res.x
                        pieces[playerIndexes[0]!!][pieceIndexes[0]!!].y = res.y
                    } else {
                        val res = GameUIUtils.get4AdjustedPos(
                            position,
                            game.myColor
                        )
                        for (k in playerIndexes.indices) {
                            if (k >= res.size) {
                                val center = GameUIUtils.getPositionInBoard(position, game.myColor)
                                pieces[playerIndexes[k]!!][pieceIndexes[k]!!].x = center.x
                                pieces[playerIndexes[k]!!][pieceIndexes[k]!!].y = center.y

                            } else {
                                pieces[playerIndexes[k]!!][pieceIndexes[k]!!].x = res[k].x
                                pieces[playerIndexes[k]!!][pieceIndexes[k]!!].y = res[k].y
                            }
                        }
                    }
                }
            }
        }

        var piecesAll = mutableListOf<Piece>()
        for (i in 0 until game.user_ids.size) {
            for (j in 0 until game.numPiece) {
                piecesAll.add(pieces[i][j])
            }
        }

        // After sorting, every piece is removed and re-added in reverse order. Later children draw
        // on top, so the piece sorted first ends up drawn above all the others.
        piecesAll.sortWith(PieceOrderComparator(game))

        for(i in piecesAll){
            findViewById<ConstraintLayout>(R.id.board_container).removeView(i)
        }

        for(i in piecesAll.reversed()){
            findViewById<ConstraintLayout>(R.id.board_container).addView(i)
        }
        for (i in 0 until game.user_ids.size) {
            for (j in 0 until game.numPiece) {
                pieces[i][j].isEnabled = false
            }
        }
        if (game.diceValue != 0 && !game.isOver) {
            for (i in 0 until game.numPiece) {
                if (game.canMovePiece(game.currentTurn, i, game.diceValue)) {
                    if (game.currentTurn == game.myIndex || game.isLocal) {
                        pieces[game.currentTurn][i].isEnabled = true
                    }
                }
            }
        }
        makeMoveAbleAnimation(game)
    }
    /**
     * Creates one Piece view per player and piece number at its model position on board_container.
     * Each listener captures i and j so a tap reports which player and piece was touched.
     */
    private fun createPieces(game: Game) {
        val pieceColors = listOf("red", "green", "yellow", "blue")
        pieces = Array(game.user_ids.size) { arrayOf<Piece>() }
        for (i in 0 until game.user_ids.size) {
            val lsPieces = mutableListOf<Piece>()
            for (j in 0 until game.numPiece) {

                val piece = Piece(this)
                piece.setProperties(
                    pieceColors[game.getColor(i)],
                    game.piecePos[i][j], this, i, j
                )
                piece.id = Random().nextInt()
                piece.layoutParams = ViewGroup.LayoutParams(
                    GameUIUtils.pieceWidth.toInt(),
                    GameUIUtils.pieceHeight.toInt()
                )
                val pos =
                    GameUIUtils.getPositionInBoard(game.piecePos[i][j], game.myColor)
                piece.x = pos.x
                piece.y = pos.y

                val boardContainer = findViewById<ConstraintLayout>(R.id.board_container)
                boardContainer.addView(piece)
                lsPieces.add(piece)
                piece.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        pieceTouched(i, j)
                    }

                })
            }
            pieces[i] = lsPieces.toTypedArray()
        }

    }
    /**
     * The order matters: setPieces rebuilds rings and pulses, setDices and setArrows read the
     * model's turn and dice value, and setUndo reads diceWithoutUndo.
     */
    fun setBoard(game: Game) {
        setPieces(game)
        setDices(game)
        setArrows(game)
        setUndo()

    }
    /**
     * Wires the undo button and starts UndoProgressLoop on its own thread with 2500, the same time
     * diceTouched holds a throw.
     */
    private fun createUndo() {
        val progressBar =
            findViewById<CircularMusicProgressBar>(R.id.undo_circle_image)
        progressBar.setProgressAnimatorInterpolator(LinearInterpolator())
        val undoClickBtn = findViewById<Button>(R.id.undo_click_button)

        undoClickBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                Log.d(localClassName, "Undo touched")
                undoTouched()
            }

        })
        val uiHandler = Handler()
        Thread(UndoProgressLoop(this, uiHandler, progressBar, 2500)).start()
    }

    /**
     * Turns the board image -90 degrees per colour step, so myColor 2 rotates it by -180 and the
     * local colour sits in the same corner as slot 0.
     */
    private fun createBoard(game: Game) {
        val boardNode = findViewById<ImageView>(R.id.board)
        boardNode.rotation = (-90 * game.myColor).toFloat()
        createPieces(game)
        createDices(game)
        createUndo()
    }
    private fun getDrawAbleForDice(value : Int) : Drawable{
        val listOfDrawables = listOf(
            R.drawable.d0,
            R.drawable.d1,
            R.drawable.d2,
            R.drawable.d3,
            R.drawable.d4,
            R.drawable.d5,
            R.drawable.d6
        )
        return ContextCompat.getDrawable(this, listOfDrawables[value])!!
    }
    /**
     * The undo panel is shown only while a held throw above 0 exists and undo is neither switched
     * off nor disabled for the game.
     */
    fun setUndo() {
        if (UserUtils.undoOff || !initialGame.isUndoEnabled) {
            findViewById<ConstraintLayout>(R.id.undo).visibility = View.INVISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.undo).visibility = if (diceWithoutUndo > 0) View.VISIBLE else View.INVISIBLE
        }
    }
    fun UseUndoInThisMode() : Boolean{
        return initialGame.isOnline
    }

   /**
    * Shows the end-of-game panel. It builds the title from the winners and the reason, plays
    * applause or a sad sound, stores the game as the latest finished one, and shows rematch and
    * rewards where they apply. It first redraws the board so that highlights and dice reflect the
    * final state.
    */
   fun gameFinished (winnerIndexes: MutableList<Int>, earlyFinish: Boolean, reason: String, isScore: HashMap<String, Boolean>?, coinRewards: HashMap<String, Int>?) {
        Log.d(localClassName, "doing gameFinish animation")
        setBoard(initialGame)
        var soundFile = R.raw.applause
        var subtitle: String
        var title: String

        val isIWon = winnerIndexes.contains(initialGame.myIndex)

        if (!initialGame.isLocal) {
            if (isIWon) {
                title = getString(R.string.you_won)
                subtitle = getString(R.string.nice_job)
            } else {
                soundFile = R.raw.sad
                title = getString(R.string.you_lost)
                subtitle = getString(R.string.you_win_next_time)
            }
        } else {
            title = ""
            var index = 0
            // Local games list every winner joined by "+". Example: winners [0, 2] with myIndex 0
            // give "nickname+" followed by the user id of player 2.
            for (winnerIndex in winnerIndexes) {
                val username =
                    if (winnerIndex == initialGame.myIndex) UserUtils.session.nickname else initialGame.user_ids[winnerIndex]
                if (index != 0) {
                    title += "+"
                }
                index += 1
                title += username
            }
            title = getString(R.string.won, title)
            subtitle = getString(R.string.congrats)
        }
        if (reason.isNotEmpty()) {
            title += ". "
            val reasons =
                listOf("Opponent left the game", "Teammate left the game", "Unknown reason")
            val reasonsRes = listOf(
                R.string.opponent_left_the_game,
                R.string.teammate_left_the_game,
                R.string.unknown_reason
            )
            var reasonResId = R.string.unknown_reason
            // Known English reason strings map to localised resources. An unrecognised reason
            // falls back to unknown_reason.
            val index = reasons.indexOf(reason)
            if (index >= 0) {
                reasonResId = reasonsRes[index]
            }
            if (reasonResId > 0) {
                title += getString(reasonResId)
            } else {
                title += reason
            }
        }

        if (haveSound() && this.isActive) {
            playSound(this, soundFile)
        }
        HAActivityTracker.sharedInstance.latestFinishedGame = initialGame

        val context = applicationContext
        val layoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // inflate with a root and no attach flag adds finish_game to root and returns root itself,
        // so v.findViewById and findViewById search the same tree.
        val v = layoutInflater.inflate(R.layout.finish_game, findViewById(R.id.root))
        val exitButton = findViewById<Button>(R.id.exit_button)
        exitButton.setOnClickListener{
            exitTouched(exitButton)
        }
        val titleNode = v.findViewById<TextView>(R.id.title)
        titleNode.text= title
        val subTitleNode = v.findViewById<TextView>(R.id.subtitle)
        subTitleNode.text = subtitle
        if(initialGame.onlineGameType == OnlineGameType.OneVSOne) {
            findViewById<Button>(R.id.rematch_button).visibility = View.VISIBLE
        }
        if(!initialGame.isOnline) {
            val rewardsGroup = v.findViewById<ConstraintLayout>(R.id.reward_container)
            rewardsGroup.visibility = View.INVISIBLE
        }else{
            val rewardsGroup = v.findViewById<ConstraintLayout>(R.id.reward_container)
            val rewardLabel = rewardsGroup.findViewById<TextView>(R.id.reward_label)
            // Online games need coinRewards to be non-null here because of the !!.
            rewardLabel.text = coinRewards!![UserUtils.session.user_id].toString()
        }

    }
    /**
     * Plays a star animation twice a piece's size, centred on the board position. Example: with 40
     * px pieces it is 80 px and shifted 20 px up and left. Tag 42 lets handlePieceMove hide it
     * early, and the view removes itself when it ends.
     */
    fun showStarAnimation(pos: Int){
        var anim = LottieAnimationView(this)
        anim.tag = 42
        anim.setAnimation(R.raw.favourite_app_icon)
        anim.id = Random().nextInt()
        val scale = 2
        val aWidth = scale*GameUIUtils.pieceWidth.toInt()
        val aHeight = scale*GameUIUtils.pieceHeight.toInt()
        anim.layoutParams = ViewGroup.LayoutParams(aWidth, aHeight)
        val res = GameUIUtils.getPositionInBoard(pos, initialGame.myColor)
        anim.x = res.x - (aWidth - GameUIUtils.pieceWidth) / 2
        anim.y = res.y - (aHeight - GameUIUtils.pieceHeight) / 2
        findViewById<ConstraintLayout>(R.id.board_container).addView(anim)
        anim.playAnimation()
        anim.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator?) {
                anim.visibility = View.INVISIBLE
                findViewById<ConstraintLayout>(R.id.board_container).removeView(anim)
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })
    }
    /**
     * Plays confetti three times a piece's size, centred on the board position and shifted by one
     * piece width and height. The view removes itself from the board when the animation ends.
     */
    fun showGoalAnimation(pos: Int){
        var anim = LottieAnimationView(this)
        anim.setAnimation( R.raw.confetti)
        anim.id = Random().nextInt()
        val scale = 3
        val aWidth = scale * GameUIUtils.pieceWidth.toInt()
        val aHeight = scale*GameUIUtils.pieceHeight.toInt()
        anim.layoutParams = ViewGroup.LayoutParams(aWidth, aHeight)
        val res = GameUIUtils.getPositionInBoard(pos, initialGame.myColor)
        anim.x = res.x - (aWidth - GameUIUtils.pieceWidth) / 2
        anim.y = res.y - (aHeight - GameUIUtils.pieceHeight) / 2
        findViewById<ConstraintLayout>(R.id.board_container).addView(anim)
        anim.playAnimation()
        anim.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator?) {
                anim.visibility = View.INVISIBLE
                findViewById<ConstraintLayout>(R.id.board_container).removeView(anim)
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })

    }
    /**
     * Rolls the local player's dice for a throw that is held, not yet applied. It sets
     * diceWithoutUndo to the value and plays the 37 rolling frames plus the final face over 800
     * ms. The undo panel appears only when the roll ends.
     */
    fun handleThrowForUndoVersion(value: Int) {
        // disable all dices and remove arrows
        for (i in dices) {
            i.isEnabled = false
        }
        if (haveSound() && this.isActive) {
            playSound(this, R.raw.dice_roll)
        }
        for (i in 0 until initialGame.user_ids.size) {
            arrows[i].visibility = View.INVISIBLE
        }
        val playerIndex = initialGame.myIndex
        diceWithoutUndo = value
        val imageNode = dices[playerIndex]
        var frames = savedTextures.toMutableList()
        frames.add(savedDiceBitmaps[value])

        // Animating the index 0..frames.size - 1 linearly spreads the 38 frames evenly over 800
        // ms, and the last value lands on the face bitmap.
        ValueAnimator.ofInt(0, frames.size - 1).apply {
            duration = (0.8 * 1000).toLong()
            interpolator = LinearInterpolator()

            addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator?) {
                    val index = (animation!!.animatedValue as Int)
                    if (index < frames.size) {
                        imageNode.setImageBitmap(frames[index])
                    }
                }
            }
            )

            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    // the thrown value stays on the dice while undo is offered
                    setUndo()
                }
            }
            )
            start()
        }
    }
    /**
     * Used when a throw is applied without another roll animation. It drops the held value and
     * redraws the whole board from the model.
     */
    fun handleThrowWithoutAnimation(){
        diceWithoutUndo = -1
        lastMoveTime = Date()
        setBoard(initialGame)
    }

    /**
     * Animates a throw the model has applied. It cancels any pending held-throw runnables, clears
     * the held value and hides undo. It then plays the same 38-frame roll on that player's dice,
     * and the two listeners take over each frame and the end of the roll.
     */
    fun handleThrow(playerIndex: Int, value: Int, canMovePieces: Array<Int>,prevGame: Game, currentGame: Game ) {
        // disable all dices and remove arrows
        for (i in dices) {
            i.isEnabled = false
        }
        lastMoveTime = Date()
        for (i in undoRunnables){
            delayedMoveHandler.removeCallbacks(i);
        }
        undoRunnables.clear()
        if (haveSound() && this.isActive) {
            playSound(this, R.raw.dice_roll)
        }

        diceWithoutUndo = -1
        setUndo()
        for (i in 0 until currentGame.user_ids.size) {
            arrows[i].visibility = View.INVISIBLE
        }
        val imageNode = dices[playerIndex]
        var frames = savedTextures.toMutableList()
        frames.add(savedDiceBitmaps[value])

        val activity = this
        ValueAnimator.ofInt(0, frames.size - 1).apply {
            duration = (0.8 * 1000).toLong()
            interpolator = LinearInterpolator()

            addUpdateListener(ThrowDiceUpdateListener(this@GameActivity, imageNode, frames, canMovePieces, currentGame, playerIndex ,value,activity))

            addListener(ThrowAnimationListener(this@GameActivity, imageNode, frames, canMovePieces, currentGame, playerIndex ,value,activity))
            start()


        }
    }

    /**
     * Animates a piece move that the model has already applied. It cancels held throws, clears all
     * highlights and disables every piece, then walks the piece through the path from getPoints
     * one step at a time. PieceMoveAnimationListener handles what follows, including the hits,
     * once the walk ends.
     */
    fun handlePieceMove(playerIndex: Int, pieceIndex: Int, diceValue: Int, hits: Array<Hit>,  prevGame: Game, currentGame: Game) {
        for (i in undoRunnables){
            delayedMoveHandler.removeCallbacks(i);
        }
        undoRunnables.clear()
        diceWithoutUndo = -1
        stopMoveAbleAnimation(initialGame)
        lastMoveTime = Date()

        removeRings()
        for (i in 0 until  initialGame.user_ids.size) {
            // The inner loop always uses four pieces per player, independent of numPiece.
            for (j in 0 until  4) {
                pieces[i][j].isEnabled = false
            }
        }
        // hide running star animations
        run {
            // Star animations only become GONE here; their own end listeners still remove them
            // from the board.
            for (i in 0 until findViewById<ConstraintLayout>(R.id.board_container).childCount) {
                val view = findViewById<ConstraintLayout>(R.id.board_container).getChildAt(i)
                // star animations are tagged with 42
                val anim = view as? LottieAnimationView
                if (anim != null && anim.tag == 42) {
                    anim.visibility = View.GONE
                }
            }
        }
        val fromPos = prevGame.piecePos[playerIndex][pieceIndex]
        val toPos = currentGame.piecePos[playerIndex][pieceIndex]
        val color = currentGame.getColor(playerIndex)

        val positions = getPoints(fromPos, toPos, color, diceValue)

        val piece = pieces[playerIndex][pieceIndex]

        val xs = FloatArray(positions.size)
        for (i in xs.indices) {
            xs[i] = GameUIUtils.getPositionInBoard(
                positions[i],
                currentGame.myColor
            ).x
        }
        val ys = FloatArray(positions.size)
        for (i in ys.indices) {
            ys[i] = GameUIUtils.getPositionInBoard(
                positions[i],
                currentGame.myColor
            ).y
        }

        // Each path step takes 200 ms. Example: five points give 1000 ms in total, and each step
        // gets 1000 / 5 = 200 ms. x and y move together within a step, and a move sound starts at
        // each step.
        val duration = (positions.size * 0.2 * 1000).toLong()
        val animators = mutableListOf<Animator?>()
        val activity = this
        for (i in positions.indices) {
            val xAnimator = ObjectAnimator.ofFloat(piece, "x", xs[i]).apply {
                setDuration(duration / positions.size)
                interpolator = LinearInterpolator()
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator?) {

                        if (haveSound() && activity.isActive) {
                            playSound(activity, R.raw.token_move)
                        }

                    }
                })
            }
            val yAnimator = ObjectAnimator.ofFloat(piece, "y", ys[i]).apply {
                setDuration(duration / positions.size)
                interpolator = LinearInterpolator()
            }

            val animatorSet = AnimatorSet()
            animatorSet.playTogether(xAnimator, yAnimator)
            animators.add(animatorSet)
        }

        val set = AnimatorSet()
        set.playSequentially(animators)

        set.addListener(PieceMoveAnimationListener(this, hits, currentGame, activity, initialGame, toPos, color, playerIndex, pieceIndex))
        set.start()

    }
    /**
     * Adds a text label to root with all four edges constrained to root, so the label is centred
     * on the screen.
     */
    fun testAddView() {
        var set = ConstraintSet()
        set.clone(findViewById<ConstraintLayout>(R.id.root))
        var label = TextView(this)
        label.text = "some text"
        label.id = Random().nextInt()
        label.background = getDrawable(R.drawable.rounded_corner)
        label.id = Random().nextInt()

        findViewById<ConstraintLayout>(R.id.root).addView(label)
        set.constrainHeight(label.id, ConstraintSet.WRAP_CONTENT)
        set.constrainWidth(label.id, ConstraintSet.WRAP_CONTENT)
        set.connect(label.id, ConstraintSet.START, findViewById<ConstraintLayout>(R.id.root).id, ConstraintSet.START)
        set.connect(label.id, ConstraintSet.END, findViewById<ConstraintLayout>(R.id.root).id, ConstraintSet.END)
        set.connect(label.id, ConstraintSet.TOP, findViewById<ConstraintLayout>(R.id.root).id, ConstraintSet.TOP)
        set.connect(label.id, ConstraintSet.BOTTOM, findViewById<ConstraintLayout>(R.id.root).id, ConstraintSet.BOTTOM)

        set.applyTo(findViewById<ConstraintLayout>(R.id.root))
    }
    /**
     * Shows a fading emoji bubble next to a player's picture and plays its sound when it has one
     * and the screen is active. Slots 0 and 3 put the bubble above the picture and move it up.
     * Slots 1 and 2 put it below and move it down, each aligned to the picture's start or end
     * edge.
     */
    fun handleEmoji(emoji: Emojis, playerIndex: Int) {
        if (isEmojiSound(emoji) &&
            haveSound() &&
            isActive) {
            playSound(this, getSoundFileFromEmoji(emoji), null)
        }

        var inflater = applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var set = ConstraintSet()
        set.clone(findViewById<ConstraintLayout>(R.id.root))
        // Inflated without attaching, so it can get a fresh id and constraints in the cloned set
        // before addView and applyTo.
        var emojiView = inflater.inflate(R.layout.item_emoji_constraint, findViewById(R.id.root), false)
        emojiView.id = Random().nextInt()
        set.constrainHeight(emojiView.id, dip2px(this, 40f))
        set.constrainWidth(emojiView.id, ConstraintSet.WRAP_CONTENT)
        findViewById<ConstraintLayout>(R.id.root).addView(emojiView)

        var color = initialGame.getColor(playerIndex)
        var index = (color - initialGame.myColor + 4) % 4
        var dis = dip2px(this, 20f)
        when (index) {
            0 -> {
                set.connect(emojiView.id, ConstraintSet.START, this.images[playerIndex].id, ConstraintSet.START)
                set.connect(emojiView.id, ConstraintSet.BOTTOM, this.images[playerIndex].id, ConstraintSet.TOP)
                dis = -dis
            }
            1 -> {
                set.connect(emojiView.id, ConstraintSet.START, this.images[playerIndex].id, ConstraintSet.START)
                set.connect(emojiView.id, ConstraintSet.TOP, this.images[playerIndex].id, ConstraintSet.BOTTOM)
            }
            2 -> {
                set.connect(emojiView.id, ConstraintSet.END, this.images[playerIndex].id, ConstraintSet.END)
                set.connect(emojiView.id, ConstraintSet.TOP, this.images[playerIndex].id, ConstraintSet.BOTTOM)
            }
            3 -> {
                set.connect(emojiView.id, ConstraintSet.END, this.images[playerIndex].id, ConstraintSet.END)
                set.connect(emojiView.id, ConstraintSet.BOTTOM, this.images[playerIndex].id, ConstraintSet.TOP)
                dis = -dis
            }
        }
        set.applyTo(findViewById<ConstraintLayout>(R.id.root))
        if (isEmojiImage(emoji.rawValue)) {
            emojiView.background = null
            var label = emojiView.findViewById<TextView>(R.id.tv_emoji)
            label.visibility = View.INVISIBLE

            var image = emojiView.findViewById<ImageView>(R.id.iv_sound)
            image.visibility = View.INVISIBLE

            // Image emojis are looked up by the drawable name "emoji" plus rawValue. The assert
            // requires that drawable to exist.
            val name: String = "emoji" + emoji.rawValue
            val imageResId: Int =
                resources.getIdentifier(name, "drawable", MyApplication.getAppContext().packageName)
            myAssert(imageResId != 0)
            var ivEmoji = emojiView.findViewById<ImageView>(R.id.iv_emoji)
            ivEmoji.setImageResource(imageResId)
        } else {
            // image is hidden
            // label is shown
            var image = emojiView.findViewById<ImageView>(R.id.iv_emoji)
            image.visibility = View.INVISIBLE

            var label = emojiView.findViewById<TextView>(R.id.tv_emoji)
            label.text = getTranslationForEmoji(emoji)

            if (isEmojiSound(emoji)) {
                var image = emojiView.findViewById<ImageView>(R.id.iv_sound)
                image.visibility = View.VISIBLE
            } else {
                var image = emojiView.findViewById<ImageView>(R.id.iv_sound)
                image.visibility = View.GONE
            }
        }

        // Starts transparent and fades in over 1 s while moving 20 dp. EmojiFadeListener takes
        // over when that ends.
        emojiView.alpha = 0f
        emojiView.animate().translationYBy(dis.toFloat()).alpha(1f).setDuration(1000)
            .setListener(EmojiFadeListener(emojiView))
    }
    /**
     * Fades the player's chat bubble in over 500 ms, with ChatFadeListener handling the end. If a
     * chat dialog was opened, its list is told a new last item exists and is scrolled to it.
     */
    fun handleChat( text: String,playerIndex: Int) {
        chats[playerIndex].text = text
        // Fade in animation
        chats[playerIndex].alpha = 0f
        chats[playerIndex].animate().alpha(1.0f).setDuration(500).setListener(ChatFadeListener(this, playerIndex))
        if( chatFragment!= null && chatFragment!!.chatAdapter != null){
            chatFragment!!.chatAdapter.notifyItemInserted(chatFragment!!.chatAdapter.itemCount - 1)
        }
        if(chatFragment!= null && chatFragment!!.layoutManager!= null){
            chatFragment!!.layoutManager.scrollToPositionWithOffset(chatFragment!!.chatAdapter.itemCount - 1, 0)
        }
    }

    /**
     * The user must have an entry in the tracker's user infos, since it is read with !!.
     */
    fun handleDisconnectFromPostGame(user_id: String){
        // show notification that user exited from the game
        val userInfo = HAActivityTracker.sharedInstance.userInfos[user_id]!!
        val name = userInfo.nickname
        val msg = resources.getString(R.string.exited_from_the_game, name)
        showANotif(msg)
        setAllUsersPresenceInGame()
    }
    /**
     * Toasts when another player connects or disconnects, with online_status "0" choosing the
     * disconnected text. The local user's own changes are ignored.
     */
    fun showNotificationForUserChangeStatus(user_id: String){
        if (user_id == UserUtils.session.user_id) {
            return
        }
        val userInfo = HAActivityTracker.sharedInstance.userInfos[user_id]!!
        val name = userInfo.nickname

        val str = if (userInfo.online_status == "0" ) {
            resources.getString(
                R.string.disconnected_from_the_game,
                name
            )
        } else {
            resources.getString(
                R.string.connected_to_the_game,
                name
            )
        }
        showANotif(str)

    }
    /**
     * Reacts only to users in this game. Their name colours are refreshed, and a toast is shown
     * unless they already abandoned it.
     */
    fun userOnlineStatusDidChanged(user_id: String) {
        val userInfo = HAActivityTracker.sharedInstance.userInfos[user_id]!!
        if( initialGame.user_ids.contains(user_id)){
            setAllUsersPresenceInGame()
            if( !initialGame.abandonedUsers.contains(user_id)) {
                showNotificationForUserChangeStatus(user_id)
            }
        }
    }

    fun userInfoChanges( game:Game, user_id: String) {
        setNames(game)
        setImageForUser(game, user_id)
        setCountries(game)
        setGemGroup()
    }
    /**
     * The finish panel appears immediately for an early finish or once the win animation has
     * finished. Otherwise this call shows nothing.
     */
    fun handleGameResult(winnerIndexes: MutableList<Int>, earlyFinish: Boolean, reason: String,  isScore: HashMap<String, Boolean>?, coinRewards: HashMap<String, Int>?) {
        if (earlyFinish || winAnimationFinished) {
            gameFinished(winnerIndexes, earlyFinish, reason, isScore, coinRewards)
        }
    }
    fun showANotif(title: String) {
        val toast = Toast.makeText(this, title, Toast.LENGTH_LONG)
        toast.setGravity(
            Gravity.TOP,
            0,
            0
        )
        toast.show()
    }
    fun userAbandonTheGame(user_id: String) {
        val userInfo = HAActivityTracker.sharedInstance.userInfos[user_id]!!
        val name =userInfo.nickname
        var msg = resources!!.getString(R.string.abandoned_the_game, name)
        showANotif(msg)
        setAllUsersPresenceInGame()
    }

    fun IAbandonMyGame(){
        Log.d(localClassName, "I abandon my game, finishing activity")
        finish()
    }
    /**
     * Only online games show a status. Checks run in order, so being disconnected wins over not
     * registered, which wins over not updated. When all three pass, the text and spinner are
     * hidden again.
     */
    fun setStatusTitleView() {
        val sharedInstance = HAActivityTracker.sharedInstance
        if (!initialGame.isOnline) {
            findViewById<TextView>(R.id.online_status_textView).visibility = (View.INVISIBLE)
            findViewById<ProgressBar>(R.id.connecting_progressBar).visibility = (View.INVISIBLE)
        } else {
            findViewById<TextView>(R.id.online_status_textView).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.connecting_progressBar).visibility = View.VISIBLE

            if (!sharedInstance.isConnected) {
                findViewById<TextView>(R.id.online_status_textView).text =
                    resources.getString(R.string.offline)
                findViewById<TextView>(R.id.online_status_textView).setTextColor(Color.RED)
            } else if (!UserUtils.isRegistered) {
                findViewById<TextView>(R.id.online_status_textView).text =
                    resources.getString(R.string.Registering)
                findViewById<TextView>(R.id.online_status_textView).setTextColor(Color.BLUE)
            } else if (!sharedInstance.isUpdated) {
                findViewById<TextView>(R.id.online_status_textView).text =
                    resources.getString(R.string.Updating)
                findViewById<TextView>(R.id.online_status_textView).setTextColor(Color.BLUE)
            } else {
                findViewById<TextView>(R.id.online_status_textView).text = ""
                findViewById<TextView>(R.id.online_status_textView).setTextColor(Color.GREEN)
                findViewById<TextView>(R.id.online_status_textView).visibility = (View.INVISIBLE)
                findViewById<ProgressBar>(R.id.connecting_progressBar).visibility =
                    View.INVISIBLE
            }
        }
    }
    /**
     * Tells the model to send the post-game disconnect, clears the tracker's latest finished game
     * and closes the screen. When AdsManager allows it, it then broadcasts a local ShowInterAd
     * intent.
     */
    fun exitFromFinishedGame() {
        initialGame.sendDisconnectFromPostGame()
        HAActivityTracker.sharedInstance.latestFinishedGame = null
        cleanUpScene()
        finish()
        if(AdsManager.canShowAdsAfterNormalFinish()) {
            val intent = Intent(NotifNames.ShowInterAd.rawValue)
            val localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getAppContext())
            localBroadcastManager.sendBroadcast(intent)
        }
    }

    fun exitTouched( view: View) {
        exitFromFinishedGame()
    }
    /**
     * A finished game, with winnerIndex not -1, is left directly. An unfinished one only
     * broadcasts ExitGameTouched with the game_id for a receiver to handle.
     */
    fun closeButtonTouched(view: View) {
        if (initialGame.winnerIndex != -1) {
            exitFromFinishedGame()
        } else {
            val exitIntent = Intent(NotifNames.ExitGameTouched.rawValue);
            exitIntent.putExtra("game_id", initialGame.game_id);
            val localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getAppContext())
            localBroadcastManager.sendBroadcast(exitIntent)
        }

    }
    /**
     * Unfinished games are only closed here and no exit is sent, so initialGame remains the
     * tracker's game.
     */
    fun minimizeButtonTouched(view: View) {
        if (initialGame.winnerIndex != -1) {
            exitFromFinishedGame()
        } else {
            finish()
        }
    }
    /**
     * True only between onResume and onPause. Every sound in this class checks it, so a paused
     * screen stays silent.
     */
    var isActive = false
    override fun onPause() {
        super.onPause()
        Log.d(localClassName, "onPause")
        isActive = false
    }
    override fun onResume() {
        super.onResume()
        Log.d(localClassName, "onResume")
        isActive = true
    }
    override fun onDestroy(){
        super.onDestroy()
        Log.d(localClassName, "On destroy in gameScene")
        // Clears the model's back-reference only if it still points at this activity, so another
        // GameActivity that registered for the same game keeps its link.
        if( initialGame.gameScene == this){
            initialGame.gameScene = null
        }
    }
    fun cleanUpScene(){
    }

    fun createEmoji() {
        findViewById<ImageView>(R.id.emoji).setOnClickListener {
            showEmojisPopup()
        }
    }

    fun setGemGroup() {
        val balance = findViewById<TextView>(R.id.balance)
        balance.text = UserUtils.session.gems.toString()
    }

    fun createGemGroup() {
        findViewById<ConstraintLayout>(R.id.gem_group).setOnClickListener {
            showShopDialog()
        }
    }

    private fun undoInfoButtonTouched() {
    }

    /**
     * Shows the gem cost of the next undo, from the local user's undoUsed count. That entry must
     * exist because of the !!.
     */
    fun setUndoLabels() {
        findViewById<TextView>(R.id.cost_text).text = (UserUtils.getUndoCost(initialGame.undoUsed[UserUtils.session.user_id]!!)).toString()
    }
    /**
     * A chat tap creates a new ChatFragment each time and remembers it for handleChat. All four
     * bubbles start transparent and are seat-mapped into chats by player index.
     */
    fun createChat(game: Game) {

        findViewById<ImageView>(R.id.chat).setOnClickListener {
            fragmentManager = supportFragmentManager
            val fragment = ChatFragment()
            chatFragment = fragment
            fragment.show(fragmentManager, "chatDialog")
        }

        val chatHolders = listOf(
            findViewById<TextView>(R.id.chat0),
            findViewById<TextView>(R.id.chat1),
            findViewById<TextView>(R.id.chat2),
            findViewById<TextView>(R.id.chat3)
        )
        for (i in chatHolders) {
            i.alpha = (0.0f)
        }
        val chatHoldersFinal = mutableListOf<TextView>()

        for (index in game.user_ids.indices) {
            val holderIndex = (game.getColor(index) - game.myColor + 4) % 4
            val holder = chatHolders[holderIndex]
            chatHoldersFinal.add(holder)
        }
        chats = chatHoldersFinal.toTypedArray()
    }
    /**
     * Offline games open a profile only for the local user; taps on other seats are ignored.
     */
    private fun profileFragmentPopup(user_id:String) {
        if( !initialGame.isOnline && user_id != UserUtils.session.user_id){
            return
        }
        fragmentManager = supportFragmentManager
        val profileDialogFragment = ProfileDialogFragment()
        profileDialogFragment.user_id = user_id
        profileDialogFragment.show(fragmentManager, "profileDialog")
    }
    private fun showShopDialog() {
        val shopDialog = ShopFragment()
        shopDialog.scrollToGems = true
        shopDialog.show(supportFragmentManager, "shopFragment")
    }
    /**
     * Shows every emoji in a transparent dialog on a 16-column grid. Image emojis span 2 columns,
     * giving 8 per row, and text emojis span 4, giving 4 per row. The adapter receives the dialog.
     */
    private fun showEmojisPopup() {

        val emojisList =  getAllEmojies()
        var context = this
        val layout = LayoutInflater.from(context).inflate(R.layout.layout_emojis, null)
        layout.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val dialog = AlertDialog.Builder(context).setView(layout).show()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val gridLayoutManager = GridLayoutManager(context, 16)
        layout.findViewById<RecyclerView>(R.id.rv_emojisList).layoutManager = gridLayoutManager
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // image emojis take a narrow cell, text emojis a wider one
                return if (isEmojiImage(getAllEmojies()[position].rawValue)) {
                    2
                } else {
                    4
                }
            }
        }
        val adapter = EmojiAdapter(emojisList.toMutableList(), context, dialog)
        layout.findViewById<RecyclerView>(R.id.rv_emojisList).adapter = adapter
    }

    /**
     * Builds the whole scene after layout. Each create call precedes its set call, and several
     * later steps depend on earlier ones. Arrows and dice must exist before makeArrowsAnimation,
     * images before createProgressBars casts them, and createOfflineImages before setImages. The
     * game_id extra must be present because of the !!.
     */
    private fun createSceneContents() {
        val game_id = intent.getStringExtra("game_id")
        initialGame = HAActivityTracker.sharedInstance.getGame(game_id!!)

        initialGame.gameScene = this
        finishedAnimationStartGameScreen = true
        lastMoveTime = Date()
        createOfflineImages()
        configureWinnerText()
        createArrows(initialGame)
        setArrows(initialGame)
        createBoard(initialGame)
        setBoard(initialGame)
        makeArrowsAnimation(initialGame)
        createNames(initialGame)
        setNames(initialGame)
        createCountries (initialGame)
        setCountries(initialGame)
        createImages(initialGame)
        setImages(initialGame)
        createTeamNodes()
        createAutoNode()
        setAutoNode()


        createRematchNode()
        createInfoTable()
        createEmoji()
        createChat(initialGame)


        createProgressBars(initialGame)
        createGemGroup()
        setGemGroup()
        setUndoLabels()
        setStatusTitleView()
        setUndo()

        // When another player moves first, bot play is requested after 1 s. The first move of a
        // team game, with cntMoves 0 and a non-empty first team, waits 4 s instead.
        if (initialGame.currentTurn != initialGame.myIndex) {
            var delay = 1.0
            if (initialGame.cntMoves == 0 &&
                initialGame.teams.size > 0 &&
                initialGame.teams[0].size > 0) {
                // for team games
                delay = 4.0
            }
            initialGame.botPlayIfNeeded(delay)
        }
    }

}
