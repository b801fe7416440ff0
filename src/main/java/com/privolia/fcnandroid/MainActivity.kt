/*
 * Serves as the main menu: the user logs in with a username and password, or opens guest login,
 * account creation or options, and on success is sent to RoomSelectActivity with a UserChatLogin
 * in the LOGIN_INFO extra. onCreate fills the form from shared preferences and, when a password is
 * saved and its username matches the last one the server verified, starts RoomSelectActivity
 * straight away. onLogin posts the credentials through a Volley queue kept in requestQueue and
 * branches on the reply's result code in the listener.
 */
package com.privolia.fcnandroid

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.privolia.fcnandroid.common.CredentialManager
import com.privolia.fcnandroid.data.model.chat_login.UserChatLogin
import com.privolia.fcnandroid.gui.AlertDialogHelper
import com.privolia.fcnandroid.http.request.model.LoginCheckRequest
import com.privolia.fcnandroid.http.response.model.LoginCheckResponse
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import org.json.JSONObject

/**
 * Intent extra key under which the UserChatLogin is handed to RoomSelectActivity.
 */
const val LOGIN_INFO = "com.privolia.fcnandroid.LOGIN_INFO"
/**
 * Intent extra key; only a Boolean true under it makes onCreate show the account-created dialog.
 */
const val BACK_FROM_CREATING_ACCOUNT = "com.privolia.fcnandroid.BACK_FROM_CREATING_ACCOUNT"
/**
 * Guest logins are refused once the stored count reaches this value, so counts 0 through 4 still
 * pass and 5 or more are blocked.
 */
const val GUEST_LOGIN_LIMIT = 5

class MainActivity : AppCompatActivity() {
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    // Made on the first login attempt, reused by later ones and stopped in onDestroy.
    private var requestQueue: RequestQueue? = null

    companion object {
        /**
         * Kept in the companion, so it outlives any single MainActivity and stays set for the life
         * of the process; after the automatic login has fired once, later instances, such as the
         * one OptionsActivity starts on back, show the form instead of jumping ahead again.
         */
        var activityShown = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("LIFECYCLE", "Creating ${javaClass}")

        // Initialize Firebase Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        setTitle(R.string.title_main_menu)
        setContentView(R.layout.activity_main)

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setIcon(R.mipmap.ic_launcher)

        // Disable going back to the title screen
        this.onBackPressedDispatcher.addCallback(this) {
            // Consume the back press
        }

        // Load saved username and password
        val sharedPref = getSharedPreferences(getString(R.string.default_preference_file_key), Context.MODE_PRIVATE)
        val savedUsername =
            sharedPref.getString(getString(R.string.preferences_saved_username_key), "")
        val savedPassword =
            sharedPref.getString(getString(R.string.preferences_saved_password_key), "")

        // Fill in login fields with saved credentials
        val usernameInput = findViewById<EditText>(R.id.userLoginUsername)
        val passwordInput = findViewById<EditText>(R.id.userLoginPassword)
        usernameInput.setText(savedUsername.toString())
        passwordInput.setText(savedPassword.toString())
        // A non-empty saved password is what marks the credentials as stored: the checkbox is
        // ticked and the fields are locked, which also stops onLogin from saving them again.
        if (!savedPassword.isNullOrEmpty()) {
            val savePasswordCheckbox = findViewById<CheckBox>(R.id.savePasswordCheckbox)
            savePasswordCheckbox.isChecked = true
            disableFieldsOnSavedCredentials()

            // If credentials were saved and the username was previously verified, log in right away
            val lastVerifiedUsername =
                sharedPref.getString(getString(R.string.preferences_last_verified_username), "")
            // Both must hold: the flag is still false, and the saved username equals the last
            // verified one. For example, saved "ann" with last verified "ann" goes straight on,
            // while last verified "bob" leaves the form up. The flag is set before starting so a
            // recreated instance won't repeat this.
            if (!activityShown && savedUsername == lastVerifiedUsername) {
                activityShown = true
                val currentLoginInfo = UserChatLogin(savedUsername.toString(), savedPassword.toString())
                // Switch to Room Select Activity
                val intent = Intent(this, RoomSelectActivity::class.java)
                intent.putExtra(LOGIN_INFO, currentLoginInfo)
                startActivity(intent)
            }
        }

        // getSerializableExtra gives null when the extra is absent, and comparing with true is
        // false for null or any non-Boolean, so the dialog appears only when the intent carries
        // Boolean true.
        val returnFromCreateAccountActivity: Any? =
            intent.getSerializableExtra(BACK_FROM_CREATING_ACCOUNT)
        if (returnFromCreateAccountActivity == true) {
            AlertDialogHelper.showSimpleDialog(this,
                "Your Account Has Been Created! One More Step:",
                "Please check your E-mail inbox for a link to verify your E-mail address."
            )
        }
    }

    /**
     * Either blocks with a logged event and a dialog or opens GuestLoginActivity; this method only
     * reads the count and never changes it.
     */
    fun openGuestLogin(view: View) {
        val sharedPreferences = getSharedPreferences(getString(R.string.default_preference_file_key), Context.MODE_PRIVATE)
        val guestLoginCount = sharedPreferences.getInt("GUEST_LOGIN_COUNT", 0)
        // Disable guest login if the user has used it too many times
        if (guestLoginCount >= GUEST_LOGIN_LIMIT) {
            // Log that the user got locked out of guest login
            firebaseAnalytics.logEvent("guest_login_limit_reached", null)
            // Show an alert dialog explaining why they can't log in
            AlertDialogHelper.showSimpleDialog(
                this,
                "Guest Login Limit Reached",
                "You've reached the maximum number of guest logins allowed. Please login or create an account to continue chatting."
            )
            return
        }
        val switchActivityIntent = Intent(this, GuestLoginActivity::class.java)
        startActivity(switchActivityIntent)
    }

    fun openCreateAccount(view: View) {
        val switchActivityIntent = Intent(this, CreateAccountActivity::class.java)
        startActivity(switchActivityIntent)
    }

    fun openOptions(view: View) {
        val switchActivityIntent = Intent(this, OptionsActivity::class.java)
        startActivity(switchActivityIntent)
    }

    /**
     * Validates the form, then sends the login check asynchronously; the button is disabled and
     * relabelled while the request is pending, and each path of both listeners restores it.
     */
    fun onLogin(view: View) {
        // The username is trimmed, the password is taken as entered
        val userName = findViewById<EditText>(R.id.userLoginUsername).text.toString().trim()
        val password = findViewById<EditText>(R.id.userLoginPassword).text.toString()

        // The username is checked after trimming, so "   " counts as missing; the password is not
        // trimmed, so " x " is sent with its spaces while an all-space password is still rejected.
        if (userName.isBlank()) {
            AlertDialogHelper.showSimpleDialog(this, "Username Missing", "Please enter a username.")
            return
        }

        if (password.isBlank()) {
            AlertDialogHelper.showSimpleDialog(this, "Password Missing", "Please enter a password.")
            return
        }

        val savePasswordCheckbox = findViewById<CheckBox>(R.id.savePasswordCheckbox)

        val url = "https://www.app-host.example/mobile_app/pub/api/v1/login"

        // Creates the queue only on the first call and stores it in the field, so repeated taps
        // share one queue that onDestroy can stop.
        val requestQueue: RequestQueue = this.requestQueue ?: Volley.newRequestQueue(this).also { this.requestQueue = it }
        val request = LoginCheckRequest(userName, password)
        val loginButton = findViewById<Button>(R.id.userLoginButton)
        loginButton.text = getString(R.string.user_login_button_pending)
        loginButton.isEnabled = false
        // The body is the LoginCheckRequest serialized by Gson and reparsed into a JSONObject, so
        // its field names decide the JSON keys the server receives.
        val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, url, JSONObject(Gson().toJson(request)),
            Response.Listener { response ->
                resetLoginButton(loginButton)
                // Malformed JSON ends the callback with a dialog instead of throwing.
                val responseObject: LoginCheckResponse = try {
                    Gson().fromJson(response.toString(), LoginCheckResponse::class.java)
                } catch (exception: JsonSyntaxException) {
                    resetLoginButton(loginButton)
                    AlertDialogHelper.showSimpleDialog(
                        this,
                        "Invalid Response From Server",
                        "The server returned an invalid response. Try again later."
                    )
                    return@Listener
                }
                // Code 0 is the only branch that moves on; codes 1, 2 and 3 show the server's
                // message with a fixed text, and any other code is treated as an invalid reply.
                when (responseObject.result.code) {
                    0 -> {
                        // Save the last verified User Name
                        val sharedPref = getSharedPreferences(getString(R.string.default_preference_file_key), Context.MODE_PRIVATE)
                        // Recording the verified username, together with a saved password, is what
                        // lets a later onCreate log in on its own.
                        val editor = sharedPref.edit()
                        editor.putString(getString(R.string.preferences_last_verified_username), userName)
                        editor.apply()

                        // The isEnabled check skips saving when the checkbox is already locked by
                        // stored credentials, so only a fresh tick on an unlocked form stores them
                        // and then locks it.
                        if (savePasswordCheckbox.isChecked && savePasswordCheckbox.isEnabled) {
                            CredentialManager.savePassword(
                                this@MainActivity,
                                sharedPref,
                                userName,
                                password
                            )
                            disableFieldsOnSavedCredentials()
                        }
                        // Continue to Room Select
                        val currentLoginInfo = UserChatLogin(userName, password)
                        // Switch to Room Select Activity
                        val intent = Intent(this, RoomSelectActivity::class.java)
                        intent.putExtra(LOGIN_INFO, currentLoginInfo)

                        val eventParams = ParametersBuilder().apply {
                            param("method", "user")
                        }
                        firebaseAnalytics.logEvent("login", eventParams.bundle)

                        startActivity(intent)
                    }

                    1 -> {
                        AlertDialogHelper.showSimpleDialog(
                            this,
                            responseObject.result.message,
                            "Please check your username and password."
                        )
                    }

                    2 -> {
                        AlertDialogHelper.showSimpleDialog(
                            this,
                            responseObject.result.message,
                            "Check your Email for a message containing a verification link."
                        )
                    }

                    3 -> {
                        AlertDialogHelper.showSimpleDialog(
                            this,
                            "Server Rate Limit Reached",
                            responseObject.result.message
                        )
                    }

                    else -> {
                        AlertDialogHelper.showSimpleDialog(
                            this,
                            "Invalid Response From Server",
                            responseObject.result.message
                        )
                    }
                }
            },
            Response.ErrorListener {
                // Log to firebase
                val errorParams = ParametersBuilder().apply {
                    // A null error message is logged as an empty string, since the parameter takes
                    // a non-null value.
                    param("message", it.message ?: "")
                }
                firebaseAnalytics.logEvent("user_login_error", errorParams.bundle)

                loginButton.text = getString(R.string.user_login_button)
                AlertDialogHelper.showSimpleDialog(
                    this,
                    getString(R.string.user_login_check_error_title),
                    getString(R.string.user_login_check_error_message)
                )
                resetLoginButton(loginButton)
            })
        // Adding to the queue starts the request; onLogin returns at once and the outcome is
        // handled only in the listeners above.
        requestQueue.add(jsonObjectRequest)
    }

    /// Resets the login button to its default state. Used after the login process began and a response was received
    private fun resetLoginButton(loginButton: Button) {
        loginButton.text = getString(R.string.user_login_button)
        loginButton.isEnabled = true
    }

    /// Gray-out the username and password fields once the credentials are stored
    private fun disableFieldsOnSavedCredentials() {
        val usernameInput = findViewById<EditText>(R.id.userLoginUsername)
        val passwordInput = findViewById<EditText>(R.id.userLoginPassword)
        usernameInput.isEnabled = false
        passwordInput.isEnabled = false
        val passwordCheckbox = findViewById<CheckBox>(R.id.savePasswordCheckbox)
        // Disabling the checkbox is the state onLogin checks to avoid saving the credentials
        // again.
        passwordCheckbox.isEnabled = false
        passwordCheckbox.text = getString(R.string.username_and_password_stored)
    }

    override fun onPause() {
        super.onPause()
        Log.d("LIFECYCLE", "Pausing ${javaClass}")
    }

    override fun onStart() {
        super.onStart()
        Log.d("LIFECYCLE", "Starting ${javaClass}")
    }

    override fun onStop() {
        super.onStop()
        Log.d("LIFECYCLE", "Stopping ${javaClass}")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the queue made by onLogin, if any; when no login was attempted there is nothing to
        // stop.
        requestQueue?.stop()
        Log.d("LIFECYCLE", "Destroying ${javaClass}")
    }
}
