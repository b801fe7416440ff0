/*
 * Shows a one-button alert with a title and message, where the neutral OK button cancels the
 * dialog.
 */
package com.privolia.fcnandroid.gui

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

class AlertDialogHelper {
    companion object {
        /**
         * Builds and shows in one call and returns nothing, so callers cannot dismiss the dialog
         * themselves.
         */
        fun showSimpleDialog(context: Context, title: String, message: String) {
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok) { dialog: DialogInterface, _: Int ->
                    dialog.cancel()
                }
                .create()
                .show()
        }
    }
}
