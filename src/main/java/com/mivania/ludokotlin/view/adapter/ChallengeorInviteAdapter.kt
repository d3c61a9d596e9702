/*
 * Lists users by id so the player can challenge or invite them to the current party, or open their
 * profile. Each row reads its user's info from the shared HAActivityTracker, loads the avatar
 * asynchronously, and sets the action button from the tracker's accepted and requested sets, the
 * online game type and the user's game status. Pressing the button sends an InviteToGame event
 * over the tracker's socket, then rebinds every row. Every id in user_ids needs an entry in the
 * tracker's userInfos before its row is bound.
 */
package com.mivania.ludokotlin.view.adapter

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.activities.ProfileActivity
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.EventNames
import com.mivania.ludokotlin.model.MyUtils.OnlineGameType
import com.mivania.ludokotlin.model.MyUtils.OtherConstants
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.model.MyUtils.gameStatus

import de.hdodenhof.circleimageview.CircleImageView

class ChallengeorInviteAdapter(val user_ids: MutableList<String>, val context: Context) :
    RecyclerView.Adapter<ChallengeorInviteAdapter.ViewHolder>() {

    val activityTracker = HAActivityTracker.getSharedInstance()
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var url: String? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.friend_rowitem, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return user_ids.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val user_id = user_ids[position]
        // The !! throws if the tracker holds no info for this id.
        var userinfo = activityTracker.userInfos[user_id]!!

        holder.view.findViewById<TextView>(R.id.tv_name).text = userinfo.nickname
        holder.view.findViewById<TextView>(R.id.tv_status).text = userinfo.getLocalizedStatusAndGame()

        val url = userinfo.url
        holder.url = url
        // The placeholder is set first so a recycled row never keeps showing the previous user's
        // avatar while the new one loads.
        holder.view.findViewById<CircleImageView>(R.id.iv_profile).setImageResource(R.drawable.av40)
        HAActivityTracker.getSharedInstance().getImage(url) {
            // Ignore the image if the holder has been rebound to another user meanwhile
            if (it != null && url == holder.url) {
                holder.view.findViewById<CircleImageView>(R.id.iv_profile).setImageBitmap(it)
            }
        }
        var add_friend_button: Button = holder.view.findViewById(R.id.add_friend_button)
        // Accepted is checked before requested, so a user in both sets shows Accepted; only users
        // in neither set get an enabled button, labelled Challenge in one-vs-one games and Invite
        // otherwise.
        if (activityTracker.accepted_users.contains(user_id)) {
            add_friend_button.setText(R.string.accepted)
            add_friend_button.isEnabled = false
        } else if (activityTracker.requested_users.contains(user_id)) {
            add_friend_button.setText(R.string.invited)
            add_friend_button.isEnabled = false
        } else {
            if (activityTracker.onlineGameType == OnlineGameType.OneVSOne) {
                add_friend_button.setText(R.string.Challenge)
            } else {
                add_friend_button.setText(R.string.Invite)
            }
            add_friend_button.isEnabled = true
        }

        // This overrides the branches above: a user whose status is not Free keeps whatever label
        // was chosen, but the button is disabled.
        if(userinfo.game_status != gameStatus.Free.rawValue) {
            add_friend_button.isEnabled = false
        }

        add_friend_button.setOnClickListener {
            // The party id is read when the button is clicked, not when the row is bound, so the
            // !! throws if partyID is null at that moment.
            var paramters = hashMapOf<String, Any>(
                "session_id" to UserUtils.session.session_id,
                OtherConstants.GameId.rawValue to activityTracker.partyID!!,
                "to" to user_id
            )
            activityTracker.sendEventWithSocket(EventNames.InviteToGame, paramters)
            // Rebinds all rows so that any change to the tracker's accepted and requested sets
            // shows up in the labels.
            notifyDataSetChanged()
        }

        holder.view.setOnClickListener {
            Log.d("Challenge Adpater", "going to profile")
            val intent = Intent(context, ProfileActivity::class.java)
            intent.putExtra("user_id", user_id)
            context.startActivity(intent)
        }
    }
}
