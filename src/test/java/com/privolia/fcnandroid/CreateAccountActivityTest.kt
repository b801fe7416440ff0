/*
 * Submits the account form and reads the dialog each attempt leaves, as title and message joined
 * by a colon. The missing-field cases stop before the button is switched off. A full form with no
 * server ends in the connection-error dialog. Under ApiStandIn, a taken username shows the
 * server's message, and a new one returns to MainActivity with BACK_FROM_CREATING_ACCOUNT true.
 */
package com.privolia.fcnandroid

import android.widget.Button
import android.widget.EditText
import com.privolia.fcnandroid.stubs.ApiStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CreateAccountActivityTest {
    private val activity = Robolectric.buildActivity(CreateAccountActivity::class.java).setup().get()

    private fun submit(username: String, email: String, password: String): String? {
        activity.findViewById<EditText>(R.id.createAccountUsername).setText(username)
        activity.findViewById<EditText>(R.id.createAccountEmail).setText(email)
        activity.findViewById<EditText>(R.id.createAccountPassword).setText(password)
        val button = activity.findViewById<Button>(R.id.createAccountButton)
        button.performClick()
        // The button comes back on whichever way the attempt ends, so after this the dialog or
        // next activity is in place.
        waitFor { button.isEnabled }
        return shownDialog()
    }

    @Test
    fun newAccountReturnsToMainMenuAndRefusalsShowDialogs() {
        assertEquals("Username Missing: Please enter a username.", submit("", "c@mail.example", "pw"))
        assertEquals("E-mail Missing: Please enter an E-mail address.", submit("carol", " ", "pw"))
        assertEquals("Password Missing: Please enter a password.", submit("carol", "c@mail.example", ""))
        assertTrue(submit("carol", "c@mail.example", "secret")!!.startsWith("Could Not Reach the Server"))
        // No failed attempt has left the form.
        assertNull(shadowOf(activity).nextStartedActivity)

        ApiStandIn.start().use {
            assertEquals("Account Not Created: The username alice is already taken.",
                submit("alice", "a2@mail.example", "secret"))
            submit("carol", "c@mail.example", "secret")
        }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(true, started.getSerializableExtra(BACK_FROM_CREATING_ACCOUNT))
    }
}
