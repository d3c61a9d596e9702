/*
 * Lists the members of a game party in a RecyclerView, reading all data from the shared
 * HAActivityTracker rather than keeping a list of its own. allPlayers rebuilds the row order on
 * every call. getItemCount and onBindViewHolder both use it, so a change to the tracker's user
 * lists only shows up once the adapter is notified. Each row shows the nickname, a status derived
 * from the user's place in the accepted list, and an avatar loaded asynchronously. Tapping a row
 * opens that user's profile, and the delete icon asks the tracker to remove that user from the
 * party.
 */
package com.mivania.ludokotlin.view.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.activities.ProfileActivity
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.OnlineGameType
import com.mivania.ludokotlin.model.MyUtils.UserUtils

import de.hdodenhof.circleimageview.CircleImageView

class PlayerAdapter(val context: Context) : RecyclerView.Adapter<PlayerAdapter.ViewHolder>() {
    val activityTracker = HAActivityTracker.getSharedInstance()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val convertView =
            LayoutInflater.from(context).inflate(R.layout.player_rowitem, parent, false)
        return ViewHolder(convertView)
    }

    /**
     * Accepted users come first, then requested users not already among them. For example,
     * accepted [a, b] and requested [b, c] give [a, b, c], but only [a, b] in a four-player game.
     */
    fun allPlayers(): List<String> {
        // toMutableList builds a new list, so the adds below never alter the tracker's own
        // accepted_users.
        val players = activityTracker.accepted_users.toMutableList()
        // In four-player games only accepted users are listed
        if (activityTracker.onlineGameType != OnlineGameType.FourPlayer) {
            for (user_id in activityTracker.requested_users) {
                if (!players.contains(user_id)) {
                    players.add(user_id)
                }
            }
        }
        return players
    }

    override fun getItemCount(): Int {
        return allPlayers().size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes the list rebuilt just now, so it only matches getItemCount while
        // the tracker's lists stay unchanged.
        val user_id = allPlayers()[position]
        val userInfo = activityTracker.userInfos[user_id]
        holder.tv_name.setText(userInfo!!.nickname)
        var status: String
        // The checks run in order, so the first accepted user is labelled leader rather than
        // accepted. Anyone not accepted counts as invited and gets a visible progress bar.
        if (activityTracker.accepted_users[0] == user_id) {
            status = context.getString(R.string.party_leader)
            holder.progress_bar.visibility = View.INVISIBLE
        } else if (activityTracker.accepted_users.contains(user_id)) {
            status = context.getString(R.string.accepted)
            holder.progress_bar.visibility = View.INVISIBLE
        } else {
            status = context.getString(R.string.invited)
            holder.progress_bar.visibility = View.VISIBLE
        }
        holder.tv_status.setText(status)
        val url = userInfo.url
        // Storing the latest url on the holder lets the image callback below spot results meant
        // for an earlier binding.
        holder.url = url
        // The placeholder is set before loading, so a recycled row does not keep the previous
        // user's picture while the new one arrives.
        holder.iv_profile.setImageResource(R.drawable.av40)
        HAActivityTracker.getSharedInstance()
            .getImage(url) { bitmap ->
                // Skip the bitmap if the holder was rebound to another url meanwhile
                if (bitmap != null && url == holder.url) {
                    holder.iv_profile.setImageBitmap(bitmap)
                }
            }
        // The delete button is shown on the own row and, for the party leader, on every row
        if (user_id == UserUtils.getSession().user_id || activityTracker.accepted_users.size > 0 && UserUtils.getSession().user_id == activityTracker.accepted_users[0]) {
            holder.iv_delete.visibility = View.VISIBLE
        } else {
            holder.iv_delete.visibility = View.INVISIBLE
        }
        // Both listeners are reassigned on every bind and capture this row's user_id, so a
        // recycled view acts on the user it currently shows.
        holder.view.setOnClickListener {
            val intent = Intent(context, ProfileActivity::class.java)
            intent.putExtra("user_id", user_id)
            context.startActivity(intent)
        }
        holder.iv_delete.setOnClickListener { activityTracker.sendRemoveFromParty(user_id) }
    }

    /**
     * Looks up the row's views once per inflated layout. url is mutable because it changes with
     * every rebind.
     */
    class ViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {
        val iv_profile: CircleImageView
        val tv_name: TextView
        val tv_status: TextView
        val rl_friend: RelativeLayout
        val progress_bar: ProgressBar
        val iv_delete: ImageView
        var url: String? = null

        init {
            iv_profile = view.findViewById(R.id.iv_profile)
            tv_name = view.findViewById(R.id.tv_name)
            tv_status = view.findViewById(R.id.tv_status)
            rl_friend = view.findViewById(R.id.rl_friend)
            progress_bar = view.findViewById(R.id.invited_progress_bar)
            iv_delete = view.findViewById(R.id.iv_delete)
        }
    }
}
