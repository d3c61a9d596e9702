/*
 * Shows a dialog's emoji choices and sends the one picked. Each row is either an image emoji,
 * drawn from a drawable resource, or a text emoji with its translated label and, when it has a
 * sound, a sound icon. Tapping a row hands the emoji to the hosting GameActivity as coming from
 * the local player, sends it to the server when the game is online, and closes the dialog.
 */
package com.mivania.ludokotlin.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.activities.GameActivity
import com.mivania.ludokotlin.model.MyUtils.Emojis
import com.mivania.ludokotlin.model.MyUtils.MyApplication
import com.mivania.ludokotlin.model.MyUtils.getTranslationForEmoji
import com.mivania.ludokotlin.model.MyUtils.isEmojiImage
import com.mivania.ludokotlin.model.MyUtils.isEmojiSound
import com.mivania.ludokotlin.model.MyUtils.myAssert

/**
 * The context must be a GameActivity, because the click handler casts it; the dialog passed in is
 * dismissed after any pick.
 */
class EmojiAdapter(
    val emojiList: MutableList<Emojis>,
    val context: Context,
    val mAlertDialog: AlertDialog
) :
    RecyclerView.Adapter<EmojiAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_emoji, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return emojiList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val em = emojiList[position]
        if (isEmojiImage(em.rawValue)) {
            // Both views' visibility is set on every bind because a recycled holder may last have
            // shown the other kind of emoji.
            holder.ll_emoji.visibility = View.GONE
            holder.iv_emoji.visibility = View.VISIBLE
            // Image emojis are drawables named "emoji<rawValue>"
            val identifier = context.getResources()
                .getIdentifier("emoji" + em.rawValue, "drawable", MyApplication.getAppContext().getPackageName())
            // The assertion fails when no drawable matches; for example, a rawValue of 7 needs a
            // drawable named emoji7.
            myAssert(identifier != 0)
            holder.iv_emoji.setImageResource(identifier)

        } else {
            holder.ll_emoji.visibility = View.VISIBLE
            holder.iv_emoji.visibility = View.GONE
            holder.tv_emoji.text = getTranslationForEmoji(em)
            if (isEmojiSound(em)) {
                holder.iv_sound.visibility = View.VISIBLE
            } else {
                holder.iv_sound.visibility = View.GONE
            }
        }
        holder.rl_emoji.setOnClickListener {
            val activity = context as GameActivity
            val game = activity.initialGame
            // The emoji is handled locally first, using the game's myIndex as the sender, and is
            // sent to the server only in online games.
            activity.handleEmoji(em, game.myIndex)
            if (game.isOnline) {
                game.sendEmojiToServer(em)
            }
            mAlertDialog.dismiss()

        }
    }

    /**
     * Each child view is looked up once, when the holder is created, and reused on every bind.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var rl_emoji = view.findViewById<RelativeLayout>(R.id.rl_emoji)
        var tv_emoji = view.findViewById<TextView>(R.id.tv_emoji)
        var iv_emoji = view.findViewById<ImageView>(R.id.iv_emoji)
        var iv_sound = view.findViewById<ImageView>(R.id.iv_sound)
        var ll_emoji = view.findViewById<LinearLayout>(R.id.ll_emoji)
    }
}
