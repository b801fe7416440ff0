/*
 * Collects a username and password, can check and store them through CredentialManager, and then
 * starts RoomSelectActivity with a UserChatLogin in the LOGIN_INFO extra. onCreate fills both
 * fields from shared preferences. When a non-empty password was stored, it also ticks the save box
 * and disables the fields. That disabled state is what later makes onLogin skip checking and
 * saving a second time. The back callback opens MainActivity instead of finishing this screen.
 */
package com.privolia.fcnandroid

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import com.privolia.fcnandroid.common.CredentialManager
import com.privolia.fcnandroid.data.model.chat_login.UserChatLogin
import com.privolia.fcnandroid.gui.AlertDialogHelper

@Deprecated("No longer used. Keep layout!")
class UserLoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("LIFECYCLE", "Creating $javaClass")

        setTitle(R.string.title_user_login)
        setContentView(R.layout.activity_user_login)

        // Registering this callback replaces the default back behaviour, so this activity is not
        // finished and each back press starts another MainActivity on top.
        onBackPressedDispatcher.addCallback(this) {
            // TODO: Don't create a new instance. Go back to var, if exists.
            val mainActivity = Intent(this@UserLoginActivity, MainActivity::class.java)
            startActivity(mainActivity)
        }

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setIcon(R.mipmap.ic_launcher)

        // Load saved credentials if they exist
        val sharedPref = getSharedPreferences(getString(R.string.default_preference_file_key), Context.MODE_PRIVATE)
        // Both values default to empty when nothing is saved, so on a first run the fields are
        // empty and the box stays unticked.
        val username = sharedPref.getString(getString(R.string.preferences_saved_username_key), "")
        val password = sharedPref.getString(getString(R.string.preferences_saved_password_key), "")
        val userBox = findViewById<EditText>(R.id.userLoginUsername)
        val passwBox = findViewById<EditText>(R.id.userLoginPassword)

        // Check the box and lock the fields if a password was saved
        if ((password != null) && (password.isNotEmpty())) {
            val saveBox = findViewById< CheckBox>(R.id.savePasswordCheckbox)
            saveBox.isChecked = true
            // TODO: On next load, uncheck this and re-enable password and username boxes
            disableFieldsOnSavedCredentials()
        }

        // Fill the fields with the saved credentials
        userBox.setText("$username")
        passwBox.setText("$password")
    }

    /**
     * Blank means empty or whitespace only, so input such as "  " is refused with a dialog before
     * any check or save.
     */
    fun onLogin(view: View) {
        // Retrieve object data
        val userBox = findViewById<EditText>(R.id.userLoginUsername)
        val username = userBox.text.toString()
        val passwBox = findViewById<EditText>(R.id.userLoginPassword)
        val password = passwBox.text.toString()

        // Handle blank boxes
        if (username.isBlank()) {
            AlertDialogHelper.showSimpleDialog(this, "Username Missing", "Please enter a username.")
            return
        }

        if (password.isBlank()) {
            AlertDialogHelper.showSimpleDialog(this, "Password Missing", "Please enter a password.")
            return
        }

        // Save Password if enabled
        val saveBox = findViewById<CheckBox>(R.id.savePasswordCheckbox)
        // This runs only when the box is ticked and not yet locked. After credentials are stored
        // the box is disabled, so later logins skip validation and saving and go straight to room
        // selection.
        if (saveBox.isChecked && saveBox.isEnabled) {
            // Check username/password
            if (!CredentialManager.credentialsValid(username, password)) {
                // With invalid credentials nothing is saved and the room screen is not opened.
                AlertDialogHelper.showSimpleDialog(this, "Invalid Username or Password", "Your username or password is incorrect.")
                return
            }

            // Preference file
            val sharedPref = getSharedPreferences(getString(R.string.default_preference_file_key), Context.MODE_PRIVATE)

            // Save username and password to file
            CredentialManager.savePassword(this, sharedPref, username, password)

            // Disable saving and the input boxes
            disableFieldsOnSavedCredentials()
        }

        // Handoff to next task
        val login = UserChatLogin(username, password)
        // This is reached with whatever was typed, whether or not it was saved, and the login
        // object carries the username and password to the next screen.
        val loadRoomSelectActivity = Intent(this, RoomSelectActivity::class.java).apply {
            putExtra(LOGIN_INFO, login)
        }
        startActivity(loadRoomSelectActivity)
    }

    override fun onPause() {
        super.onPause()
        Log.d("LIFECYCLE", "Pausing $javaClass")
    }

    override fun onStart() {
        super.onStart()
        Log.d("LIFECYCLE", "Starting $javaClass")
    }

    override fun onStop() {
        super.onStop()
        Log.d("LIFECYCLE", "Stopping $javaClass")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("LIFECYCLE", "Destroying $javaClass")
    }

    /**
     * Locks both fields and the checkbox and relabels the box, so onLogin's save branch cannot run
     * again on this screen.
     */
    private fun disableFieldsOnSavedCredentials() {
        val userBox = findViewById<EditText>(R.id.userLoginUsername)
        userBox.isEnabled = false
        val passBox = findViewById<EditText>(R.id.userLoginPassword)
        passBox.isEnabled = false
        val saveBox = findViewById<CheckBox>(R.id.savePasswordCheckbox)
        saveBox.isEnabled = false
        saveBox.text = getString(R.string.username_and_password_stored)
    }
}
