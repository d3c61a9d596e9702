/*
 * Shows a leaderboard in a RecyclerView that switches between two id lists: user_ids, filled from
 * outside, and a friends list built once at construction from the shared tracker plus the session
 * user. The isShowingAllRanking flag selects the list, and nothing is shown until
 * gotDataFromServer is set. Each row reads wins, nickname and image URL from the tracker's
 * userInfos map. A row's rank is computed from the active list's wins rather than from its
 * position. Only rows for friends open a profile screen when tapped.
 */
package com.mivania.ludokotlin.view.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.activities.ProfileActivity
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.UserUtils

import de.hdodenhof.circleimageview.CircleImageView

class RankAdapter(val context: Context) : RecyclerView.Adapter<RankAdapter.ViewHolder>() {

    /**
     * Ids shown when isShowingAllRanking is true; getRank assumes every id has a userInfos entry.
     */
    var user_ids: MutableList<String> = mutableListOf()
    var friendsRanking: MutableList<String> = mutableListOf()
    var isShowingAllRanking = true
    var myRank = 0
    var gotDataFromServer = false

    init {
        val haa = HAActivityTracker.sharedInstance

        // make a copy of list from haa
        friendsRanking = mutableListOf<String>()
        for (i in 0..haa.friendList.size - 1) {
            friendsRanking.add(haa.friendList[i])
        }

        // add myself in the list
        friendsRanking.add(UserUtils.session.user_id)
        // b minus a sorts by games won, highest first: a with 5 and b with 8 gives 3, so b goes
        // ahead. Any id missing from userInfos makes the !! throw here.
        friendsRanking.sortWith(Comparator<String> { a, b -> haa.userInfos[b]!!.game_won - haa.userInfos[a]!!.game_won })
    }

    class ViewHolder(val view: View): RecyclerView.ViewHolder(view) {
        val tv_rank = view.findViewById<TextView>(R.id.tv_rank)
        val tv_sno = view.findViewById<TextView>(R.id.tv_sno)
        val tv_name = view.findViewById<TextView>(R.id.tv_name)
        var iv_profile = view.findViewById<CircleImageView>(R.id.iv_profile)
        var url: String? = null

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.rank_rowitem, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        // The row count stays 0 until the flag is set, even if the lists already hold ids.
        if (!gotDataFromServer) return 0
        return if (isShowingAllRanking) user_ids.size else friendsRanking.size
    }

    fun getUserID(position: Int): String {
        return if (isShowingAllRanking) user_ids[position] else friendsRanking[position]
    }

    /**
     * Rank is one plus the number of users in the active list with strictly more wins, so ties
     * share a rank and list order does not matter: wins 10, 7, 7, 3 give ranks 1, 2, 2, 4.
     */
    fun getRank(position: Int): Int {
        val haa = HAActivityTracker.sharedInstance
        var rank = 1
        val user_id = getUserID(position)
        if (isShowingAllRanking) {
            for (i in user_ids) {
                if (haa.userInfos[i]!!.game_won > haa.userInfos[user_id]!!.game_won) rank++
            }
        } else {
            for (i in friendsRanking) {
                if (haa.userInfos[i]!!.game_won > haa.userInfos[user_id]!!.game_won) rank++
            }
        }
        return rank
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val haa = HAActivityTracker.sharedInstance
        val user_id = getUserID(position)
        holder.tv_rank.text = haa.userInfos[user_id]!!.game_won.toString()
        holder.tv_name.text = haa.userInfos[user_id]!!.nickname
        holder.tv_sno.text = getRank(position).toString()
        val imageUrl = haa.userInfos[user_id]!!.url
        // The holder remembers which URL it is waiting for, so a late image for a recycled holder
        // is dropped if the row now shows another user.
        holder.url = imageUrl
        // Clears the picture left over from the holder's previous row until the new bitmap
        // arrives.
        holder.iv_profile.setImageDrawable(null)
        haa.getImage(imageUrl) {bitmap ->
            if (bitmap != null && imageUrl == holder.url) holder.iv_profile.setImageBitmap(bitmap)
        }

        if (haa.friendList.contains(user_id)) {
            holder.view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val profileIntent = Intent(context, ProfileActivity::class.java)
                    profileIntent.putExtra("user_id", user_id)
                    context.startActivity(profileIntent)
                }
            })
        } else {
            // Holders are reused, so the listener must be cleared, or a non-friend row would keep
            // a previous friend's click.
            holder.view.setOnClickListener(null)
        }
    }

}
