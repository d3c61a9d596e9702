/*
 * Shows a full-screen, frameless prompt that either closes or asks for a reward video. The close
 * button and taps outside only dismiss it. The watch button dismisses it and then sends a local
 * broadcast whose action is NotifNames.ShowRewardVideo. Showing the video is left to whichever
 * receiver is registered for that action. The dialog keeps no state between these steps.
 */
package com.mivania.ludokotlin.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.MyUtils.MyApplication
import com.mivania.ludokotlin.model.MyUtils.NotifNames

class WatchVideoFragment : DialogFragment() {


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

        val view: View = inflater.inflate(R.layout.dialog_watch_video, container, false)

        initViews(view)

        return view
    }

    /*  ---------- Views Initialization Override ----------  */
    private fun initViews(view: View) {
        val close_button: Button = view.findViewById(R.id.close_button)
        // Plain dismissal: unlike the watch button, it broadcasts nothing.
        close_button.setOnClickListener(View.OnClickListener { dialog!!.dismiss() })
        val watch_button: Button = view.findViewById(R.id.watch_button)
        watch_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.i("WatchVideoFragment", "loading video");
                // Dismissed first, so the prompt is already closing when the request for the video
                // goes out.
                getDialog()!!.dismiss()
                val callbackIntent: Intent = Intent(
                    NotifNames.ShowRewardVideo.rawValue
                )
                // ask for the reward video to be shown
                LocalBroadcastManager.getInstance(MyApplication.getAppContext())
                    .sendBroadcast(callbackIntent)
            }
        })
    }
}
