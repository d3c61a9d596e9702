/*
 * Maps online game types to drawable and string resources, and turns board indices into screen
 * points for placing pieces. setInitValues stores the piece size, board origin and board size in
 * the object's shared fields, and it must run before getPositionInBoard or get4AdjustedPos, which
 * read those fields. getPositionInBoard splits boardSize into 15 squares and asks
 * getAllPositionsInBoard for a 92-point table: 72 path squares, then 16 base slots, then 4 finish
 * slots, all shifted by the given rotation. get4AdjustedPos then spreads four points around one of
 * those squares.
 */
package com.mivania.ludokotlin.model

import android.graphics.PointF
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.MyUtils.OnlineGameType
import com.mivania.ludokotlin.model.MyUtils.myAssert

object GameUIUtils {
    /**
     * Layout values shared by every caller; -1 marks them as not yet set, and they are read as
     * they are if setInitValues has not run.
     */
    var pieceWidth: Float = -1F
    var pieceHeight: Float = -1F
    var startX: Float = -1F
    var startY: Float = -1F
    var boardSize: Float = -1F

    /**
     * The else branch covers the two private party types, which share one image.
     */
    fun getImageNameFromGameType(onlineGameType: OnlineGameType): Int {
        return when (onlineGameType) {
            OnlineGameType.OneVSOne ->  R.drawable.gamemode1

            OnlineGameType.FourPlayer ->  R.drawable.gamemode3

            OnlineGameType.TeamUp -> R.drawable.gamemode2

            else -> R.drawable.gamemode4
        }
    }


    /**
     * No else branch is needed because the five branches cover every OnlineGameType, so a new type
     * makes this when fail to compile until it gets a string.
     */
    fun getLocalizedNameFromGameType(onlineGameType: OnlineGameType): Int {
        return when (onlineGameType) {
            OnlineGameType.OneVSOne ->  R.string.one_vs_one

            OnlineGameType.TeamUp -> R.string.team_up

            OnlineGameType.FourPlayer ->  R.string._4_players

            OnlineGameType.PrivatePartyNormal -> R.string.normal_private_table

            OnlineGameType.PrivatePartyTeamUp -> R.string.team_up_private_table
        }
    }

    /**
     * Overwrites all five shared layout fields at once; call it after the board is measured and
     * before asking for positions.
     */
    fun setInitValues(pieceWidth: Float, pieceHeight: Float, startX: Float, startY: Float, boardSize: Float) {
        this.pieceWidth = pieceWidth
        this.pieceHeight = pieceHeight
        this.startX = startX
        this.startY = startY
        this.boardSize = boardSize
    }


    /**
     * Ignores index and always returns the point (0, 0).
     */
    fun dumb(index: Int): PointF {
        return PointF(0F, 0F)
    }

    /**
     * Rebuilds the whole 92-point table on every call. Rotation changes only which slot each point
     * lands in, not the points themselves, so the same squares show up under different indices.
     */
    private fun getAllPositionsInBoard(rotation: Int, startX: Float, startY: Float, lengthOfArm:Float) : List<PointF> {
        // here we actually care about rotation

        var count : Int = -1
        // Rotation picks a quarter of the 72-square path. With rotation 2 the offset is 36, so the
        // first square written goes to slot 36, and the last one wraps to (36 + 71) % 72 = 35.
        var innerIndex =  rotation % 4
        innerIndex *= 18

        fun basePositions() : MutableList<PointF> {
            var outMut =  mutableListOf<PointF>()
            for(i in 1..16)
                outMut.add(PointF(0F,0F))

            // each player owns four consecutive base slots
            val baseIndex = rotation % 4 * 4
            // All offsets are zero, so they add nothing to the coordinates.
            val offsetX = mutableListOf(0F, 0F, 0F, 0F)
            val offsetY = mutableListOf(0F, 0F, 0F, 0F)

            // Each group of four is a 2x2 block with corners two squares apart, centred on half
            // squares. With a square side of 60, this slot is (startX - 270, startY - 90). With
            // rotation 1, baseIndex is 4, so this group fills slots 4 to 7, and the group written
            // at 12 to 15 wraps to slots 0 to 3.
            outMut[(baseIndex + 0) % outMut.size] = PointF(startX - lengthOfArm * 4F - lengthOfArm / 2F + offsetX[0], startY - lengthOfArm * 1F - lengthOfArm / 2F + offsetY[0])
            outMut[(1 + baseIndex) % outMut.size] = PointF(startX - lengthOfArm * 6F - lengthOfArm / 2F + offsetX[0], startY - lengthOfArm * 1F - lengthOfArm / 2F + offsetY[0])
            outMut[(2 + baseIndex) % outMut.size] = PointF(startX - lengthOfArm * 6F - lengthOfArm / 2F + offsetX[0], startY - lengthOfArm * 3F - lengthOfArm / 2F + offsetY[0])
            outMut[(3 + baseIndex) % outMut.size] = PointF(startX - lengthOfArm * 4F - lengthOfArm / 2F + offsetX[0], startY - lengthOfArm * 3F - lengthOfArm / 2F + offsetY[0])

            // The second group uses the same columns as the first, 10.5 and 12.5 squares above
            // startY.
            outMut[(4 + baseIndex) % outMut.size] = PointF(startX - lengthOfArm * 4F - lengthOfArm / 2F + offsetX[1], startY - lengthOfArm * 10F - lengthOfArm / 2F + offsetY[1])
            outMut[(5 + baseIndex) % outMut.size] = PointF(startX - lengthOfArm * 6F - lengthOfArm / 2F + offsetX[1], startY - lengthOfArm * 10F - lengthOfArm / 2F + offsetY[1])
            outMut[(6 + baseIndex) % outMut.size] = PointF(startX - lengthOfArm * 6F - lengthOfArm / 2F + offsetX[1], startY - lengthOfArm * 12F - lengthOfArm / 2F + offsetY[1])
            outMut[(7 + baseIndex) % outMut.size] = PointF(startX - lengthOfArm * 4F - lengthOfArm / 2F + offsetX[1], startY - lengthOfArm * 12F - lengthOfArm / 2F + offsetY[1])

            // The third and fourth groups mirror the first two on the right of startX, at +2.5 and
            // +4.5 squares.
            outMut[(8 + baseIndex) % outMut.size] = PointF(startX + lengthOfArm * 4F + lengthOfArm / 2F + offsetX[2], startY - lengthOfArm * 10F - lengthOfArm / 2F + offsetY[2])
            outMut[(9 + baseIndex) % outMut.size] = PointF(startX + lengthOfArm * 2F + lengthOfArm / 2F + offsetX[2], startY - lengthOfArm * 10F - lengthOfArm / 2F + offsetY[2])
            outMut[(10 + baseIndex) % outMut.size] = PointF(startX + lengthOfArm * 2F + lengthOfArm / 2F + offsetX[2], startY - lengthOfArm * 12F - lengthOfArm / 2F + offsetY[2])
            outMut[(11 + baseIndex) % outMut.size] = PointF(startX + lengthOfArm * 4F + lengthOfArm / 2F + offsetX[2], startY - lengthOfArm * 12F - lengthOfArm / 2F + offsetY[2])

            outMut[(12 + baseIndex) % outMut.size] = PointF(startX + lengthOfArm * 4F + lengthOfArm / 2F + offsetX[3], startY - lengthOfArm * 1F - lengthOfArm / 2F + offsetY[3])
            outMut[(13 + baseIndex) % outMut.size] = PointF(startX + lengthOfArm * 2F + lengthOfArm / 2F + offsetX[3], startY - lengthOfArm * 1F - lengthOfArm / 2F + offsetY[3])
            outMut[(14 + baseIndex) % outMut.size] = PointF(startX + lengthOfArm * 2F + lengthOfArm / 2F + offsetX[3], startY - lengthOfArm * 3F - lengthOfArm / 2F + offsetY[3])
            outMut[(15 + baseIndex) % outMut.size] = PointF(startX + lengthOfArm * 4F + lengthOfArm / 2F + offsetX[3], startY - lengthOfArm * 3F - lengthOfArm / 2F + offsetY[3])

            // just for super safety
            assert((16) == outMut.size)

            return outMut
        }

        // Four points form a diamond one square from (startX - side, startY - 7 * side). Rotation
        // shifts them one slot per quarter turn: with rotation 3 the first point goes to slot 3
        // and the second wraps to slot 0.
        fun finishPositions() : MutableList<PointF> {
            var outMut =  mutableListOf<PointF>()
            for(i in 1..4)
                outMut.add(PointF(0F,0F))


            // shift the slots by the rotation
            var times = 1 * (rotation % 4)

            outMut[(times + 0) % outMut.size] = PointF(startX - lengthOfArm * 1F, startY - lengthOfArm * 6F)
            outMut[(1 + times) % outMut.size] = PointF(startX - lengthOfArm * 2F, startY - lengthOfArm * 7F)
            outMut[(2 + times) % outMut.size] = PointF(startX - lengthOfArm * 1F, startY - lengthOfArm * 8F)
            outMut[(3 + times) % outMut.size] = PointF(startX + lengthOfArm * 0F, startY - lengthOfArm * 7F)

            // just for super safety
            assert((4) == outMut.size)

            return outMut
        }

        // Twelve runs of six squares fill the 72 slots. count is the shared counter declared
        // above, reset here so that it runs from 0 to 71 whatever order the helpers are called in.
        fun pathPositions() : MutableList<PointF> {
            var outMut =  mutableListOf<PointF>()
            for(i in 1..72)
                outMut.add(PointF(0F,0F))

            count = -1
            // The first three runs are the columns at startX, startX - side and startX - 2 * side,
            // each going up one square per step from startY.
            for(i in 0..5) {
                count += 1
                outMut[(innerIndex + count) % outMut.size] = PointF(startX, startY - i * lengthOfArm)
            }
            for(i in 0..5) {
                count += 1
                outMut[(innerIndex + count)  % outMut.size] = PointF(startX - lengthOfArm, startY - i * lengthOfArm)
            }

            for(i in 0..5) {
                count += 1
                outMut[(innerIndex + count) % outMut.size] =  PointF(startX - 2* lengthOfArm, startY - i * lengthOfArm)
            }
            // The next three runs are the rows 6, 7 and 8 squares above startY, from startX - 8 *
            // side rightward to startX - 3 * side.
            for(i in 0..5) {
                count += 1
                outMut[(innerIndex + count)   % outMut.size] = PointF(startX + (i - 8.0F) * lengthOfArm, startY - 6 * lengthOfArm)
            }

            for(i in 0..5) {
                count += 1
                outMut[(innerIndex + count) % outMut.size] = PointF(startX + (i - 8.0F) * lengthOfArm, startY - 7 * lengthOfArm)
            }

            for(i in 0..5) {
                count += 1
                outMut[(innerIndex + count) % outMut.size] = PointF(startX + (i - 8.0F) * lengthOfArm, startY - 8 * lengthOfArm)
            }

            // Then come the columns at startX - 2 * side, startX - side and startX, running from
            // 14 squares above startY down to 9.
            for(i in 0..5) {
                count += 1
                outMut[(innerIndex + count) % outMut.size] =  PointF(startX - 2* lengthOfArm, startY - (14.0F - i) * lengthOfArm)
            }

            for(i in 0..5) {
                count += 1
                outMut[(innerIndex + count)  % outMut.size] = PointF(startX - 1* lengthOfArm, startY - (14.0F - i) * lengthOfArm)
            }
            for(i in 0..5) {
                count += 1
                outMut[(innerIndex + count)  % outMut.size] = PointF(startX - 0 * lengthOfArm, startY - (14.0F - i) * lengthOfArm)
            }


            // The last three runs are the rows 8, 7 and 6 squares above startY, stepping left from
            // startX + 6 * side to startX + side. The y value startY - 9 * side + side equals
            // startY - 8 * side.
            for(i in 1..6) {
                count += 1
                outMut[(innerIndex + count)  % outMut.size] = PointF(startX + (7.0f - i) * lengthOfArm, startY - 9 * lengthOfArm + lengthOfArm)
            }


            for(i in 1..6) {
                count += 1
                outMut[(innerIndex + count)  % outMut.size] = PointF(startX + (7.0f - i) * lengthOfArm, startY - 7 * lengthOfArm)
            }

            for(i in 1..6) {
                count += 1
                outMut[(innerIndex + count)  % outMut.size] = PointF(startX + (7.0f - i) * lengthOfArm, startY - 6 * lengthOfArm)
            }

            // just for super safety
            myAssert(count + 1 == 72 && count + 1 == outMut.size)

            return outMut
        }

        // merge all the positions
        var merged = pathPositions()        + basePositions()          + finishPositions()

        // just for super safety
        assert(merged.size == 92)


        // Path squares hold indices 0 to 71, base slots 72 to 87 and finish slots 88 to 91.
        // Kotlin's assert above checks only when JVM assertions are enabled.
        return merged
    }

    /**
     * index must be from 0 to 91, or the list lookup throws. With boardSize 900 each square is 60,
     * and index 0 at rotation 0 returns (startX, startY).
     */
    fun getPositionInBoard(index: Int, rotation: Int): PointF {
        // return positions out of only 92 possible positions
        var lengthOfOneSideOfSquare = boardSize / 15F

        // we now retrieve position of index only after accounting for the rotation that has happened
        return getAllPositionsInBoard(rotation, GameUIUtils.startX, GameUIUtils.startY, lengthOfOneSideOfSquare)[index]
    }

    /**
     * With pieceWidth 40 and pieceHeight 48, the four points are +12 and -12 on x, then +10 and
     * -10 on y, from the square's point. The x shifts use pieceHeight and the y shifts use
     * pieceWidth.
     */
    fun get4AdjustedPos(index: Int, rotation: Int): Array<PointF> {
        // four positions shifted around the square at the given index
        val pos = getPositionInBoard(index, rotation)

        var out = mutableListOf<PointF>()
        val vertDiff = pieceHeight  / 4F
        val horizDiff = pieceWidth  / 4F
        out.add(PointF(pos.x + vertDiff, pos.y))
        out.add(PointF(pos.x - vertDiff, pos.y ))
        out.add(PointF(pos.x, pos.y + horizDiff))
        out.add(PointF(pos.x, pos.y - horizDiff ))

        return out.toTypedArray()
    }

    /**
     * Offline games use one fixed image that does not depend on OnlineGameType.
     */
    public fun getImageNameForOfflineGame(): Int {
        return  R.drawable.gamemode5
    }
}
