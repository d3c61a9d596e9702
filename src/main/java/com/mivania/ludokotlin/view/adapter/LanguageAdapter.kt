/*
 * Lists languages with a check mark on each selected one, and makes a tapped row the only
 * selection. Selection lives in each Language's isSelected flag inside the caller's list, so the
 * caller can read the choice from that same list after taps.
 */
package com.mivania.ludokotlin.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.Language

class LanguageAdapter(val languages: ArrayList<Language>, val context: Context) : RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.language_rowitem, parent, false))
    }

    override fun getItemCount(): Int {
        return languages.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tv_lang.text = languages[position].languageName
        if (languages[position].isSelected) {
            holder.iv_lang.visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so rows without a check mark reserve no space for it.
            holder.iv_lang.visibility = View.GONE
        }
        holder.rl_lang.setOnClickListener {
            // only the tapped language stays selected
            for (i in 0..languages.size-1){
                languages[i].isSelected = i == position
            }
            notifyDataSetChanged()
        }

    }

    /**
     * The three row views are looked up once per holder, and later binds reuse them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tv_lang: TextView
        val rl_lang: RelativeLayout
        var iv_lang: ImageView

        init {
            tv_lang = view.findViewById(R.id.tv_lang)
            rl_lang = view.findViewById(R.id.rl_lang)
            iv_lang = view.findViewById(R.id.iv_lang)
        }
    }
}
