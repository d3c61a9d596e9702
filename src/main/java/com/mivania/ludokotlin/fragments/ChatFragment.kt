package com.mivania.ludokotlin.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.activities.GameActivity
import com.mivania.ludokotlin.model.ChatMessage
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.utils.SoftKeyboard
import com.mivania.ludokotlin.view.adapter.ChatAdapter

/**
 * Lets the code use getContext()!! and similar calls without lint asking for requireContext().
 */
@SuppressLint("UseRequireInsteadOfGet")
class ChatFragment : DialogFragment() {

    /**
     * Members
     */
    lateinit var layoutManager: LinearLayoutManager
    lateinit var chatAdapter: ChatAdapter
    lateinit var im: InputMethodManager

    /** Detect the keyboard event and acting on it */
    lateinit var softKeyboard: SoftKeyboard

    /**
     * lifecycle methods
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set in onCreate because it is applied when the dialog is built, which
        // happens after this.
        setStyle(
            DialogFragment.STYLE_NO_FRAME,
            android.R.style.Theme_Dialog
        )    //This removes the background of dialog
    }
    /*  ---------- LifeCycle Methods Override ----------  */
    override fun onStart() {
        super.onStart()
        dialog?.also {
            // onStart runs after the dialog exists, so its window is present here. The dialog is
            // pinned to the top and stretched to fill the screen.
            it.window!!.setGravity(Gravity.TOP)
            it.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ) //this makes dialog full screen

            it.setCanceledOnTouchOutside(true)
        }
    }

    /**
     * requestFeature only works before the dialog's content is set, and DialogFragment sets it
     * after onCreateView returns.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        /*  Remove following line if your custom dialog will contain action bar */dialog!!.window!!.requestFeature(
            Window.FEATURE_NO_TITLE
        )

        val view: View = inflater.inflate(R.layout.fragment_chat2, container, false)

        initViews(view)

        return view
    }

    /** ---------- Views Initialization Override ---------- */
    @SuppressLint("ClickableViewAccessibility")
    private fun initViews(view: View) {

        /** Initialize Views and related work  */

        // set listener to send button
        val buttonSend: ImageView = view.findViewById(R.id.button_chatbox_send)
        buttonSend.setOnClickListener(View.OnClickListener {


            // get msg from editText
            val editText: EditText = view.findViewById(R.id.edittext_chatbox)
            val msg: String = editText.text.toString()

            // if nothing, don't send
            if (msg.isBlank()) {
                // Empty or whitespace-only input is dropped. Other text is kept exactly as typed,
                // without trimming.
                return@OnClickListener
            }

            //add new msg to list
            val activity = activity as GameActivity
            val game = activity.initialGame
            // The message goes into the local list before any network send, so it shows up in
            // offline games too.
            val newMsg = ChatMessage(UserUtils.session.user_id, msg)
            game.chats.add(newMsg)

            // process chat on the classes
            activity.handleChat(msg, game.myIndex)

            // on offline-mode, no need to send
            if (game.isOnline) {
                // Only online games send the text to the server.
                game.sendChatToServer(msg)
            }

            // clear text on editText
            val editText2: EditText = view.findViewById(R.id.edittext_chatbox)
            // Clearing after the send stops the same text from being sent twice.
            editText2.text.clear()
        })



        val imageView: ImageView = view.findViewById(R.id.iv_close)
        imageView.setOnClickListener(View.OnClickListener {
            dialog!!.dismiss()
        })

        // make chat list recyclerview
        layoutManager = LinearLayoutManager(activity)
        val recyclerView: RecyclerView = view.findViewById(R.id.rv_chat_list)
        recyclerView.layoutManager = layoutManager


        // add adapter to rv_chat_list
        val gameActivity = activity as GameActivity
        // The adapter reads from the same game object that the send button adds to.
        chatAdapter = ChatAdapter(gameActivity.initialGame, getContext()!!)
        val rv_chat_list: RecyclerView = view.findViewById(R.id.rv_chat_list)
        rv_chat_list.adapter = chatAdapter
        // Stacking from the end keeps the newest messages, at the end of the list, in view at the
        // bottom.
        layoutManager.setStackFromEnd(true)
    }

    override fun onDestroy() {
        super.onDestroy()

        val activity = activity as GameActivity
        // Clears the activity's reference so it does not keep a destroyed fragment. The cast
        // throws if the host is not a GameActivity.
        activity.chatFragment = null
    }

    /*  ---------- Helping Methods ----------  */
    /**
     * A method to convert dp units to equivalent pixels, depending on device density.
     *
     * @param context Context to get resources and device specific display metrics
     *
     * @param dp A value in dp (density independent pixels) unit the converted to pixel.
     *
     * @return px equivalent to dp depending on device density
     */
    fun dpToPx(fragment: ChatFragment, dp: Float): Float {
        // applyDimension multiplies dp by the screen density, e.g. 16dp at density 2.0 gives 32px.
        val displayMetrics = fragment.resources.displayMetrics
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            displayMetrics
        )
    }
}
