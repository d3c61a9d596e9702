package com.mivania.ludokotlin.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.MyUtils.EventNames
import com.mivania.ludokotlin.model.ShopProducts
import com.mivania.ludokotlin.view.adapter.ShopAdapter

/**
 * Full-screen shop list that redraws itself when an UpdateOtherThings broadcast arrives.
 */
class ShopFragment : DialogFragment() {

    /*  ---------- Members ----------  */
    lateinit var shopAdapter: ShopAdapter
    lateinit var layoutManager: LinearLayoutManager
    /**
     * Created once per fragment instance, so the receiver registered in onCreateView is this same
     * object.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            messageReceived(context, intent)
        }
    }
    /**
     * Only read in initViews, so it must be set before the view is created to have any effect.
     */
    var scrollToGems: Boolean = false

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
            it.window!!.setGravity(Gravity.TOP)
            it.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ) //this makes dialog full screen

            it.setCanceledOnTouchOutside(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        /*  Remove following line if your custom dialog will contain action bar */dialog!!.window!!.requestFeature(
            Window.FEATURE_NO_TITLE
        )

        // [START] add dialog_fragment layout
        val view: View = inflater.inflate(R.layout.dialog_shop, container, false)
        // Must run before registering the receiver, so shopAdapter is set up before a broadcast
        // can call notifyDataSetChanged.
        initViews(view)
        // [END]

        // subscribe to update broadcast messages
        val names: Array<EventNames> = arrayOf<EventNames>(
            EventNames.UpdateOtherThings
        )

        // generic one
        val intentFilter = IntentFilter()

        // subscribe to each name
        for (name in names) {
            // The action string must match the one the sender uses, or the broadcast never
            // arrives.
            intentFilter.addAction(name.rawValue)
        }
        // register the subscription
        LocalBroadcastManager.getInstance(getContext()!!)
            .registerReceiver(mMessageReceiver, intentFilter)

        return view
    }

    /*  ---------- Views Initialization Override ----------  */
    private fun initViews(view: View) {
        /*  ---------- Initialize Views and related work ----------  */

        // set up the shop list
        layoutManager = LinearLayoutManager(activity)
        val rv_shop_layout: RecyclerView = view.findViewById(R.id.recyclerView)
        rv_shop_layout.setLayoutManager(layoutManager)
        shopAdapter = ShopAdapter(getContext()!!)
        val rv_chat_list: RecyclerView = view.findViewById(R.id.recyclerView)
        rv_chat_list.setAdapter(shopAdapter)

        val closeButton: Button = view.findViewById(R.id.close_button);

        closeButton.setOnClickListener(View.OnClickListener {
            dialog!!.dismiss()
        })

        if (scrollToGems) {
            // With 6 coin items this scrolls to position 7. An offset of 0 puts that row at the
            // top of the list.
            layoutManager.scrollToPositionWithOffset(ShopProducts.numCoinItems + 1, 0)
        }
    }

    /*  ---------- Global Methods Override ----------  */
    /**
     * Refreshes the shop list when an update broadcast arrives.
     * @param context not used
     * @param intent The intent sent from the application major parts
     */
    fun messageReceived(context: Context, intent: Intent) {
        // Any other action is ignored.
        if (intent.action == EventNames.UpdateOtherThings.rawValue) {
            shopAdapter.notifyDataSetChanged()
        }
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mMessageReceiver)
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // state is intentionally not saved
    }
}
