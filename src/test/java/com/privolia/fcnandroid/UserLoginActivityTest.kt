/*
 * Walks the user login screen through its checks: missing fields and a rejected username each show
 * a dialog and open nothing, a valid login with saving ticked stores the password and opens room
 * select, and a reopened screen comes back filled in and locked.
 */
package com.privolia.fcnandroid

import android.widget.CheckBox
import android.widget.EditText
import com.privolia.fcnandroid.data.model.chat_login.UserChatLogin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * getSerializableExtra(String) is deprecated on newer Android.
 */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class UserLoginActivityTest {
    private fun logIn(activity: UserLoginActivity, username: String, password: String): String? {
        // Qualified so it calls the shared helper rather than this method itself.
        com.privolia.fcnandroid.logIn(activity, username, password)
        return shownDialog()
    }

    @Test
    fun checksSavesAndOpensRoomSelect() {
        val activity = Robolectric.buildActivity(UserLoginActivity::class.java).setup().get()
        // A blank username counts as missing.
        assertEquals("Username Missing: Please enter a username.", logIn(activity, " ", "pw"))
        assertEquals("Password Missing: Please enter a password.", logIn(activity, "alice", ""))

        // Ticked before the failed attempt, so it is still ticked when the valid login runs.
        activity.findViewById<CheckBox>(R.id.savePasswordCheckbox).isChecked = true
        assertEquals("Invalid Username or Password: Your username or password is incorrect.",
            logIn(activity, "9lives", "pw"))
        assertNull(shadowOf(activity).nextStartedActivity)

        logIn(activity, "alice", "wonderland1")
        assertEquals("wonderland1", prefs().getString(key(R.string.preferences_saved_password_key), null))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(RoomSelectActivity::class.java.name, started.component?.className)
        assertEquals("alice", (started.getSerializableExtra(LOGIN_INFO) as UserChatLogin).username)

        val reopened = Robolectric.buildActivity(UserLoginActivity::class.java).setup().get()
        val username = reopened.findViewById<EditText>(R.id.userLoginUsername)
        assertEquals("alice", username.text.toString())
        // The saved username fills the field and cannot be edited.
        assertFalse(username.isEnabled)
        assertTrue(reopened.findViewById<CheckBox>(R.id.savePasswordCheckbox).isChecked)
    }
}
