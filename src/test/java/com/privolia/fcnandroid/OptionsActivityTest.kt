/*
 * Checks that the clear-credentials button asks before acting: answering No keeps the saved
 * username and password, while Yes removes that pair but keeps the last verified username.
 */
package com.privolia.fcnandroid

import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OptionsActivityTest {
    @Test
    fun clearCredentialsAsksFirstAndYesRemovesOnlyTheSavedPair() {
        // commit() writes at once, so the activity built next reads these values.
        prefs().edit()
            .putString(key(R.string.preferences_saved_username_key), "alice")
            .putString(key(R.string.preferences_saved_password_key), "wonderland1")
            .putString(key(R.string.preferences_last_verified_username), "alice")
            .commit()
        val activity = Robolectric.buildActivity(OptionsActivity::class.java).setup().get()
        // Taps the button anew each time, since each dialog takes one answer; the cast fails
        // unless the activity shows an AppCompat AlertDialog.
        fun confirm(button: Int) {
            activity.findViewById<Button>(R.id.clearCredentialsButton).performClick()
            // shownDialog yields "title: message", so the prefix tests the title.
            assertTrue(shownDialog()!!.startsWith("Delete Saved Username and Password?"))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            // Runs what the click posted to the main looper before preferences are read.
            shadowOf(Looper.getMainLooper()).idle()
        }

        confirm(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("wonderland1", prefs().getString(key(R.string.preferences_saved_password_key), null))

        confirm(AlertDialog.BUTTON_POSITIVE)
        assertFalse(prefs().contains(key(R.string.preferences_saved_username_key)))
        assertFalse(prefs().contains(key(R.string.preferences_saved_password_key)))
        assertEquals("alice", prefs().getString(key(R.string.preferences_last_verified_username), null))
    }
}
