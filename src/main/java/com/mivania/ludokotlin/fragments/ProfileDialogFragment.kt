/*
 * Shows a profile dialog for the user whose id is in user_id, pinned to the top of the screen, and
 * lets the viewer add, accept or delete a friend, mute, or block that user. Profile fields come
 * from UserUtils.session when the id is the viewer's own, and otherwise from
 * HAActivityTracker.sharedInstance.userInfos. Friend, mute and block state is read from the
 * tracker's sets and changed by sending socket events through the tracker. A local broadcast
 * receiver is registered in onCreateView and removed in onDestroyView. Every matching broadcast,
 * and every onResume, rebuilds the whole view through setUI, so user_id must be set before the
 * dialog is shown.
 */
package com.mivania.ludokotlin.fragments

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.activities.GameActivity
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.EventNames
import com.mivania.ludokotlin.model.MyUtils.MyApplication
import com.mivania.ludokotlin.model.MyUtils.NotifNames
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.model.MyUtils.flag

import de.hdodenhof.circleimageview.CircleImageView

class ProfileDialogFragment : DialogFragment(), View.OnClickListener {
    /**
     * Lateinit, so it must be assigned before onResume runs setUI, or reading it throws. A Login
     * broadcast replaces it with the logged-in user's id.
     */
    lateinit var user_id: String

    /**
     * The same receiver instance is passed to both registerReceiver and unregisterReceiver. It
     * only forwards to messageReceived.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            messageReceived(context, intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog)
    }


    override fun onStart() {
        super.onStart()

        dialog?.apply {
            // onStart runs after the dialog exists, so the window is assumed non-null here. The
            // dialog spans the full width at the top, and its height wraps the content.
            window!!.setGravity(Gravity.TOP)
            window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            setCanceledOnTouchOutside(true)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume picks up any tracker or session changes made while the dialog
        // was in the background.
        setUI()
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.dialog_profile, container, false)
        initViews(v)

        // Listens for nine event names plus the FriendsUpdated notification. Only the Login event
        // changes state in messageReceived; all of them cause a redraw.
        val filter = IntentFilter()

        for (eventName in listOf(
            EventNames.Login,
            EventNames.UpdateProfile,
            EventNames.FriendRequest,
            EventNames.NewFriend,
            EventNames.MuteUser,
            EventNames.BlockUser,
            EventNames.UserInfoChanges,
            EventNames.UpdateOtherThings,
            EventNames.UpdateMe,
        )) { filter.addAction(eventName.rawValue) }

        filter.addAction(NotifNames.FriendsUpdated.rawValue)

        // The cast requires the host activity to be a GameActivity. Registration is tied to the
        // view's lifetime because setUI needs requireView to succeed.
        LocalBroadcastManager.getInstance(activity as GameActivity)
            .registerReceiver(mMessageReceiver, filter)

        return v
    }

    private fun setUI() {
        // The delete button shows only when user_id is already in the tracker's friend list.
        requireView().findViewById<Button>(R.id.delete_friend_button).visibility =
            if (HAActivityTracker.sharedInstance.friendList.contains(user_id)) View.VISIBLE else View.GONE;

        // Each field below picks the session value for the viewer's own profile and the cached
        // userInfos entry otherwise. The !! throws if another user has no cached entry.
        val nickname = if (user_id == UserUtils.session.user_id)
            UserUtils.session.nickname else
            HAActivityTracker.sharedInstance.userInfos[user_id]!!.nickname;

        val username = if (user_id == UserUtils.session.user_id)
            UserUtils.session.username else
            HAActivityTracker.sharedInstance.userInfos[user_id]!!.username;

        val country = if (user_id == UserUtils.session.user_id)
            UserUtils.session.country else
            HAActivityTracker.sharedInstance.userInfos[user_id]!!.country;

        val url = if (user_id == UserUtils.session.user_id)
            UserUtils.session.url else
            HAActivityTracker.sharedInstance.userInfos[user_id]!!.url;

        val game_won: Int = if (user_id == UserUtils.session.user_id)
            UserUtils.session.game_won else
            HAActivityTracker.sharedInstance.userInfos[user_id]!!.game_won;

        val game_lost: Int = if (user_id == UserUtils.session.user_id)
            UserUtils.session.game_lost else
            HAActivityTracker.sharedInstance.userInfos[user_id]!!.game_lost;

        // Each level spans 100 xp, and levels start at 1. For example, xp 250 gives 250/100+1 =
        // level 3, and the next value gives 250%100 = 50 additional xp.
        val level: Int = (if (user_id == UserUtils.session.user_id)
            UserUtils.session.xp else
            HAActivityTracker.sharedInstance.userInfos[user_id]!!.xp) / 100 + 1;

        val additional_xp: Int = (if (user_id == UserUtils.session.user_id)
            UserUtils.session.xp else
            HAActivityTracker.sharedInstance.userInfos[user_id]!!.xp) % 100;

        val coins: Int = if (user_id == UserUtils.session.user_id)
            UserUtils.session.coins else
            HAActivityTracker.sharedInstance.userInfos[user_id]!!.coins;

        // For the viewer's own profile, the userInfos lookup is null-safe and falls back to an
        // empty string. For other users it uses !!.
        val onlineStatus: String = if (user_id == UserUtils.session.user_id)
            HAActivityTracker.sharedInstance.userInfos[user_id]?.getLocalizedStatusAndGame() ?: "" else
            HAActivityTracker.sharedInstance.userInfos[user_id]!!.getLocalizedStatusAndGame();

        val gems: Int = if (user_id == UserUtils.session.user_id)
            UserUtils.session.gems else
            HAActivityTracker.sharedInstance.userInfos[user_id]!!.gems;


        if (user_id == UserUtils.session.user_id) {
            // INVISIBLE hides the button but keeps its space in the layout, unlike GONE.
            requireView().findViewById<Button>(R.id.add_friend_button).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<Button>(R.id.add_friend_button).visibility = View.VISIBLE
        }

        // The callback leaves the current image in place when it gets a null bitmap. It looks up
        // the view again, so the fragment's view must still exist when the callback runs.
        HAActivityTracker.sharedInstance.getImage(url, fun(image: Bitmap?) {
            if (image != null)
                requireView().findViewById<CircleImageView>(R.id.iv_profile).setImageBitmap(image)
        })



        // Checked in order: already a friend, then a request from them, then a request from the
        // viewer, then none. Only the "accept" and "add" states leave the button enabled, and
        // onClick tells these two apart by checking friendTheyRequest.
        if (HAActivityTracker.sharedInstance.friendList.contains(user_id)) {
            requireView().findViewById<Button>(R.id.add_friend_button)
                .setText(resources.getString(R.string.Friend))
            requireView().findViewById<Button>(R.id.add_friend_button).isEnabled = false
        } else if (HAActivityTracker.sharedInstance.friendTheyRequest.contains(user_id)) {
            requireView().findViewById<Button>(R.id.add_friend_button)
                .setText(resources.getString(R.string.accept_friend))
            requireView().findViewById<Button>(R.id.add_friend_button).isEnabled = true
        } else if (HAActivityTracker.sharedInstance.friendIRequest.contains(user_id)) {
            requireView().findViewById<Button>(R.id.add_friend_button)
                .setText(resources.getString(R.string.friend_request_sent))
            requireView().findViewById<Button>(R.id.add_friend_button).isEnabled = false
        } else {
            requireView().findViewById<Button>(R.id.add_friend_button)
                .setText(resources.getString(R.string.add_friend))
            requireView().findViewById<Button>(R.id.add_friend_button).isEnabled = true

        }

        // The country line joins the flag text and the translated country name with a space.
        val translationCountry = UserUtils.getTranslationForCountry(country)

        requireView().findViewById<TextView>(R.id.country).text = flag(country) + " " + translationCountry
        requireView().findViewById<TextView>(R.id.nicknameTop).text = nickname
        requireView().findViewById<TextView>(R.id.usernameValue).text = username
        requireView().findViewById<TextView>(R.id.online_status_textView).text = onlineStatus
        requireView().findViewById<TextView>(R.id.tv_gamewonValue).text = game_won.toString()
        requireView().findViewById<TextView>(R.id.tv_gamelostValue).text = game_lost.toString()
        requireView().findViewById<TextView>(R.id.tv_levelValue).text = level.toString()
        // The rank field and the level field both show the same computed level.
        requireView().findViewById<TextView>(R.id.tv_rank).text = level.toString()
        requireView().findViewById<TextView>(R.id.tv_additionalxpValue).text = additional_xp.toString()
        requireView().findViewById<TextView>(R.id.tv_coinsValue).text = coins.toString()
        requireView().findViewById<TextView>(R.id.tv_gemsValue).text = gems.toString()

        // Gems are shown only on the viewer's own profile.
        if (user_id != UserUtils.session.user_id) {
            requireView().findViewById<LinearLayout>(R.id.ll_gems).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.ll_gems).visibility = View.VISIBLE
        }

        // The mute and block labels reflect current membership. onClick sends the negation of that
        // membership, so each label names the action a click will perform.
        if (HAActivityTracker.sharedInstance.mutedUsers.contains(user_id)) {
            requireView().findViewById<Button>(R.id.mute_button)
                .setText(resources.getString(R.string.remove_mute))
        } else {
            requireView().findViewById<Button>(R.id.mute_button)
                .setText(resources.getString(R.string.mute))

        }


        if (HAActivityTracker.sharedInstance.blockedUsers.contains(user_id)) {
            requireView().findViewById<Button>(R.id.block_button)
                .setText(resources.getString(R.string.remove_block))
        } else {
            requireView().findViewById<Button>(R.id.block_button)
                .setText(resources.getString(R.string.block))

        }

        // The viewer cannot mute or block themselves, so both buttons are removed from the layout
        // on their own profile.
        if (user_id == UserUtils.session.user_id) {
            requireView().findViewById<Button>(R.id.mute_button).visibility = View.GONE
            requireView().findViewById<Button>(R.id.block_button).visibility = View.GONE
        }

    }

    fun messageReceived(context: Context, intent: Intent) {
        // FriendsUpdated broadcasts carry no "event" extra, so they skip parsing and go straight
        // to the redraw. Other broadcasts must carry an "event" map whose "eventName" entry maps
        // to a known EventNames value, or the cast or !! throws.
        if (intent.action != NotifNames.FriendsUpdated.rawValue) {
            val event = intent.getSerializableExtra("event") as HashMap<String, Any>

            val eventName = EventNames.fromRaw(event.getValue("eventName") as String)!!

            when (eventName) {
                EventNames.Login -> {
                    // After a login, the dialog switches to showing the newly logged-in user's own
                    // profile.
                    user_id = UserUtils.session.user_id
                }
                else -> {}
            }
        }

        // Every accepted broadcast redraws the dialog, whatever its event.
        setUI()
    }

    override fun onClick(v: View?) {
        val tracker = HAActivityTracker.sharedInstance

        // Click ids are resolved against the application package's R class
        when (v?.id) {
            R.id.add_friend_button -> {
                // If the other user has not sent a request, this sends one. The id is added to
                // friendIRequest before setUI, so the button at once reads "request sent" and is
                // disabled.
                if (!tracker.friendTheyRequest.contains(user_id)) {
                    Log.d("FriendsAdapter", "send friend request")

                    val params = HashMap<String, Any>().apply {
                        put("session_id", UserUtils.session.session_id)
                        put("to", user_id)
                    }
                    tracker.friendIRequest.add(user_id)
                    tracker.sendEventWithSocket(
                        EventNames.FriendRequest,
                        params
                    )
                    setUI()
                } else {

                    // Otherwise this accepts their request: it moves the id from friendTheyRequest
                    // to friendList, without adding a duplicate, and replies with value true.
                    Log.d("ProfileDialogFragment", "accepting friend")

                    val params = HashMap<String, Any>().apply {
                        put("session_id", UserUtils.session.session_id)
                        put("to", user_id)
                        put("value", true)
                    }

                    tracker.friendTheyRequest.remove(user_id)

                    if (!tracker.friendList.contains(user_id)) {
                        tracker.friendList.add(user_id)
                    }

                    tracker.sendEventWithSocket(
                        EventNames.FriendRequestResponse,
                        params
                    )
                    setUI()
                }
                // Sent after either branch. This fragment's own receiver also gets it, so setUI
                // runs a second time.
                val intent = Intent(NotifNames.FriendsUpdated.rawValue)

                LocalBroadcastManager.getInstance(MyApplication.appContext).sendBroadcast(intent)
            }
            R.id.delete_friend_button -> {
                // The friend is removed locally before the DeleteFriend event is sent. This branch
                // does not call setUI; the redraw that hides the delete button comes through the
                // FriendsUpdated broadcast below.
                tracker.friendList.remove(user_id)

                val params = HashMap<String, Any>().apply {
                    put("session_id", UserUtils.session.session_id)
                    put("to", user_id)
                }

                HAActivityTracker.sharedInstance.sendEventWithSocket(
                    EventNames.DeleteFriend,
                    params
                )

                val intent = Intent(NotifNames.FriendsUpdated.rawValue)

                LocalBroadcastManager.getInstance(MyApplication.appContext).sendBroadcast(intent)
            }

            R.id.close_button -> {
                dialog!!.dismiss()
            }
            R.id.mute_button -> {
                // Passes true when the user is not yet muted, and false to unmute. This branch
                // does not call setUI, so the label changes on the next redraw.
                HAActivityTracker.sharedInstance.sendMuteUsers(user_id, !HAActivityTracker.sharedInstance.mutedUsers.contains(user_id))
            }
            R.id.block_button -> {
                // Blocking needs confirmation but unblocking is immediate. The dialog is built on
                // the tracker's topMostActivity rather than this fragment's context.
                if (!HAActivityTracker.sharedInstance.blockedUsers.contains(user_id)) {
                    val title = resources.getString(R.string.block)
                    val message = resources.getString(R.string.sure_block)

                    val builder = AlertDialog.Builder(HAActivityTracker.sharedInstance.topMostActivity)
                    // The negative button, labeled block2, performs the block. It also drops the
                    // user from the local friend list, and it recomputes the flag at the moment it
                    // is pressed. The positive button, labeled Cancel, only closes the alert.
                    builder.setTitle(title).setMessage(message)
                        .setNegativeButton(R.string.block2) { dialog, which ->
                            tracker.friendList.remove(user_id)
                            HAActivityTracker.sharedInstance.sendBlockUsers(
                                user_id,
                                !HAActivityTracker.sharedInstance.blockedUsers.contains(user_id)
                            )
                        }
                        .setPositiveButton(R.string.Cancel) { dialog, which ->
                            // close dialog
                        }
                        .setIcon(android.R.drawable.ic_dialog_alert)
                    builder.show()

                } else {
                    HAActivityTracker.sharedInstance.sendBlockUsers(
                        user_id,
                        !HAActivityTracker.sharedInstance.blockedUsers.contains(user_id)
                    )
                }
            }
        }
    }
    private fun initViews(v: View) {
        // Five views route their clicks to onClick, and the close control is an ImageView rather
        // than a Button.
        v.findViewById<ImageView>(R.id.close_button).setOnClickListener(this)
        v.findViewById<Button>(R.id.delete_friend_button).setOnClickListener(this)
        v.findViewById<Button>(R.id.add_friend_button).setOnClickListener(this)
        v.findViewById<Button>(R.id.mute_button).setOnClickListener(this)
        v.findViewById<Button>(R.id.block_button).setOnClickListener(this)
    }

    override fun onDestroyView() {
        // Unregistering uses the same GameActivity cast as registration and runs before super,
        // while the activity is still attached.
        LocalBroadcastManager.getInstance(activity as GameActivity).unregisterReceiver(
            mMessageReceiver
        )
        super.onDestroyView()

    }
}
