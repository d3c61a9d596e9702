package com.mivania.ludokotlin.utils.carouselLib

import android.content.Context
import android.util.AttributeSet
import android.widget.BaseAdapter
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

/**
 * A scrolling row of the adapter's views, each a square as high as this view; `spacing` is the gap
 * between them as a fraction of that size. Tapping a view selects it; the selected one is shown
 * opaque and centred, the others faded.
 */
class CarouselCoverflow @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    HorizontalScrollView(context, attrs) {

    private val row = LinearLayout(context)

    init {
        addView(row)
    }

    var adapter: BaseAdapter? = null
        set(value) {
            field = value
            row.removeAllViews()
            for (i in 0 until (value?.count ?: 0)) {
                val item = value!!.getView(i, null, row)
                item.setOnClickListener { selection = i }
                row.addView(item, LinearLayout.LayoutParams(0, 0))
            }
            showSelection()
        }

    var selection = 0
        set(value) {
            field = value
            showSelection()
        }

    // Callers use both `spacing = x` and `setSpacing(x)`: the setter gets another JVM name so the two don't clash.
    @set:JvmName("assignSpacing")
    var spacing = 0f
        set(value) {
            field = value
            requestLayout()
        }

    fun setSpacing(spacing: Float) {
        this.spacing = spacing
    }

    private fun showSelection() {
        for (i in 0 until row.childCount) {
            row.getChildAt(i).alpha = if (i == selection) 1f else 0.4f
        }
        centerSelection()
    }

    private fun centerSelection() {
        val item = row.getChildAt(selection) ?: return
        scrollTo(item.left + item.width / 2 - width / 2, 0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom
        for (i in 0 until row.childCount) {
            val params = row.getChildAt(i).layoutParams as LinearLayout.LayoutParams
            params.width = size
            params.height = size
            params.leftMargin = (size * spacing / 2).toInt()
            params.rightMargin = params.leftMargin
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        centerSelection()
    }
}
