/*
 * A Button that serves as a game piece on the board. It holds a reference to its GameActivity, a
 * color name, and the indices of its player and of the piece. Callers create it through any of the
 * view constructors. They then call setProperties to bind those values, and the color name picks
 * the square drawable used as its background.
 */
package com.mivania.ludokotlin.CustomUIs

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.widget.Button
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.activities.GameActivity
import com.mivania.ludokotlin.model.MyUtils.myAssert

class Piece : Button {
    var gameScene : GameActivity? = null
    var col = ""
    var prevPos: PointF? = null
    var playerIndex : Int? = null
    var pieceIndex : Int? = null
    var playerOriginalSize:PointF? = null

    constructor(context: Context) : super(context) {}
    /**
     * The shorter constructors pass 0 for the default style attribute and the default style
     * resource, then forward to the four-argument Button constructor.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {}

    /**
     * Stores the scene, color and indices, then sets the background to match the color. The pos
     * argument is not read here.
     */
    fun setProperties(col : String, pos: Int, scene: GameActivity, playerIndex: Int, pieceIndex: Int){
        gameScene = scene

        this.col = col
        this.playerIndex = playerIndex
        this.pieceIndex = pieceIndex
        // Only the exact lowercase names "yellow", "red", "blue" and "green" select a drawable.
        // Any other string goes to myAssert and leaves the background as it was.
        when(col){
            "yellow" ->{ setBackground(context.getDrawable(R.drawable.yellow_square))}

            "red" -> {setBackground(context.getDrawable(R.drawable.red_square))}
            "blue" -> {setBackground(context.getDrawable(R.drawable.blue_square))}
            "green" -> {setBackground(context.getDrawable(R.drawable.green_square))}
            else -> {myAssert(false, "incorrect color")}
        }
    }

}
