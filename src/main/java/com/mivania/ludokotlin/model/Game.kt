/*
 * Holds the full state of one Ludo match and applies moves to it: dice throws, piece moves,
 * captures, turn passing and detection of the winner. A throw or piece move arrives through
 * handleMove, either from the local UI, from the built-in bot (getBestMove on a detached clone),
 * or from a server event routed by eventCame. Each step snapshots the game with clone() before and
 * after the change so the attached GameActivity can animate between the two states. Online games
 * are checked against game_hash before an incoming move is applied, and all outgoing traffic goes
 * through HAActivityTracker's socket. Offline games are saved after every move and removed once
 * finished.
 */
package com.mivania.ludokotlin.model

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.mivania.ludokotlin.activities.GameActivity
import com.mivania.ludokotlin.model.MyUtils.EmojiType
import com.mivania.ludokotlin.model.MyUtils.Emojis
import com.mivania.ludokotlin.model.MyUtils.EventNames
import com.mivania.ludokotlin.model.MyUtils.MoveType
import com.mivania.ludokotlin.model.MyUtils.OfflineGameType
import com.mivania.ludokotlin.model.MyUtils.OnlineGameType
import com.mivania.ludokotlin.model.MyUtils.QuickMaster
import com.mivania.ludokotlin.model.MyUtils.UserInfo
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.model.MyUtils.copy2DList
import com.mivania.ludokotlin.model.MyUtils.myAssert

import java.util.Date
import java.util.Random

import org.json.JSONObject

class Game: Cloneable {

        /**
         * Filled only by handleGameResult from the server's result event and passed on to the
         * scene.
         */
        var coinRewards: HashMap<String, Int>? = null
        var gameScene: GameActivity? = null
        var isScored: HashMap<String, Boolean>? = null
        var sendingMoveInFuture: Move? = null
        /**
         * Once set by handleGameResult, getWinnerIndex returns its first entry instead of checking
         * piece positions.
         */
        var winnersFromServer: MutableList<Int>? = null
        var numPiece = 4
        var user_ids: MutableList<String>
        /**
         * Indexed by seat position, which getColor also uses as the colour; each entry is a player
         * index into user_ids, and entries not below user_ids.size mark seats without a player,
         * which getNextTurn skips.
         */
        val order: MutableList<Int>
        /**
         * Index into user_ids of the player who acts next.
         */
        var currentTurn: Int
        val game_id: String
        /**
         * Zero means the current player still has to throw; any other value is a throw waiting for
         * a piece move.
         */
        var diceValue: Int
        val limit: Double
        val limitForMissedTurn: Double
        val limitForDCPlayers: Double
        /**
         * Indexed as piecePos[playerIndex][pieceIndex], holding board position numbers understood
         * by the graph and position helpers.
         */
        var piecePos: MutableList<MutableList<Int>>
        val isOnline: Boolean
        val doesOneStartsTheGame: Boolean
        val isOneRewarding: Boolean
        val quickMaster: QuickMaster
        val isLocal: Boolean
        /**
         * Keyed by user id; a true entry blocks automatic single-choice moves for this client in
         * canAutoMoveNow.
         */
        val missedTurn: HashMap<String, Boolean>
        /**
         * Each team is a list of user ids; an empty list means every player plays alone.
         */
        val teams: MutableList<MutableList<String>>
        val onlineGameType: OnlineGameType?
        val abandonedUsers: MutableList<String>
        val disconnectedFromPostGame: MutableList<String>
        val requiresEndGameFromServer: Boolean
        var isAIGame = false
        var cntMoves: Int
        val betterLuck: Boolean
        /**
         * Keyed by user id; the offline constructor starts every player at zero.
         */
        val undoUsed: HashMap<String, Int>
        val isUndoEnabled: Boolean
        val fee: Int
        var chats = mutableListOf<ChatMessage>()


    public override fun clone(): Any {
        return Game(this)
    }

    /**
     * Copy constructor behind clone(): user_ids, missedTurn, abandonedUsers and
     * disconnectedFromPostGame get new containers, piecePos is rebuilt through copy2DList, while
     * order, teams and undoUsed are assigned by reference and so stay shared with the source game.
     * gameScene, winnersFromServer, chats and the result maps are not copied, so a clone starts
     * detached from the UI.
     */
    public constructor(game: Game) {

        this.user_ids = game.user_ids.toMutableList()
        this.order = game.order
        this.currentTurn = game.currentTurn
        this.game_id = game.game_id
        this.diceValue = game.diceValue
        this.limit = game.limit
        this.limitForMissedTurn = game.limitForMissedTurn
        this.limitForDCPlayers = game.limitForDCPlayers
        this.piecePos = copy2DList(game.piecePos).toMutableList()
        this.isOnline = game.isOnline
        this.doesOneStartsTheGame = game.doesOneStartsTheGame
        this.isOneRewarding = game.isOneRewarding
        this.quickMaster = game.quickMaster
        this.isLocal = game.isLocal
        this.missedTurn = HashMap(game.missedTurn)
        this.teams = game.teams
        this.onlineGameType = game.onlineGameType
        this.abandonedUsers = ArrayList<String>(game.abandonedUsers.size)
        for (i in game.abandonedUsers.indices){
            this.abandonedUsers.add(game.abandonedUsers[i])
        }
        this.disconnectedFromPostGame = ArrayList<String>(game.disconnectedFromPostGame.size)
        for (i in game.disconnectedFromPostGame.indices){
            this.disconnectedFromPostGame.add(game.disconnectedFromPostGame[i])
        }
        this.requiresEndGameFromServer = game.requiresEndGameFromServer
        this.isAIGame = game.isAIGame
        this.cntMoves = game.cntMoves
        this.betterLuck = game.betterLuck
        this.undoUsed = game.undoUsed
        this.isUndoEnabled = game.isUndoEnabled
        this.fee = game.fee

    }

    /**
     * Builds a game from a server or saved-game event whose "game" entry is a map of the fields
     * below; required keys are cast directly and throw if absent or of another type, while
     * requiresEndGameFromServer, cntMoves and betterLuck fall back to false, 0 and false.
     */
    public constructor(event: HashMap<String, Any>){
        val json = event["game"] as HashMap<String, Any>


        this.user_ids = json["user_ids"] as MutableList<String>
        this.game_id = json["game_id"] as String
        this.order = json["order"] as MutableList<Int>
        this.limit = (json["limit"] as Number).toDouble()
        this.currentTurn = json["currentTurn"] as Int
        this.diceValue = json["diceValue"] as Int
        this.piecePos = json["piecePos"] as MutableList<MutableList<Int>>
        this.isOnline = json["isOnline"] as Boolean
        this.isLocal = json["isLocal"] as Boolean
        this.doesOneStartsTheGame = json["doesOneStartsTheGame"] as Boolean

        this.isOneRewarding = json["isOneRewarding"] as Boolean
        this.quickMaster = QuickMaster.fromRaw(json["quickMaster"] as String)!!


        this.limitForMissedTurn = (json["limitForMissedTurn"] as Number).toDouble()
        this.limitForDCPlayers = (json["limitForDCPlayers"] as Number).toDouble()
        this.missedTurn = json["missedTurn"] as HashMap<String, Boolean>
        this.abandonedUsers = json["abandonedUsers"] as MutableList<String>
        this.disconnectedFromPostGame = ArrayList<String>()
        this.fee = json["fee"] as Int

        this.undoUsed = json["undoUsed"] as HashMap<String, Int>
        // Online players holding more than 20 gems get undo regardless of the stored flag.
        this.isUndoEnabled = if(isOnline && UserUtils.session.gems > 20) true else json["isUndoEnabled"] as Boolean

        this.requiresEndGameFromServer = json["requiresEndGameFromServer"] as? Boolean ?: false
        if(isOnline){
            this.onlineGameType = OnlineGameType.fromRaw(json["onlineGameType"] as Int)
            this.teams = json["teams"] as MutableList<MutableList<String>>
        } else{
            // Offline data may lack teams, which then becomes an empty list.
            this.teams = if (json["teams"] != null) json["teams"] as MutableList<MutableList<String>> else mutableListOf<MutableList<String>>()
            this.onlineGameType = null
        }
        this.cntMoves = json["cntMoves"] as? Int ?: 0
        this.betterLuck = json["betterLuck"] as? Boolean ?: false

    }


    /**
     * Creates a fresh offline game; with teamUp the first two and the last two of user_ids form
     * the two teams, so teamUp needs at least four ids.
     */
    public constructor(genOffline: Boolean, type: OfflineGameType, quickMaster:QuickMaster, user_ids: Array<String>, teamUp: Boolean) {
        isLocal = (type == OfflineGameType.Local)

        this.user_ids = user_ids.toMutableList()

        if (teamUp) {
            this.teams = mutableListOf<MutableList<String>>(mutableListOf<String>(user_ids[0], user_ids[1]), mutableListOf<String>(user_ids[2], user_ids[3]))
        } else {
            this.teams = ArrayList<MutableList<String>>()
        }

        this.order = getAGoodOrder(user_ids, this.teams).toMutableList()

        // The first turn is drawn uniformly among the seated players.
        this.currentTurn = Random().nextInt(user_ids.size)
        this.game_id = "offline"
        this.diceValue = 0

        this.limit = 10000.0
        this.limitForMissedTurn = 0.0
        this.limitForDCPlayers = 0.0

        this.doesOneStartsTheGame = false
        this.isOneRewarding = false
        this.quickMaster = quickMaster

        this.isOnline = false

        // Starting positions depend on the seat order and the player count, so order has to be set
        // first.
        this.piecePos = genPiecePos(this.order, user_ids.size)
        this.missedTurn = HashMap<String, Boolean>()
        this.abandonedUsers = ArrayList<String>()
        this.disconnectedFromPostGame = ArrayList<String>()
        this.onlineGameType = null
        this.requiresEndGameFromServer = false
        this.cntMoves = 0
        this.betterLuck = true
        this.isUndoEnabled = true
        this.fee = 0
        this.undoUsed = HashMap<String, Int>()
        for (uid in this.user_ids){
            this.undoUsed.put(uid, 0)
        }
    }


    //MARK: -  LogicHelperFunctions
    public fun canMovePiece(playerIndex: Int, pieceIndex: Int, diceValue: Int): Boolean {
        // getNextPos signals an impossible move with -1.
        return getNextPos(playerIndex, pieceIndex, diceValue) != -1
    }

    fun canHitAnyPiece(playerIndex: Int, diceValue: Int): Boolean {
        for (i in 0..numPiece-1){
            if (canHitAnyPiece(currentTurn, i, diceValue)) {
                return true
            }

        }
        return false



    }

    /**
     * The hit check runs on the position the piece would reach, so an impossible move yields a -1
     * target.
     */
    fun canHitAnyPiece(playerIndex: Int, pieceIndex: Int, diceValue: Int): Boolean {
        assert(playerIndex == currentTurn)

        return getHits(playerIndex, pieceIndex, getNextPos(playerIndex, pieceIndex, diceValue)).isNotEmpty()
    }

    /**
     * Walks the previous-step graph of the player's colour from pos back to its init position,
     * collecting every visited cell including the init cell but not pos itself; an empty array
     * comes back when pos already equals the init position.
     */
    fun getAllPointsToInitialPosition(playerIndex: Int, pos: Int): Array<Int> {
        var pos = pos

        val result: MutableList<Int> = ArrayList()
        val init = getInitPos(getColor(playerIndex))
        while (pos != init) {
            pos = makePrevGraph(getColor(playerIndex))[pos]
            result.add(pos)

        }
        return result.toTypedArray()
    }

    /**
     * Returns the cell reached after diceValue steps along the colour's next-step graph, or -1 if
     * any step leaves the graph.
     */
    fun getNextPos(playerIndex: Int, pieceIndex: Int, diceValue: Int): Int {
        var pos = piecePos[playerIndex][pieceIndex]
        // Positions from 72 up to 87 only leave by entering the init cell, and only on a 6 or,
        // when doesOneStartsTheGame is set, a 1.
        if (pos >= 72 && pos < 88) {
            val init = getInitPos(getColor(playerIndex))
            return if (diceValue == 6 || doesOneStartsTheGame && diceValue == 1) {
                init
            } else {
                -1
            }
        }
        val nexts = makeNextGraph(getColor(playerIndex))
        var diceValue = diceValue
        while (diceValue > 0) {
            diceValue--
            pos = nexts[pos]
            if (pos == -1){
                return -1
            }
        }
        return pos
    }

    /**
     * Applies a throw: records the value, finds the pieces that can use it and, if none can,
     * clears the dice and passes the turn unless the throw earns another.
     */
    private fun handleThrow(playerIndex: Int, value: Int, fromUndo: Boolean = false, undoExpired: Boolean = false){
        // Snapshot taken before any change so the scene can animate from the old state to the
        // clone made after.
        val oldGame: Game = (clone() as Game)
        diceValue = value

        val validPieces = mutableListOf<Int>()
        for (i in 0..numPiece-1){
            if (canMovePiece(playerIndex, i, diceValue)) {
                validPieces.add(i)

            }
        }

        if (validPieces.size == 0) {
            // With no movable piece a 6, or a 1 when isOneRewarding, keeps the turn with the same
            // player; e.g. a 3 with nothing movable passes it on.
            if (diceValue != 6 && (!isOneRewarding || diceValue != 1)) {
                currentTurn = getNextTurn(currentTurn)
            }
            diceValue = 0
        }

        // Bot simulations and undo replays skip the animated path; replays instead ask the scene
        // for an update without animation.
        if (!isAIGame && !fromUndo && !undoExpired){
            val nGame: Game = (clone() as Game)
            gameScene?.handleThrow(playerIndex, value, validPieces.toTypedArray(), oldGame, nGame)
        }

        if (fromUndo || undoExpired){
            gameScene?.handleThrowWithoutAnimation()
        }

    }

    /**
     * Steps to the next seat in order, wrapping after the fourth, and keeps stepping past empty
     * seats; e.g. order [0,2,1,3] with two players from turn 0 reaches order[1]=2, which is
     * skipped, then order[2]=1, which is returned.
     */
    fun getNextTurn(turn: Int): Int {
        val pos = (getPos(turn) + 1) % 4
        var nextTurn = order[pos]

        while (nextTurn >= user_ids.size){
            val pos = (getPos(nextTurn) + 1) % 4
            nextTurn = order[pos]
        }
        return nextTurn
    }

    /**
     * Lists every opposing piece standing on nextPos, sending each to one of its owner's empty
     * return cells; a safe cell produces no hits.
     */
    fun getHits(playerIndex: Int, pieceIndex: Int, nextPos: Int): Array<Hit> {
        val result: MutableList<Hit> = ArrayList()
        if (isSafePos(nextPos)) {
            return result.toTypedArray()
        }

        for (otherPlayerIndex in 0..user_ids.size-1){
            if (otherPlayerIndex != playerIndex){
                // idx advances per hit so two pieces of the same player sent back together get two
                // different empty cells, e.g. the first and second entries of ePoses.
                val ePoses = getEmptyHomePoses(otherPlayerIndex)
                var idx = 0
                for (opi in 0..numPiece - 1){
                    val opPos = piecePos[otherPlayerIndex][opi]
                    if (opPos == nextPos) {

                        result.add(Hit(otherPlayerIndex, opi, nextPos, ePoses[idx]))
                        idx++
                    }
                }
            }

        }

        return result.toTypedArray()
    }

    /**
     * Moves a piece by the current dice value, sending hit pieces back first, then decides whether
     * the same player acts again.
     */
    private fun handlePieceMove(playerIndex: Int, pieceIndex: Int) {
        val oldGame: Game = (clone() as Game)
        myAssert(diceValue != 0)
        myAssert(canMovePiece(playerIndex, pieceIndex, diceValue))

        val prevDiceValue = diceValue
        val nextPos = getNextPos(playerIndex, pieceIndex, diceValue)
        val hits = getHits(playerIndex, pieceIndex, nextPos)
        for (hit in hits){
            piecePos[hit.playerIndex][hit.pieceIndex] = hit.nextPos
        }
        piecePos[playerIndex][pieceIndex] = nextPos
        // A 6, a 1 when isOneRewarding, or any capture keeps the turn; the dice is cleared either
        // way so the next action must be a throw.
        if (diceValue == 6 || isOneRewarding && diceValue == 1 || hits.isNotEmpty()) {
            diceValue = 0

        } else {
            diceValue = 0
            currentTurn = getNextTurn(currentTurn)
        }

        if (!isAIGame){
            val nGame: Game = (clone() as Game)
            gameScene?.handlePieceMove(playerIndex, pieceIndex, prevDiceValue, hits, oldGame, nGame)
        }
    }

    fun isGoingToInitPos(playerIndex: Int, pos: Int): Boolean {
        return getInitPos(getColor(playerIndex)) == pos
    }

    /**
     * User ids of players not listed in abandonedUsers, in user_ids order.
     */
    fun activePlayers(): Array<String> {
        val players: MutableList<String> = ArrayList()
        for (uid in user_ids){
            if (!abandonedUsers.contains(uid))
                players.add(uid)
        }
        return players.toTypedArray()
    }

    /**
     * When at most one player remains and someone left, that remaining player is the sole winner;
     * in a team-mode online game with a departure, every player who is not a team mate of a
     * departed player is added as a winner.
     */
    fun getWinnerIndexesFromAbandon(): Array<Int>{
        if (activePlayers().size <= 1 && activePlayers().size < user_ids.size) {
            val winnerIndex = getIndex(activePlayers()[0])
            return arrayOf(winnerIndex)
        } else if (!(onlineGameType != OnlineGameType.TeamUp && onlineGameType != OnlineGameType.PrivatePartyTeamUp || activePlayers().size == user_ids.size)) {
            // the opponents of each player who left win
            val result: MutableList<Int> = ArrayList()
            for (p1 in 0..3) {
                val uid_at_i = user_ids[p1]
                val contains_uid_at_i = activePlayers().indexOf(uid_at_i) != -1
                if (!contains_uid_at_i) {
                    for (p2 in 0..3) {
                        if (!areTeamMates(p1, p2)) {
                            result.add(p2)
                        }
                    }
                }
            }
            assert(result.size == 2)

            return result.toTypedArray()
        }
        return arrayOf<Int>()
    }

    /**
     * Reports a reason only when abandonment already decides the winners: being among them means
     * an opponent left, otherwise a team mate did.
     */
    fun findReasonOfEarlyFinish(): String? {
        val winnerIndexes = getWinnerIndexesFromAbandon()
        if (winnerIndexes.isNotEmpty()){
            if (winnerIndexes.contains(getMyIndex()))
                return "Opponent left the game"
            else
                return "Teammate left the game"
        }
        return null

    }
    /**
     * Stores the server's winners, scoring and coin rewards, resolves a text reason for an early
     * finish (abandon-based first, then the event's reason, then a fixed fallback), informs the
     * scene and drops this game from the tracker.
     */
    fun handleGameResult(event: HashMap<String, Any>) {

        winnersFromServer = event["winnerIndexes"] as MutableList<Int>
        val earlyFinish = event["earlyFinish"] as Boolean
        isScored = event["isScored"] as HashMap<String, Boolean>
        coinRewards = event["coinRewards"] as HashMap<String, Int>

        var earlyFinishReason: String? = ""
        if (earlyFinish){
            earlyFinishReason = findReasonOfEarlyFinish()
            if (earlyFinishReason == null)
                earlyFinishReason = event["reason"] as? String ?: "Unknown reason"

        }
        if (!isAIGame) {
            gameScene?.handleGameResult(winnersFromServer!!, earlyFinish, earlyFinishReason ?: "", isScored, coinRewards)
        }
        HAActivityTracker.sharedInstance.games.remove(this)
    }

    /**
     * True when at least one piece sits outside the colour's home positions.
     */
    fun hasAnyThingInPlay(playerIndex: Int): Boolean {
        for (i in 0..numPiece-1)
        {
            if (!getHomePoses(getColor(playerIndex)).contains(piecePos[playerIndex][i])) {
                return true
            }
        }
        return false
    }

    fun getNextDiceValue(): Int {
        // With betterLuck and nothing in play the pool holds 6 twice, raising the chance of a 6
        // from 1 in 6 to 2 in 7.
        val dValues = if (!hasAnyThingInPlay(currentTurn) && betterLuck) arrayOf(1,2,3,4,5,6,6) else arrayOf(1,2,3,4,5,6)
        return dValues[Random().nextInt(dValues.size)]
    }
    val nextDiceValue: Int @JvmName("nextDiceValueValue") get() = getNextDiceValue()

    //MARK: -  GameLogicFunctions
    fun handleMove(move: Move, fromUndo: Boolean = false, undoExpired: Boolean = false) {

        cntMoves += 1

        var waitTime = 0.0
        if(move.moveType == MoveType.Throw) {
            handleThrow(move.playerIndex, move.value, fromUndo, undoExpired)
            Log.d("handle throw", "dice value is " + diceValue)
            if (gameScene != null) {
                // The wait gives the scene time to animate: 2.3 s when the throw ended with a
                // cleared dice, else 1.0 s.
                if (diceValue == 0) {
                    waitTime = 2.3
                } else {
                    waitTime = 1.0
                }
            }
            // An automatic move is only queued for real games, never for undo replays.
            if (canAutoMoveNow() && !isAIGame && !fromUndo) {
                movePieceIfOneChoice(waitTime)
            }
        } else {
            if (gameScene != null && !isAIGame) {
                val nextPos = getNextPos(move.playerIndex, move.value, diceValue)
                // Piece-move animation time: 0.6 s when entering the init cell, else 0.2 s per
                // step plus 0.2 s, e.g. a 4 gives 1.0 s; a capture adds 0.7 s.
                waitTime = if (isGoingToInitPos(move.playerIndex, nextPos)) {
                    0.6000000000000001
                } else {
                    0.2 * this.diceValue + 0.2
                }
                if (canHitAnyPiece(move.playerIndex, move.value, diceValue)) {
                    waitTime += 0.7f
                }
            }
            handlePieceMove(move.playerIndex, move.value)
        }

        // Offline games are saved after every move and the bot is asked to play after the
        // animation delay.
        if (!isOver() && !isOnline && !isAIGame) {
            HAActivityTracker.sharedInstance.saveOfflineGame(true)
            botPlayIfNeeded(waitTime)
        }

        // When the game ends locally and no server result is awaited, the saved offline copy and
        // the tracker entry are removed.
        if (isOver() && !requiresEndGameFromServer && !isAIGame) {
            System.out.print("totaly over")
            val tracker = HAActivityTracker.sharedInstance
            if (!isOnline) {
                tracker.removeOfflineGameFromDefaults()
            }
            tracker.games.remove(this)

        }
    }

    /**
     * Home positions of the player's colour not occupied by any of that player's own pieces, in
     * home-position order.
     */
    fun getEmptyHomePoses(playerIndex: Int): Array<Int> {
        val homePoses = getHomePoses(getColor(playerIndex))
        val result: MutableList<Int> = ArrayList()
        for (homePos in homePoses ){
            if (!piecePos[playerIndex].contains(homePos)) {
                result.add(homePos)
            }
        }
        return result.toTypedArray()
    }

    /**
     * Tries the four pieces in random order and returns the first movable one, or -1 when none can
     * move.
     */
    private fun getAnyPlayablePiece(playerIndex: Int): Int {
        val indexes = mutableListOf<Int>(0,1,2,3)

        indexes.shuffle()
        assert(diceValue != 0)

        for (i in indexes){

            if (canMovePiece(playerIndex, i, diceValue)) {
                return i
            }
        }

        return -1
    }

    /**
     * Indexes of pieces that can move with the current dice value, in ascending order.
     */
    fun getAllPlayablePieces(playerIndex: Int): Array<Int> {
        val pieceIndexes = arrayOf(0, 1, 2, 3)

        return pieceIndexes.filter {
            canMovePiece(playerIndex, it, diceValue)
        }.toTypedArray()
    }

    /**
     * Counts steps along the next-step graph from the piece's cell to the colour's final cell;
     * zero for a piece already there.
     */
    fun getDistanceToDestination(playerIndex: Int, pieceIndex: Int): Int {
        val nexts = makeNextGraph(getColor(playerIndex))
        var result = 0
        var pos = piecePos[playerIndex][pieceIndex]
        while (pos != getFinalPos(getColor(playerIndex))) {
            assert(pos != -1)
            result += 1
            pos = nexts[pos]
        }
        return result
    }

    /**
     * A player shares a goal with itself and with team mates.
     */
    fun haveSameGoal(playerIndex1: Int, playerIndex2: Int): Boolean {
        return if (playerIndex1 == playerIndex2) {
            true
        } else{
            areTeamMates(playerIndex1, playerIndex2)
        }
    }

    /**
     * True only when some team contains the user ids of both players.
     */
    fun areTeamMates(playerIndex1: Int, playerIndex2: Int): Boolean {
        for (team in teams) {
            if (arrayOf<Int>(playerIndex1, playerIndex2).all { pi -> team.contains((user_ids[pi])) }) {
                return true
            }
        }
        return false
    }

    //MARK: -  BotAlgorithms

    fun simpleAlgo(): Move {

        // With no dice value the bot throws; otherwise it scores each movable piece and picks one.
        if (diceValue == 0) {
            return Move(MoveType.Throw, currentTurn, getNextDiceValue())

        } else {
            val playablePieces = getAllPlayablePieces(currentTurn)
            var distances = mutableListOf<Int>()
            var minimumDistancesToOthers = mutableListOf<Int>()
            var initPosIndex = -1
            for (pi in playablePieces){
                val newPos = getNextPos(currentTurn, pi, diceValue)

                // Remembers the candidate whose move lands on the init cell so it can be preferred
                // when no move hits an opponent.
                if (isGoingToInitPos(currentTurn, newPos)) {
                    initPosIndex = playablePieces.indexOf(pi)
                    myAssert(initPosIndex != -1)
                }
                val hits = getHits(currentTurn, pi, newPos)
                // 100000 marks "this move hits no opponent"; otherwise it holds the smallest
                // distance-to-destination among the opponent pieces it hits.
                var minDisBToOthers = 100000
                var hitAnyTeamMate = false
                for (hit in hits ) {
                    val hitPlayerIndex = hit.playerIndex
                    if (!areTeamMates(currentTurn, hitPlayerIndex)) {
                        val dToDest = getDistanceToDestination(hitPlayerIndex, hit.pieceIndex)
                        minDisBToOthers = Math.min(minDisBToOthers, dToDest)
                    } else {
                        hitAnyTeamMate = true
                    }
                }
                var dToDest = getDistanceToDestination(currentTurn, pi)
                // Hitting a team mate turns a short distance into a large score, e.g. 5 becomes
                // 9995, so such moves rank last.
                if (hitAnyTeamMate){
                    dToDest = 10000 - dToDest
                }
                distances.add(dToDest)
                minimumDistancesToOthers.add(minDisBToOthers)
            }

            // Preference order: hitting the opponent piece closest to its goal, then entering the
            // init cell, then the piece with the lowest score in distances as picked by
            // getMinIndexInArray.
            var bestIndex = getMinIndexInArray(distances.toTypedArray())
            val bestHitIndex = getMinIndexInArray(minimumDistancesToOthers.toTypedArray())


            // bestHitIndex's entry is still the marker only when no move hits an opponent.
            if (minimumDistancesToOthers[bestHitIndex] != 100000) {
                bestIndex = bestHitIndex
            } else if (initPosIndex != -1) {
                bestIndex = initPosIndex
            }



            return Move(MoveType.PieceMove, currentTurn, playablePieces[bestIndex])

        }
    }

    /**
     * Works on a clone without a scene and flagged as AI so simulated moves neither animate nor
     * touch saved state.
     */
    public fun getBestMove(): Move {

        var copyGame = (this.clone() as Game)
        copyGame.gameScene = null
        copyGame.isAIGame = true
        return getBestMoveDiceOrAdvanceMove(copyGame)
    }

    fun isOver(): Boolean {
        return this.getWinnerIndex() != -1
    }
    val isOver: Boolean @JvmName("isOverValue") get() = isOver()

    /**
     * The winner's whole team in team games, asserted to be two players; otherwise only the
     * winner.
     */
    fun getWinnersIndexes(): MutableList<Int> {
        val windex = getWinnerIndex()
        val uidwinner = user_ids[windex]

        var winnerIndexes = mutableListOf<Int>()

        if (teams.size > 1) {
            var teamWinnerIndex = 1000
            if (teams[0].contains(uidwinner)) {
                teamWinnerIndex = 0
            } else if (teams[1].contains(uidwinner)) {
                teamWinnerIndex = 1
            } else {
                myAssert(false)
            }

            for (ui in 0..user_ids.size-1) {
                if (teams[teamWinnerIndex].contains(user_ids[ui])) {
                    winnerIndexes.add(ui)
                }
            }
            assert(winnerIndexes.size == 2)
            return winnerIndexes
        }

        return mutableListOf(windex)
    }

    /**
     * Without a server result, returns the first player with any piece on its final cell in quick
     * mode, or with all pieces there otherwise; -1 while nobody has won.
     */
    fun getWinnerIndex(): Int {

        if (winnersFromServer != null)
            return winnersFromServer!![0]

        for (i in 0..user_ids.size-1) {
            var allAtFinal = true
            var anyAtFinal = false
            for (j in 0..numPiece-1) {
                if (piecePos[i][j] != getFinalPos(getColor(i))) {
                    allAtFinal = false
                }
                if (piecePos[i][j] == getFinalPos(getColor(i))) {
                    anyAtFinal = true
                }
            }
            if (quickMaster == QuickMaster.quick) {
                if (anyAtFinal) {
                    return i
                }
            } else {
                if (allAtFinal) {
                    return i
                }
            }
        }
        return -1
    }
    val winnerIndex: Int @JvmName("winnerIndexValue") get() = getWinnerIndex()

    /**
     * True when exactly one of the four pieces can use the current dice value.
     */
    fun onlyOneChoice(): Boolean {
        var movableCount = 0
        for (idx in 0..3) {
            if (canMovePiece(currentTurn, idx, diceValue)) {
                movableCount+=1
            }
        }
        return movableCount == 1
    }

    /**
     * Automatic moves need a pending dice value, a single choice, an unfinished game and either
     * this client's turn or a local game; an online missed turn disables them.
     */
    fun canAutoMoveNow(): Boolean {

        val missedTurnAtMyIndex = missedTurn[user_ids[getMyIndex()]]
        if (isOnline && missedTurnAtMyIndex != null && missedTurnAtMyIndex) {
            return false
        }

        return !isOver() && diceValue != 0 && onlyOneChoice() && (currentTurn == getMyIndex() || isLocal)
    }

    /**
     * Captures game_hash now and compares it after the delay, so the queued move is dropped if any
     * other move changed the state in the meantime.
     */
    fun movePieceIfOneChoice(animationTime: Double = 0.0){
        val gameHashStart = game_hash()
        Handler(Looper.getMainLooper()).postDelayed({
            val gameHash = game_hash()
            if (canAutoMoveNow() && gameHashStart == gameHash) {

                val index = getAnyPlayablePiece(currentTurn)
                myAssert(index != -1)

                val move = Move(MoveType.PieceMove, currentTurn, index)
                handleMove(move)

                if (isOnline) {
                    // Online auto moves are reported with computerMoved set to true.
                    sendMoveToServer(move, true)
                }
            }
        }, (animationTime * 1000).toLong())
    }

    /**
     * Runs only for offline, non-local games on a bot's turn with a scene attached.
     */
    fun botPlayIfNeeded(animationTime: Double = 0.0){
        if (!isOnline && !isOver() && !isLocal && currentTurn != getMyIndex() && gameScene != null && !isAIGame) {
            val handler = Handler(Looper.getMainLooper())
            // The move is computed off the main thread; the delay is cut by the time spent, e.g.
            // 1.0 s of animation with 300 ms of search leaves 0.7 s before the move is applied on
            // the main looper.
            AsyncTask.execute {
                val startBotTime = Date()
                val newMove = getBestMove()
                val endBotTime = Date()
                val executingTime = endBotTime.time - startBotTime.time
                val remainingAnimationTime = Math.max(0.0, animationTime - executingTime/1000.0)
                Log.d("botPlayIfNeeded", "remaining animation time is " + remainingAnimationTime)
                handler.postDelayed({
                    handleMove(newMove)
                }, (remainingAnimationTime * 1000).toLong())
            }
        }
    }

    fun getColorName(playerIndex: Int): String {
        // Colours are seat positions 0 to 3 mapped to four names.
        return arrayOf("red", "green", "yellow", "blue")[getColor(playerIndex)]
    }

    fun getMyColorName(): String {
        return getColorName(getMyIndex())

    }

    fun getMyIndex(): Int {
        // -1 when the session user is not a player in this game.
        return user_ids.indexOf(UserUtils.session.user_id)
    }
    val myIndex: Int @JvmName("myIndexValue") get() = getMyIndex()

    fun getMyColor(): Int {
        return getMyPos()
    }
    val myColor: Int @JvmName("myColorValue") get() = getMyColor()

    fun getMyPos(): Int {
        return getPos(getMyIndex())
    }

    fun getColor(playerIndex: Int): Int {
        return getPos(playerIndex)
    }

    /**
     * A player's seat position in order, which also serves as its colour index.
     */
    fun getPos(playerIndex: Int): Int {
        return order.indexOf(playerIndex)
    }

    fun getIndex(user_id: String): Int {
        return user_ids.indexOf(user_id)
    }

    //MARK: -  Events
    fun isEventOK(event: HashMap<String, Any>): Boolean {
        var eventName = EventNames.fromRaw(event["eventName"] as String)!!
        assert(eventName == EventNames.Move)

        var user_id = event["user_id"] as String
        if (user_id != "server"){
            val uidIndex = getIndex(user_id)
            if (uidIndex == -1){
                return false;
            }

            if (uidIndex != currentTurn){
                return false;
            }

        }


        var game_hash = event["game_hash"] as Int
        if (game_hash() != game_hash){
            System.out.print("game hash is not ok")
            return false

        }

        var move = event["move"] as HashMap<String, Any>
        var value = move["value"] as Int
        var moveTypeR = move["moveType"] as String
        var moveType: MoveType = MoveType.fromRaw(moveTypeR)!!
        if(moveType == MoveType.Throw){
            if (diceValue == 0){
                return true;
            }
        } else {
            if (diceValue == 0) {
                return false
            }
            if (canMovePiece(currentTurn, value, diceValue)) {
                return true;
            }


        }
        return false
    }


    /**
     * Routes a server event by name; once the tracker flags an inconsistency every further event
     * is ignored until that flag is cleared.
     */
    fun eventCame(event: HashMap<String, Any>){

        val eventName = EventNames.fromRaw(event["eventName"]as String)!!
        val tracker = HAActivityTracker.sharedInstance
        if (tracker.inconsistency){
            System.out.print("still inconsistency")
            return
        }
        when(eventName){
            EventNames.Move -> {

                // A rejected move marks the state as out of sync and asks the tracker to reset the
                // connection instead of applying it.
                if (!isEventOK(event)){
                    tracker.inconsistency = true;
                    System.out.print("inconsistency in events")
                    tracker.showANotif(title = "Restarting your connection...")
                    tracker.resetConnectionRequired()
                    return
                }
                var moveC = event["move"] as HashMap<String, Any>
                var value = moveC["value"] as Int
                var moveTypeR = moveC["moveType"] as String
                var moveType: MoveType = MoveType.fromRaw(moveTypeR)!!
                // The move is built for currentTurn, which isEventOK has matched to the sender
                // unless the server sent it.
                val move = Move(moveType, currentTurn, value)
                var uid = event["user_id"] as String
                if (currentTurn == getMyIndex()) {
                    // A server move on this client's turn means the turn timed out; it is recorded
                    // as missed and the scene's auto indicator is refreshed.
                    if (uid == "server") {
                        System.out.print("we missed our turn")
                        missedTurn[user_ids[getMyIndex()]] = true
                        gameScene?.setAutoNode()
                    } else {
                        missedTurn[UserUtils.session.user_id] = false
                        gameScene?.setAutoNode()
                    }
                }


                handleMove(move)
            }
            EventNames.ConnectionStatus -> {
                setStatus()
            }
            EventNames.Emoji -> {

                emojiCame(event)
            }
            EventNames.Chat -> {

                chatCame(event)
            }
            EventNames.DisableAuto -> {

                val uidC = event["from"] as String
                missedTurn[uidC] = false
                gameScene?.setAutoNode()
            }
            EventNames.DisconnectFromPostGame -> {

                val uidC = event["from"] as String
                disconnectedFromPostGame.add(uidC)
                gameScene?.handleDisconnectFromPostGame(uidC)
            }
            EventNames.Abandon -> {

                val userInfoJS = event["userInfo"] as HashMap<String, Any>
                val userInfo = UserInfo(event = userInfoJS)
                tracker.userInfos[userInfo.user_id] = userInfo
                val abanneduser_id = userInfo.user_id
                abandonedUsers.add(abanneduser_id)
                gameScene?.userAbandonTheGame(abanneduser_id)

                // When this client's own user abandoned, the game is dropped from the tracker and
                // the scene is cleaned up.
                if (abanneduser_id == UserUtils.session.user_id) {
                    HAActivityTracker.sharedInstance.games.remove(this)
                    System.out.print("I abandon my game")
                    gameScene?.IAbandonMyGame()
                    gameScene?.cleanUpScene()

                }

            }
            EventNames.GameResult -> {

                handleGameResult(event)
            }
            else -> {
            }

        }
    }

    fun setStatus(){
        gameScene?.setStatusTitleView()
    }

    /**
     * Chat and emoji events are accepted only for this game's id.
     */
    fun isChatOrEmojiValid(event: HashMap<String, Any>): Boolean {
        val game_idC = event["game_id"] as String
        return game_idC == game_id
    }

    /**
     * Shows a fixed emoji from a player unless the sender is muted or blocked or the value is
     * unknown to Emojis.
     */
    fun emojiCame(event: HashMap<String, Any>){
        if (!isChatOrEmojiValid(event))
            return
        val user_idC = event["from"] as String
        val index = getIndex(user_idC)
        val emojiTypeC = EmojiType.fromRaw(event["type"] as String)!!
        val emojiValueC = Emojis.fromRaw(event["value"] as String)
        val tracker = HAActivityTracker.sharedInstance
        if (tracker.mutedUsers.contains(user_idC) || tracker.blockedUsers.contains(user_idC)){
            return
        }
        if (emojiTypeC == EmojiType.Fixed && emojiValueC != null){
            gameScene?.handleEmoji(emoji = emojiValueC, playerIndex = index)
        }
    }

    /**
     * Stores and shows a chat line unless the sender is muted or blocked.
     */
    fun chatCame(event: HashMap<String, Any>){
        if (!isChatOrEmojiValid(event))
            return
        val user_idC = event["from"] as String
        val index = getIndex(user_idC)
        val message = event["value"] as String
        val tracker = HAActivityTracker.sharedInstance
        if (tracker.mutedUsers.contains(user_idC) || tracker.blockedUsers.contains(user_idC)){
            return
        }
        chats.add(ChatMessage(user_idC, message))
        gameScene?.handleChat(text = message, playerIndex = index)
    }

    //MARK: -  Emits


    fun getJSONGame(): String {
        var ser_game: HashMap<String, Any> = hashMapOf("new_game" to true, "user_ids" to this.user_ids, "game_id" to this.game_id,
                "order" to this.order, "currentTurn" to this.currentTurn, "limit" to this.limit,
                "limitForMissedTurn" to this.limitForMissedTurn, "limitForDCPlayers" to this.limitForDCPlayers, "diceValue" to this.diceValue,
                "piecePos" to this.piecePos, "cntMoves" to cntMoves, "betterLuck" to betterLuck,

                "teams" to teams, "isOnline" to isOnline, "isLocal" to isLocal, "doesOneStartsTheGame" to doesOneStartsTheGame,
                "isOneRewarding" to isOneRewarding, "quickMaster" to quickMaster.rawValue, "missedTurn" to missedTurn, "abandonedUsers" to abandonedUsers,
                "requiresEndGameFromServer" to requiresEndGameFromServer, "fee" to fee, "undoUsed" to undoUsed, "isUndoEnabled" to isUndoEnabled)

        val map: HashMap<String, Any> = hashMapOf("game" to ser_game)

        return JSONObject(map).toString()


    }
    /**
     * Replaces a player's id with the session user's id and saves the offline game.
     */
    fun updateGameWithNewUserID(old_user_id: String){
        val index = user_ids.indexOf(old_user_id)
        myAssert(index != -1)
        user_ids[index] = UserUtils.session.user_id
        HAActivityTracker.sharedInstance.saveOfflineGame(true)

    }

    /**
     * Each send below wraps the session id and game id with the event data and emits it through
     * the tracker's socket.
     */
    fun sendDisableAuto(){

        val event = hashMapOf("session_id" to UserUtils.session.session_id as Any, "game_id" to game_id)
        val tracker = HAActivityTracker.sharedInstance
        tracker.sendEventWithSocket(EventNames.DisableAuto, event = event)
    }

    fun sendUndoUsed(){

        val event = hashMapOf("session_id" to UserUtils.session.session_id as Any, "game_id" to game_id)
        val tracker = HAActivityTracker.sharedInstance
        tracker.sendEventWithSocket(EventNames.UndoUsed, event = event)
    }
    fun sendMoveToServer(move: Move, computerMoved: Boolean) {

        val movedata = hashMapOf("session_id" to UserUtils.session.session_id as Any, "user_id" to UserUtils.session.user_id, "game_id" to game_id, "move" to move.MoveDict(), "computerMoved" to computerMoved)
        val tracker = HAActivityTracker.sharedInstance
        tracker.sendEventWithSocket(EventNames.Move, event = movedata)

    }

    fun sendEmojiToServer(emoji: Emojis) {

        val event = hashMapOf("session_id" to UserUtils.session.session_id as Any, "game_id" to game_id, "value" to emoji.rawValue, "type" to EmojiType.Fixed.rawValue)
        val tracker = HAActivityTracker.sharedInstance
        tracker.sendEventWithSocket(EventNames.Emoji, event = event)
    }




    fun sendDisconnectFromPostGame() {

        val event = hashMapOf("session_id" to UserUtils.session.session_id as Any, "game_id" to game_id)
        val tracker = HAActivityTracker.sharedInstance
        tracker.sendEventWithSocket(EventNames.DisconnectFromPostGame, event = event)
    }

    fun sendChatToServer(text: String) {

        val event = hashMapOf("session_id" to UserUtils.session.session_id as Any, "game_id" to game_id, "value" to text)
        val tracker = HAActivityTracker.sharedInstance
        tracker.sendEventWithSocket(EventNames.Chat, event = event)
    }

    /**
     * Rolling hash over turn, order, all piece positions, dice value, limit and four rule flags;
     * each step computes (hV*3217+num) mod 1048576, e.g. inputs 1 then 2 give 1 then 3219. Both
     * sides must build the same list in the same order for move events to match.
     */
    fun game_hash(): Int {
        var hNum = 3217
        var hP = 1048576
        var hV: Long = 0
        var nums = mutableListOf<Int>()
        nums.add(currentTurn)
        nums += order
        for (ps in piecePos){
            nums += ps
        }
        nums.add(diceValue)
        nums.add(limit.toInt())
        nums.add(if (isOnline) 1 else 0)
        nums.add(if (doesOneStartsTheGame) 1 else 0)
        nums.add(if (isOneRewarding) 1 else 0)
        nums.add(if (quickMaster == QuickMaster.quick) 1 else 0)
        for (num in nums){
            hV = (hV * hNum + num) % hP
        }
        return hV.toInt()
    }

    /**
     * Animation length grows by 0.02 s per point after a 0.3 s base, e.g. 10 points take 0.5 s.
     */
    fun getReturnToHomePositionDuration(points: Int): Double {
        return points * 0.02 + 0.3
    }
}
