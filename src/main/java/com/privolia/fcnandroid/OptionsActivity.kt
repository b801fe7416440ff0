/*
 * Lets the user erase the saved username and password after confirming in a dialog, and turns the
 * back action into starting MainActivity. MainActivity reads the same preference keys, so after
 * clearing it finds the fields empty, and its activityShown flag keeps it from logging in on its
 * own.
 */
package com.privolia.fcnandroid

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class OptionsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.title_options_menu)
        setContentView(R.layout.activity_options)

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setIcon(R.mipmap.ic_launcher)

        // Go back to Main Menu
        this.onBackPressedDispatcher.addCallback(this) {
            val intent = Intent(this@OptionsActivity, MainActivity::class.java)
            startActivity(intent)
        }
    }

    fun onClearCredentialsPressed(view: View) {
        AlertDialog.Builder(this).setTitle("Delete Saved Username and Password?")
            .setMessage("This will delete the username and password you have saved. Are you sure?")
            .setNegativeButton(
                android.R.string.cancel
            ) { dialog: DialogInterface, which: Int -> dialog.cancel() }
            .setPositiveButton(android.R.string.yes) { dialog: DialogInterface, which: Int ->
                dialog.dismiss()
                clearCredentials()
            }.create().show()
    }

    /**
     * Removes only the saved username and password keys; the last verified username stays, and
     * apply writes the change asynchronously.
     */
    private fun clearCredentials() {
        val sharedPref = getSharedPreferences(
            getString(R.string.default_preference_file_key), Context.MODE_PRIVATE
        )
        val editor = sharedPref.edit()
        editor.remove(getString(R.string.preferences_saved_username_key))
        editor.remove(getString(R.string.preferences_saved_password_key))
        editor.apply()

        Toast.makeText(this, "Credentials cleared!", Toast.LENGTH_LONG).show()
    }
}
