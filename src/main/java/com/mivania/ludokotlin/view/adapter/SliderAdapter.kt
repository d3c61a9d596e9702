/*
 * Feeds the home screen's slider of game cards and only works inside FirstActivity, because it
 * casts its context to that activity. Each call reads the current state from HAActivityTracker.
 * With an online game or a non-leader party there are two cards, otherwise five. The last card is
 * always the offline game. The other cards show either the current online game or party, or a
 * party type taken from activity.partyTypes by position. Taps on a card or its resume button go to
 * one shared handler that calls the activity, and the exit button asks the activity to leave the
 * matching game or party.
 */
package com.mivania.ludokotlin.view.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.activities.FirstActivity
import com.mivania.ludokotlin.model.GameUIUtils
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.QuickMaster
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.model.MyUtils.myAssert

class SliderAdapter(val context: Context): RecyclerView.Adapter<SliderAdapter.ViewHolder>() {

    /**
     * The cast throws ClassCastException if the adapter is built with any context other than a
     * FirstActivity.
     */
    val activity = context as FirstActivity

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(this.context).inflate(R.layout.slide_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = getNumberOfItems()

    /**
     * The count is worked out again from tracker state on every call. For example, with an online
     * game position 0 is that game and position 1 is the offline card.
     */
    private fun getNumberOfItems() = if (HAActivityTracker.getSharedInstance().haveOnlineGame() || HAActivityTracker.getSharedInstance().haveNonLeaderParty()) 2 else 5

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cnt = getNumberOfItems()
        val sharedInstance = HAActivityTracker.getSharedInstance()
        val lang = context.resources.configuration.locale.language
        // Only the first card gets this inset: on the left for English, on the right for any other
        // language.
        val leftMargin = context.resources.getDimensionPixelSize(R.dimen.slider_dimen)

        if (position == 0) {
            if (lang.equals("en", ignoreCase = true)) {
                val layoutParams = holder.ll_slide.layoutParams as RecyclerView.LayoutParams
                layoutParams.setMargins(leftMargin, 0, 0, 0)
                holder.ll_slide.layoutParams = layoutParams
            }
            else {
                val layoutParams = holder.ll_slide.layoutParams as RecyclerView.LayoutParams
                layoutParams.setMargins(0, 0, leftMargin, 0)
                holder.ll_slide.layoutParams = layoutParams
            }
        }
        else {
            // Views are recycled, so a holder that once showed the first card must have its margin
            // cleared here or it would keep the inset.
            val layoutParams = holder.ll_slide.layoutParams as RecyclerView.LayoutParams
            layoutParams.setMargins(0, 0, 0, 0)
            holder.ll_slide.layoutParams = layoutParams
        }

        // This test comes before the online checks, so the last position shows the offline card in
        // every mode. Its buttons appear only when a saved offline game exists.
        if (position == getNumberOfItems() - 1) {
            holder.tv_title.text = context.getString(R.string.offline_game)
            holder.ll_slide.setBackgroundResource(GameUIUtils.getImageNameForOfflineGame())
            holder.resume_button.visibility = if (sharedInstance.haveOfflineGame()) View.VISIBLE else View.INVISIBLE
            holder.exit_button.visibility = if (sharedInstance.haveOfflineGame()) View.VISIBLE else View.INVISIBLE
        }
        else if (sharedInstance.haveOnlineGame()) {
            // With an online game the count is two, so only position 0 reaches this branch.
            myAssert(cnt == 2)
            holder.tv_title.text = context.getString(GameUIUtils.getLocalizedNameFromGameType(sharedInstance.getOnlineGame().onlineGameType!!))
            holder.ll_slide.setBackgroundResource(GameUIUtils.getImageNameFromGameType(sharedInstance.getOnlineGame().onlineGameType!!))
            holder.resume_button.visibility = View.VISIBLE
            holder.exit_button.visibility = View.VISIBLE
        }
        else if (sharedInstance.haveNonLeaderParty()) {
            holder.resume_button.visibility = View.VISIBLE
            holder.exit_button.visibility = View.VISIBLE
            holder.tv_title.text = context.getString(GameUIUtils.getLocalizedNameFromGameType(sharedInstance.onlineGameType!!))
            holder.ll_slide.setBackgroundResource(GameUIUtils.getImageNameFromGameType(sharedInstance.onlineGameType!!))
        }
        else {
            // In five-card mode positions 0 to 3 index partyTypes, so the list needs at least four
            // entries.
            holder.tv_title.text = context.getString(GameUIUtils.getLocalizedNameFromGameType(activity.partyTypes[position]))
            holder.ll_slide.setBackgroundResource(GameUIUtils.getImageNameFromGameType(activity.partyTypes[position]))
            holder.resume_button.visibility = View.INVISIBLE
            holder.exit_button.visibility = View.INVISIBLE
        }

        // The handler captures this binding's position and cnt. The offline card is checked before
        // the connection, so it opens even without a network, but registration is required first
        // for every card.
        fun itemClicked(view: View) {
            if (UserUtils.isRegistered().not()) {
                activity.showYouAreNotRegisteredAlert()
                return
            }
            Log.d(activity.localClassName, "item clicked")
            if (position == cnt - 1) {
                activity.goToOfflineGame()
            } else if (sharedInstance.isConnected.not()) {
                activity.showYouAreOfflineAlert()
            } else if (sharedInstance.haveOnlineGame()) {
                activity.goToOnlineGame()
            } else if (sharedInstance.haveNonLeaderParty()) {
                activity.goToParty()
            } else {
                // A stored savedQuick of true picks quick. If it is false or missing, master is
                // used.
                activity.onlineGameTypeChoosen(
                    activity.partyTypes[position],
                    if (UserUtils.defaults.getBoolean("savedQuick", false).not())
                        QuickMaster.master else QuickMaster.quick
                )
            }
        }

        holder.ll_slide.setOnClickListener { itemClicked(it) }
        holder.resume_button.setOnClickListener { itemClicked(it) }

        // In five-card mode the exit buttons on cards other than the last are invisible, so this
        // listener runs only for the offline card, an online game or a non-leader party.
        holder.exit_button.setOnClickListener {
            Log.d(activity.localClassName, "exit clicked")
            if (position == cnt - 1) {
                activity.exitGame(sharedInstance.getOfflineGame())
            } else if (sharedInstance.haveOnlineGame()) {
                activity.exitGame(sharedInstance.getOnlineGame())
            } else {
                myAssert(sharedInstance.haveNonLeaderParty())
                activity.exitParty()
            }
        }
    }

    /**
     * Looks up the four child views once per inflated slide_item, so binding does not search the
     * view tree again.
     */
    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val tv_title: TextView
        val ll_slide: RelativeLayout
        val resume_button: Button
        val exit_button: Button

        init {
            tv_title = view.findViewById(R.id.tv_title)
            ll_slide = view.findViewById(R.id.ll_slide)
            resume_button = view.findViewById(R.id.resume_button)
            exit_button = view.findViewById(R.id.exit_button)
        }
    }
}
