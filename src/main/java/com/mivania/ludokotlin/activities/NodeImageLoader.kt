/*
 * Callback that puts a received bitmap into the wrapped ImageView and ignores a null bitmap.
 */
package com.mivania.ludokotlin.activities

import android.graphics.Bitmap
import android.widget.ImageView

internal class NodeImageLoader
(private val imageNode: ImageView) : (Bitmap?) -> Unit
{
    override fun invoke(bitmap: Bitmap?) {
        if (bitmap != null)
            imageNode.setImageBitmap(bitmap)
    }
}
