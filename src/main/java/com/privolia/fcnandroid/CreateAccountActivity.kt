/*
 * Turns the account form into a registration in three chained steps. onCreateAccount checks the
 * fields, SafetyNet returns a reCAPTCHA token, and register posts the data and reads the server's
 * verdict. Each step starts from an asynchronous listener, so onCreateAccount returns before
 * anything is sent. The create button is passed down the chain: it goes off before the reCAPTCHA
 * call, and the reCAPTCHA failure, server reply and network error handlers each turn it back on.
 * The Volley queue is the only state kept between attempts.
 */
package com.privolia.fcnandroid

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Spinner
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.privolia.fcnandroid.data.model.chat_login.Gender
import com.privolia.fcnandroid.data.model.registration.UserRegistration
import com.privolia.fcnandroid.gui.AlertDialogHelper
import com.privolia.fcnandroid.http.response.model.LoginCheckResponse
import com.google.android.gms.safetynet.SafetyNet
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import org.joda.time.LocalDate
import org.json.JSONObject

/**
 * Account form. It gets a reCAPTCHA token, sends a UserRegistration to the account API and, once
 * the server accepts it, returns to MainActivity with BACK_FROM_CREATING_ACCOUNT set.
 */
class CreateAccountActivity : AppCompatActivity() {
    /**
     * The key handed to verifyWithRecaptcha on every submit.
     */
    companion object {
        const val RECAPTCHA_SITE_KEY = "fcn-android-recaptcha-site-key"
    }

    // Made on the first attempt, reused by later ones and stopped in onDestroy.
    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("LIFECYCLE", "Creating $javaClass")

        setTitle(R.string.title_create_account)
        setContentView(R.layout.activity_create_account)

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setIcon(R.mipmap.ic_launcher)

        // Go back to Main Menu
        onBackPressedDispatcher.addCallback(this) {
            // An enabled callback replaces Back's default, so the form is not finished here;
            // MainActivity is started on top of it instead.
            startActivity(Intent(this@CreateAccountActivity, MainActivity::class.java))
        }

        // The items are the Gender constants themselves, so selectedItem.toString() later yields a
        // constant name such as FEMALE.
        findViewById<Spinner>(R.id.createAccountGender).adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, Gender.values())
    }

    /**
     * The tapped view is unused. Username and e-mail are trimmed before their blank checks and the
     * password is not, though a password of spaces still fails isBlank. The first failing check
     * shows its dialog and ends the attempt, so an e-mail of " " gives "E-mail Missing" only if
     * the username passed.
     */
    fun onCreateAccount(view: View) {
        val username = findViewById<EditText>(R.id.createAccountUsername).text.toString().trim()
        val emailAddress = findViewById<EditText>(R.id.createAccountEmail).text.toString().trim()
        val password = findViewById<EditText>(R.id.createAccountPassword).text.toString()

        if (username.isBlank()) {
            AlertDialogHelper.showSimpleDialog(this, "Username Missing", "Please enter a username.")
            return
        }

        if (emailAddress.isBlank()) {
            AlertDialogHelper.showSimpleDialog(this, "E-mail Missing", "Please enter an E-mail address.")
            return
        }

        if (password.isBlank()) {
            AlertDialogHelper.showSimpleDialog(this, "Password Missing", "Please enter a password.")
            return
        }

        val gender = findViewById<Spinner>(R.id.createAccountGender).selectedItem.toString()
        val birthdatePicker = findViewById<DatePicker>(R.id.createAccountBirthdate)
        // DatePicker months run 0 to 11, Joda months 1 to 12.
        val birthdate = LocalDate(birthdatePicker.year, birthdatePicker.month + 1, birthdatePicker.dayOfMonth)

        val createButton = findViewById<Button>(R.id.createAccountButton)
        // Off before the asynchronous reCAPTCHA call, so a second tap cannot start another
        // verification and registration meanwhile.
        createButton.isEnabled = false
        SafetyNet.getClient(this).verifyWithRecaptcha(RECAPTCHA_SITE_KEY)
            .addOnSuccessListener { response ->
                register(UserRegistration(username, emailAddress, password, gender, birthdate, response.tokenResult), createButton)
            }
            .addOnFailureListener {
                createButton.isEnabled = true
                AlertDialogHelper.showSimpleDialog(this, "reCAPTCHA Failed", "Please try again.")
            }
    }

    private fun register(registration: UserRegistration, createButton: Button) {
        val url = "https://www.app-host.example/mobile_app/pub/api/v1/register"
        // Gson writes the registration as a JSON string and JSONObject parses it back, because
        // JsonObjectRequest takes its body as a JSONObject.
        val request = JsonObjectRequest(Request.Method.POST, url, JSONObject(Gson().toJson(registration)),
            Response.Listener { response ->
                createButton.isEnabled = true
                // A JsonSyntaxException shows the invalid-response dialog, and return@Listener
                // leaves only this lambda.
                val responseObject: LoginCheckResponse = try {
                    Gson().fromJson(response.toString(), LoginCheckResponse::class.java)
                } catch (exception: JsonSyntaxException) {
                    AlertDialogHelper.showSimpleDialog(
                        this,
                        "Invalid Response From Server",
                        "The server returned an invalid response. Try again later."
                    )
                    return@Listener
                }
                // Code 0 means accepted; any other code shows the server's own message, for
                // example that a username is already taken.
                if (responseObject.result.code == 0) {
                    val intent = Intent(this, MainActivity::class.java)
                    intent.putExtra(BACK_FROM_CREATING_ACCOUNT, true)
                    startActivity(intent)
                } else {
                    AlertDialogHelper.showSimpleDialog(this, "Account Not Created", responseObject.result.message)
                }
            },
            Response.ErrorListener {
                // Volley sends failed connections, timeouts and non-success statuses here; the
                // dialog reuses the login check's error strings.
                createButton.isEnabled = true
                AlertDialogHelper.showSimpleDialog(
                    this,
                    getString(R.string.user_login_check_error_title),
                    getString(R.string.user_login_check_error_message)
                )
            })
        (requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }).add(request)
    }

    /**
     * requestQueue is still null if no attempt reached register.
     */
    override fun onDestroy() {
        super.onDestroy()
        requestQueue?.stop()
    }
}
