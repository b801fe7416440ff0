/*
 * Guest sign-in screen that collects a username, gender, birthdate and agreement to the terms,
 * then hands them to the chat flow. onCreate inflates the layout first, because every helper that
 * follows looks up its views with findViewById. onLogin checks the username, then the age, then
 * the agreement, and stops at the first failure with a dialog. On success it puts a GuestChatLogin
 * into the RoomSelectActivity intent, logs a guest login event and starts that activity.
 */
package com.privolia.fcnandroid

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import com.privolia.fcnandroid.data.model.chat_login.Gender
import com.privolia.fcnandroid.data.model.chat_login.GuestChatLogin
import com.privolia.fcnandroid.gui.AlertDialogHelper
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import java.util.Calendar
import org.joda.time.LocalDate
import org.joda.time.Period

class GuestLoginActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate, which runs before any button press can reach onLogin.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("LIFECYCLE", "Creating ${this.javaClass}")
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        setTitle(R.string.title_guest_login)
        setContentView(R.layout.activity_guest_login)
        // An enabled callback consumes the back press, so this activity is not finished;
        // MainActivity is started on top of it.
        this.onBackPressedDispatcher.addCallback(this) {
            startActivity(Intent(this@GuestLoginActivity, MainActivity::class.java))
        }
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setIcon(R.mipmap.ic_launcher)

        // The limit applies to the raw text. onLogin trims that text, so the stored name can be
        // shorter than what was typed.
        findViewById<EditText>(R.id.guestLoginUsername).filters = arrayOf(InputFilter.LengthFilter(25))

        setupLegalAgreementLabel()
        setGenderOptionsForSpinner()
        setDateConstraintsForBirthdate()
    }

    /**
     * Makes the two phrases inside the agreement string tappable, each opening its own document
     * screen.
     */
    private fun setupLegalAgreementLabel() {
        val agreementTextView = findViewById<TextView>(R.id.guestLoginAgreeToTermsText)

        val termsText = getText(R.string.guest_login_agree_to_terms)
        val termsSpan = SpannableString(termsText)

        val termsClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@GuestLoginActivity, TermsOfUseActivity::class.java)
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.BLUE
                ds.isUnderlineText = false
            }
        }

        val privacySpanClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@GuestLoginActivity, PrivacyPolicyActivity::class.java)
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.BLUE
                ds.isUnderlineText = false
            }
        }

        val termsSpanIndexStart = termsText.toString().lowercase().indexOf("terms of use".lowercase())
        val termsSpanIndexEnd = termsSpanIndexStart + "terms of use".length
        // EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at either edge.
        termsSpan.setSpan(
            termsClickableSpan,
            termsSpanIndexStart,
            termsSpanIndexEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val privacySpanIndexStart = termsText.toString().lowercase().indexOf("privacy policy".lowercase())
        val privacySpanIndexEnd = privacySpanIndexStart + "privacy policy".length
        termsSpan.setSpan(
            privacySpanClickableSpan,
            privacySpanIndexStart,
            privacySpanIndexEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        agreementTextView.text = termsSpan
        // Without LinkMovementMethod, taps on the TextView never reach the ClickableSpan handlers.
        agreementTextView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Takes a View, the form an XML onClick handler needs, and reads every field fresh from the
     * views on each press.
     */
    fun onLogin(view: View) {
        val usernameTextView = findViewById<EditText>(R.id.guestLoginUsername)
        val username = usernameTextView.text.trim().toString()

        val agreeToTermsCheckBox = findViewById<CheckBox>(R.id.guestLoginAgreeToTerms)
        val agreeToTerms = agreeToTermsCheckBox.isChecked

        val birthdatePicker = findViewById<DatePicker>(R.id.guestLoginBirthdate)

        val usernameValidationError = getUsernameValidationError(username)
        if (usernameValidationError != null) {
            AlertDialogHelper.showSimpleDialog(this, "Invalid Username", usernameValidationError)
            return
        }

        // Adds 1 to the picker's month because DatePicker months are 0-based and Joda months are
        // 1-based. Someone born exactly 18 years before today passes; one day later is rejected.
        val maxBirthdate = LocalDate().minus(Period.years(18))
        val enteredBirthdate = LocalDate(birthdatePicker.year, birthdatePicker.month + 1, birthdatePicker.dayOfMonth)
        if (enteredBirthdate > maxBirthdate) {
            AlertDialogHelper.showSimpleDialog(this, "Invalid Birthdate", "You must be at least 18 years old to chat.")
            return
        }

        if (!agreeToTerms) {
            AlertDialogHelper.showSimpleDialog(this, "Must Agree to Terms", "You must agree to the Terms of Use to continue.")
            return
        }

        val genderSelector = findViewById<Spinner>(R.id.guestLoginGender)
        // The spinner's items are Gender constants, so uppercasing their text turns it back into a
        // constant name for valueOf.
        val gender = Gender.valueOf(genderSelector.selectedItem.toString().uppercase())

        val countryCode = this.resources.configuration.locale.country

        val loginInfo = GuestChatLogin(username, gender, enteredBirthdate, countryCode)

        val intent = Intent(this, RoomSelectActivity::class.java)
        intent.putExtra(LOGIN_INFO, loginInfo)

        val loginAnalyticsPayload = ParametersBuilder().apply {
            param(FirebaseAnalytics.Param.METHOD, "guest")
        }
        // The event is logged before the next screen starts, so each login that passes validation
        // is counted.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, loginAnalyticsPayload.bundle)

        startActivity(intent)
    }

    override fun onPause() {
        super.onPause()
        Log.d("LIFECYCLE", "Pausing ${this.javaClass}")
    }

    override fun onStart() {
        super.onStart()
        Log.d("LIFECYCLE", "Starting ${this.javaClass}")
    }

    override fun onStop() {
        super.onStop()
        Log.d("LIFECYCLE", "Stopping ${this.javaClass}")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("LIFECYCLE", "Destroying ${this.javaClass}")
    }

    /**
     * Limits the picker to the last 100 years up to today; the 18-year minimum age is checked only
     * in onLogin.
     */
    private fun setDateConstraintsForBirthdate() {
        val birthdayPicker = findViewById<DatePicker>(R.id.guestLoginBirthdate)

        // The one Calendar is read for the max date before it is moved back 100 years for the min
        // date.
        val calendar = Calendar.getInstance()
        birthdayPicker.maxDate = calendar.timeInMillis
        calendar.add(Calendar.YEAR, -100)
        birthdayPicker.minDate = calendar.timeInMillis
    }

    private fun setGenderOptionsForSpinner() {
        val genderSpinner = findViewById<Spinner>(R.id.guestLoginGender)
        genderSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            Gender.values()
        )
    }

    /**
     * Returns the first failing rule's message, or null when the name passes all three checks.
     */
    private fun getUsernameValidationError(username: String): String? {
        if (username.isEmpty()) {
            return "Please enter a username."
        }
        // A name of one or two characters stops here, before the pattern check.
        if (username.length < 3) {
            return "Username must be at least 3 character(s) long."
        }
        // With IGNORE_CASE, the first character must be a letter and the rest letters, digits, "_"
        // or "-". "ab-c_9" passes and "1abc" fails.
        if (!Regex("^[a-z]+[a-z0-9_-]*$", RegexOption.IGNORE_CASE).matches(username)) {
            return "Username must start with letter and contain only letters, numbers, underscores, and dashes."
        }

        return null
    }
}
