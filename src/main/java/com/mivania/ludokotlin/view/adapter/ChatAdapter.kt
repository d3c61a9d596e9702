/*
 * Shows a game's chat messages, using a sent or a received layout for each message by comparing
 * its sender with the session's user id. getItemViewType picks the type, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills in the body and, for received messages
 * only, the sender's nickname from the shared tracker.
 */
package com.mivania.ludokotlin.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.ChatMessage
import com.mivania.ludokotlin.model.Game
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.UserUtils

class ChatAdapter(val game: Game, val context: Context) :
    RecyclerView.Adapter<ChatAdapter.ViewHolder>() {

    val VIEW_TYPE_MESSAGE_SENT = 1
    val VIEW_TYPE_MESSAGE_RECEIVED = 2

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val chatMessage: ChatMessage = game.chats[position]
        holder.text_message_body.text = chatMessage.message
        // Only received rows show a sender name, so sent rows skip the lookup; the !! throws if
        // the sender is missing from userInfos.
        if (getItemViewType(position) != VIEW_TYPE_MESSAGE_SENT) {
            val nickname =
                HAActivityTracker.getSharedInstance().userInfos[chatMessage.sender_id]!!.nickname
            holder.view.findViewById<TextView>(R.id.sender_name).text = nickname
        }
    }

    override fun getItemCount(): Int {
        return game.chats.size
    }

    /**
     * The type is worked out again from game.chats for every position, so each message's row
     * matches its sender.
     */
    override fun getItemViewType(position: Int): Int {
        val chatMessage = game.chats[position]
        return if (chatMessage.sender_id == UserUtils.session.user_id) {
            VIEW_TYPE_MESSAGE_SENT
        } else {
            VIEW_TYPE_MESSAGE_RECEIVED
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Any type other than sent gets the received layout.
        if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            val view: View = LayoutInflater.from(context).inflate(
                R.layout.item_message_sent, parent, false
            )
            return ViewHolder(view)
        } else {
            val view: View = LayoutInflater.from(context).inflate(
                R.layout.item_message_received, parent, false
            )
            return ViewHolder(view)
        }
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val text_message_body: TextView

        /**
         * The body view is looked up once per holder; both layouts must have this id.
         */
        init {
            text_message_body = view.findViewById(R.id.text_message_body)
        }
    }

}
