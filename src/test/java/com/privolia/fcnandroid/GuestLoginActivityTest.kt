/*
 * Covers the guest form: how onCreate sets up its widgets, then the order in which a submit checks
 * its fields. Each attempt sets username, birthdate and terms box, clicks, and returns the dialog.
 * A later check runs only once earlier ones pass, so each case fails exactly one check. The final
 * valid attempt must open RoomSelectActivity with a GuestChatLogin.
 */
package com.privolia.fcnandroid

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.privolia.fcnandroid.data.model.chat_login.Gender
import com.privolia.fcnandroid.data.model.chat_login.GuestChatLogin
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuestLoginActivityTest {
    private val activity = Robolectric.buildActivity(GuestLoginActivity::class.java).setup().get()

    private fun attempt(username: String, birthdate: LocalDate, agree: Boolean): String? {
        activity.findViewById<EditText>(R.id.guestLoginUsername).setText(username)
        activity.findViewById<DatePicker>(R.id.guestLoginBirthdate)
            .updateDate(birthdate.year, birthdate.monthOfYear - 1, birthdate.dayOfMonth)
        activity.findViewById<CheckBox>(R.id.guestLoginAgreeToTerms).isChecked = agree
        activity.findViewById<Button>(R.id.guestLoginButton).performClick()
        return shownDialog()
    }

    @Test
    fun formSetsUpCapLinksGendersAndDateBounds() {
        val username = activity.findViewById<EditText>(R.id.guestLoginUsername)
        username.setText("a".repeat(30))
        // Thirty typed characters leave 25, the field's length cap.
        assertEquals(25, username.text.length)

        val agreement = activity.findViewById<TextView>(R.id.guestLoginAgreeToTermsText).text as Spanned
        val links = agreement.getSpans(0, agreement.length, ClickableSpan::class.java)
            .sortedBy { agreement.getSpanStart(it) }
        assertEquals(listOf("Terms of Use", "Privacy Policy"),
            links.map { agreement.subSequence(agreement.getSpanStart(it), agreement.getSpanEnd(it)).toString() })
        links[0].onClick(username)
        assertEquals(TermsOfUseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        links[1].onClick(username)
        assertEquals(PrivacyPolicyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        val spinner = activity.findViewById<Spinner>(R.id.guestLoginGender)
        assertEquals(Gender.values().toList(), (0 until spinner.count).map { spinner.getItemAtPosition(it) })

        val picker = activity.findViewById<DatePicker>(R.id.guestLoginBirthdate)
        // Using 366-day years keeps the range loose: 100 calendar years is about 36,524 days,
        // inside 99 × 366 = 36,234 to 101 × 366 = 36,966. maxDate also sits within a minute of
        // now.
        val yearMillis = 366L * 24 * 60 * 60 * 1000
        assertTrue(System.currentTimeMillis() - picker.maxDate < 60_000)
        assertTrue(picker.maxDate - picker.minDate in 99 * yearMillis..101 * yearMillis)
    }

    @Test
    fun checksRunInOrderThenValidInputOpensRoomSelect() {
        val adult = LocalDate().minusYears(18)
        // A blank username wins over a one-year-old birthdate and an unticked box, so the username
        // check runs first.
        assertEquals("Invalid Username: Please enter a username.", attempt("  ", LocalDate().minusYears(1), false))
        // The name is trimmed first: " ab " has four characters but only two count.
        assertEquals("Invalid Username: Username must be at least 3 character(s) long.", attempt(" ab ", adult, true))
        assertTrue(attempt("1ab", adult, true)!!.startsWith("Invalid Username: Username must start with letter"))
        // One day short of 18 fails on age even with the box unticked, so age is checked before
        // terms.
        assertEquals("Invalid Birthdate: You must be at least 18 years old to chat.",
            attempt("a_1", adult.plusDays(1), false))
        assertEquals("Must Agree to Terms: You must agree to the Terms of Use to continue.", attempt("a_1", adult, false))
        assertNull(shadowOf(activity).nextStartedActivity)

        // Exactly 18 today passes, as do a capital and a dash in the name, and the guest login
        // event is logged.
        attempt("Guest-7", adult, true)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(RoomSelectActivity::class.java.name, started.component?.className)
        val login = started.getSerializableExtra(LOGIN_INFO) as GuestChatLogin
        assertEquals("Guest-7", login.username)
        assertEquals(adult, login.birthdate)
        assertEquals("login {method=guest}", loggedEvents().last())
    }
}
