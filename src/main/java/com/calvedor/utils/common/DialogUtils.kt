/*
 * Shows a blocking, indeterminate progress dialog that swaps in a custom layout on a transparent
 * window, and returns it so the caller can dismiss it.
 */
package com.calvedor.utils.common

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import com.mivania.ludokotlin.R

class DialogUtils {

    fun showProgressDialog(context: Context): ProgressDialog {
        val dialog = ProgressDialog(context)
        dialog.show()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The layout is set after show(), because the dialog's own creation step during show()
        // installs its default content, which would replace a layout set earlier.
        dialog.setContentView(R.layout.progress_dialog)
        dialog.isIndeterminate = true
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

}
