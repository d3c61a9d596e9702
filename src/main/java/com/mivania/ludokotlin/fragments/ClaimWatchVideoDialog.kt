/*
 * Shows a full-screen, frameless dialog with the video reward amount, read from
 * UserUtils.GetVideoRewardAmount() and prefixed with a plus sign. Both buttons go through
 * claimAndClose, which only dismisses the dialog. The call to HAActivityTracker sits in onDismiss,
 * so it runs once per dismissal, whether that came from a button, a tap outside or the back key.
 */
package com.mivania.ludokotlin.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.UserUtils

class ClaimWatchVideoDialog : DialogFragment() {


    /*  ---------- LifeCycle Methods Override ----------  */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect before the dialog is created, so it belongs in onCreate
        // rather than in a later callback.
        setStyle(
            DialogFragment.STYLE_NO_FRAME,
            android.R.style.Theme_Dialog
        )    //This removes the background of dialog
    }

    override fun onStart() {
        super.onStart()
        dialog?.also {
            it.window!!.setGravity(Gravity.CENTER)
            // Sizing is done in onStart because the window exists by then, and an explicit
            // setLayout replaces the size the theme would give it.
            it.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ) //this makes dialog full screen

            it.setCanceledOnTouchOutside(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        /*  Remove following line if your custom dialog will contain action bar */dialog!!.window!!.requestFeature(
            Window.FEATURE_NO_TITLE
        )

        val view: View = inflater.inflate(R.layout.dialog_claim_watch_video, container, false)

        initViews(view)

        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        HAActivityTracker.getSharedInstance().sendRewardVideo()
    }

    /*  ---------- Views Initialization Override ----------  */
    fun claimAndClose() {
        dialog!!.dismiss()
    }

    private fun initViews(view: View) {

        val reward_number: TextView = view.findViewById(R.id.reward_number)
        // For an amount of 50 the label reads "+50"; the value is fetched again each time the view
        // is built.
        reward_number.setText("+" + UserUtils.GetVideoRewardAmount())

        val close_button: Button = view.findViewById(R.id.close_button)
        close_button.setOnClickListener(View.OnClickListener { claimAndClose() })

        val watch_button: Button = view.findViewById(R.id.watch_button)
        watch_button.setOnClickListener(View.OnClickListener { claimAndClose() })
    }
}
