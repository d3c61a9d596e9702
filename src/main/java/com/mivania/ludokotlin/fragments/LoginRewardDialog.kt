/*
 * Shows a full-screen, frameless dialog with the daily login reward amount from
 * UserUtils.GetDailyRewardAmount(). Both buttons only dismiss it through claimAndClose. onDismiss
 * then calls HAActivityTracker's sendDailyReward and clears the shared isShowingRewardDialog flag.
 * Because onDismiss runs for every way of dismissing, a tap outside or the back key does the same
 * work as a button.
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

class LoginRewardDialog : DialogFragment() {


    /*  ---------- LifeCycle Methods Override ----------  */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            DialogFragment.STYLE_NO_FRAME,
            android.R.style.Theme_Dialog
        )    //This removes the background of dialog
    }

    override fun onStart() {
        super.onStart()
        dialog?.also {
            it.window!!.setGravity(Gravity.CENTER)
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

        val view: View = inflater.inflate(R.layout.dialog_login_reward, container, false)

        initViews(view)

        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        HAActivityTracker.getSharedInstance().sendDailyReward()
        // Reset here so that, once any dismissal completes, the flag no longer reports a reward
        // dialog as showing.
        isShowingRewardDialog = false
    }

    /*  ---------- Views Initialization Override ----------  */
    fun claimAndClose() {
        dialog!!.dismiss()
    }

    private fun initViews(view: View) {

        val reward_number: TextView = view.findViewById(R.id.reward_number)
        // With a daily amount of 100 the label reads "+100".
        reward_number.setText("+" + UserUtils.GetDailyRewardAmount())

        val close_button: Button = view.findViewById(R.id.close_button)
        close_button.setOnClickListener(View.OnClickListener { claimAndClose() })

        // The button is looked up by the id watch_button, but here it claims and closes exactly as
        // close_button does.
        val watch_button: Button = view.findViewById(R.id.watch_button)
        watch_button.setOnClickListener(View.OnClickListener { claimAndClose() })
    }

    companion object {
        /**
         * Kept in the companion so one value is shared by every instance and can be read without
         * one; this class only ever writes false to it.
         */
        var isShowingRewardDialog = false
    }
}
