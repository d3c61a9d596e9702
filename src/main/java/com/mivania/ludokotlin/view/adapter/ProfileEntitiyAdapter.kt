/*
 * Feeds a list of image urls to an AdapterView using the convertView-and-tag holder pattern.
 * getView inflates profile_item only when no recycled view is passed in and stores a ViewHolder in
 * that view's tag. When a view is reused, it takes the holder back from the tag. Images load
 * through the shared HAActivityTracker, and the holder's url filters out callbacks that arrive
 * late. Each item is its url, and each id is its position.
 */
package com.mivania.ludokotlin.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.HAActivityTracker

class ProfileEntitiyAdapter(val urls: List<String>, val context: Context) : BaseAdapter() {
    override fun getView(position: Int, covertview: View?, parent: ViewGroup?): View? {
        var convertView = covertview
        val holder: ViewHolder
        if (convertView == null) {
            val layoutInflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = layoutInflater.inflate(R.layout.profile_item, null)
            //findViews
            holder = ViewHolder(convertView)
            convertView?.tag = holder
        } else {
            // This tag holds the ViewHolder that was attached when this view was first inflated.
            holder = convertView.tag as ViewHolder
        }
        val url = urls.get(position)
        // The holder's url is updated before loading, so any pending callback for the previous url
        // is ignored.
        holder.url = url
        HAActivityTracker.getSharedInstance()
            .getImage(url) { bitmap ->
                // Skip the bitmap if the holder was reused for another url meanwhile
                if (bitmap != null && url == holder.url) {
                    holder.imageView?.setImageBitmap(bitmap)
                }
            }
        return convertView
    }

    override fun getItem(position: Int): Any {
        return urls.get(position)
    }

    override fun getItemId(position: Int): Long {
        // Positions serve as ids, which are distinct within the list.
        return position.toLong()
    }

    override fun getCount(): Int {
        return urls.size
    }

    private class ViewHolder(view: View?) {
        var imageView: ImageView?
        var url: String? = null

        init {
            this.imageView = view?.findViewById<ImageView>(R.id.iv_profile) as ImageView
        }
    }
}
