/*
 * Shows a list of user ids as rows. Ids found in the tracker's friendTheyRequest get a request
 * layout with accept and decline buttons, and all other ids get a regular layout with an
 * add-friend button. Each row's name, status and avatar come from the tracker's userInfos map, and
 * avatars load asynchronously over a placeholder image. Button taps change the tracker's shared
 * friend collections and this adapter's own user_ids list, send a socket event, then call
 * notifyDataSetChanged so every row rebinds from the new state. Tapping elsewhere on a row opens
 * ProfileActivity for that user.
 */
package com.mivania.ludokotlin.view.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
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
import com.mivania.ludokotlin.model.MyUtils.UserInfo
import com.mivania.ludokotlin.model.MyUtils.UserUtils

import de.hdodenhof.circleimageview.CircleImageView

class FriendAdapter(val user_ids: MutableList<String>, val context: Context, val from:String) : RecyclerView.Adapter<FriendAdapter.ViewHolder>() {
    val activityTracker = HAActivityTracker.sharedInstance

    /**
     * The value from getItemViewType picks the layout: 0 inflates the request row, and any other
     * value inflates the regular friend row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (viewType == 0) {
            return ViewHolder(LayoutInflater.from(context).inflate(R.layout.friend_request_row_item, parent, false))
        }

        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.friend_rowitem, parent, false))

    }

    // 0: incoming friend request row, 1: regular friend row
    override fun getItemViewType(position: Int): Int {
        // The type is recomputed from the tracker on every call, so once an id leaves
        // friendTheyRequest its row switches to the regular layout on the next rebind.
        if (activityTracker.friendTheyRequest.contains(user_ids[position])) {
            return 0
        } else {
            return 1
        }
    }

    override fun getItemCount(): Int {
        return user_ids.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var user_id = user_ids[position]
        // Every id in user_ids needs an entry in userInfos; a missing entry makes the !! throw
        // NullPointerException.
        var userInfo: UserInfo = activityTracker.userInfos[user_id]!!


        if (getItemViewType(position) == 0) {
            holder.view.findViewById<TextView>(R.id.tv_name2).text = userInfo.nickname
            holder.view.findViewById<TextView>(R.id.tv_status2).text = userInfo.getLocalizedStatusAndGame()
            var url = userInfo.url
            // Records which url this holder now waits for, so a callback from an earlier bind of a
            // recycled holder can be told apart.
            holder.url = url
            // The placeholder is set first so a recycled row does not keep showing the previous
            // user's avatar while the new one loads.
            holder.view.findViewById<CircleImageView>(R.id.iv_profile2).setImageResource(R.drawable.av40)

            // The bitmap is applied only if it is non-null and the holder still expects this url;
            // if the holder was rebound from url A to B before A's image arrived, A's callback is
            // dropped.
            HAActivityTracker.sharedInstance.getImage(url) { bm: Bitmap? ->
                if (bm != null && url == holder.url) {
                    holder.view.findViewById<CircleImageView>(R.id.iv_profile2).setImageBitmap(bm)
                }
            }

        } else {

            holder.view.findViewById<TextView>(R.id.tv_name).text = userInfo.nickname
            holder.view.findViewById<TextView>(R.id.tv_status).text = userInfo.getLocalizedStatusAndGame()
            var url = userInfo.url
            holder.url = url
            holder.view.findViewById<CircleImageView>(R.id.iv_profile).setImageResource(R.drawable.av40)

            HAActivityTracker.sharedInstance.getImage(url) { bm: Bitmap? ->
                if (bm != null && url == holder.url) {
                    holder.view.findViewById<CircleImageView>(R.id.iv_profile).setImageBitmap(bm)
                }
            }
        }




        if (getItemViewType(position) == 0) {
            Log.d("friends Adapter", "we have a friend request")
            // Accept removes the id from this list and from friendTheyRequest, adds it to
            // friendList unless it is already there, then sends the response.
            holder.view.findViewById<Button>(R.id.tv_accept_friend).setOnClickListener {
                user_ids.remove(user_id)
                var event = EventNames.FriendRequestResponse
                // value is true only when the clicked view is the accept button, so this listener
                // sends true.
                var data = hashMapOf<String, Any>("session_id" to UserUtils.session.session_id, "to" to user_id, "value" to (it==holder.view.findViewById<Button>(R.id.tv_accept_friend)))
                activityTracker.friendTheyRequest.remove(user_id)
                if (!activityTracker.friendList.contains(user_id))  activityTracker.friendList.add(user_id)
                activityTracker.sendEventWithSocket(event, data)
                notifyDataSetChanged()

            }
            holder.view.findViewById<Button>(R.id.tv_decline_friend).setOnClickListener {
                user_ids.remove(user_id)
                var event = EventNames.FriendRequestResponse
                // The same comparison against the accept button makes decline send false, and here
                // the id is not added to friendList.
                var data = hashMapOf<String, Any>("session_id" to UserUtils.session.session_id, "to" to user_id, "value" to (it==holder.view.findViewById<Button>(R.id.tv_accept_friend)))
                activityTracker.friendTheyRequest.remove(user_id)
                activityTracker.sendEventWithSocket(event, data)
                notifyDataSetChanged()

            }
        }
        else {

            // Three button states: hidden for existing friends, disabled with the sent label while
            // a request is pending, enabled with the add label otherwise.
            if (activityTracker.friendList.contains(user_id)) {
                holder.view.findViewById<Button>(R.id.add_friend_button).visibility = View.INVISIBLE
            } else {
                holder.view.findViewById<Button>(R.id.add_friend_button).visibility = View.VISIBLE
                if (activityTracker.friendIRequest.contains(user_id)) {
                    holder.view.findViewById<Button>(R.id.add_friend_button).setText(R.string.friend_request_sent)
                    holder.view.findViewById<Button>(R.id.add_friend_button).isEnabled = false
                }
                else {
                    holder.view.findViewById<Button>(R.id.add_friend_button).setText(R.string.add_friend)
                    holder.view.findViewById<Button>(R.id.add_friend_button).isEnabled = true
                }
            }

            holder.view.findViewById<Button>(R.id.add_friend_button).setOnClickListener {
                // The guard stops a second tap from sending a duplicate request; adding the id
                // before notifyDataSetChanged makes the rebind show the disabled sent label.
                if (!activityTracker.friendIRequest.contains(user_id)) {
                    Log.d("FriendsAdapter", "send friend request")
                    var event = EventNames.FriendRequest
                    var data = hashMapOf<String, Any>("session_id" to UserUtils.session.session_id, "to" to user_id)

                    activityTracker.friendIRequest.add(user_id)
                    activityTracker.sendEventWithSocket(event, data)
                    notifyDataSetChanged()
                }

            }
        }

        holder.view.setOnClickListener{
            Log.d("Friend Adapter", "going to profile")
            var intent = Intent(context, ProfileActivity::class.java)
            // ProfileActivity receives the id under the user_id extra.
            intent.putExtra("user_id", user_id)
            context.startActivity(intent)

        }

    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view){
        /**
         * Url of the avatar most recently requested for this holder; null until the first bind.
         */
        var url: String? = null

    }

}
