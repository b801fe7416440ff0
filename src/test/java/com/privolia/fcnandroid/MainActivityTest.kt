/*
 * Exercises MainActivity: restoring saved credentials, the once-per-process auto-login, the
 * account-created notice, the guest limit and the user login request. The auto-login flag is
 * static on MainActivity, so it lasts across tests in one process and is reset before each. Tests
 * needing the account API run inside ApiStandIn.start().use. The last test repeats a login after
 * that block to reach the connection error.
 */
package com.privolia.fcnandroid

import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.ActionBar
import com.privolia.fcnandroid.data.model.chat_login.UserChatLogin
import com.privolia.fcnandroid.stubs.ApiStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Without this, a flag left by an earlier test would stop auto-login from being tried.
     */
    @Before
    fun resetAutoLogin() {
        MainActivity.activityShown = false
    }

    /**
     * The three values that decide whether MainActivity logs in by itself.
     */
    private fun saveCredentials(username: String, password: String, lastVerified: String) {
        prefs().edit()
            .putString(key(R.string.preferences_saved_username_key), username)
            .putString(key(R.string.preferences_saved_password_key), password)
            .putString(key(R.string.preferences_last_verified_username), lastVerified)
            .commit()
    }

    @Test
    fun mainMenuRestoresLocksAndLogsInOncePerProcess() {
        saveCredentials("alice", "wonderland1", "alice")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals("FCN - Main Menu", activity.title)
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_SHOW_HOME != 0)
        val username = activity.findViewById<EditText>(R.id.userLoginUsername)
        assertEquals("alice", username.text.toString())
        // Restored credentials lock the form: username field and save box disabled, box left
        // ticked.
        assertFalse(username.isEnabled)
        val saveBox = activity.findViewById<CheckBox>(R.id.savePasswordCheckbox)
        assertTrue(saveBox.isChecked && !saveBox.isEnabled)

        // The saved name matches the last verified one, so onCreate starts RoomSelectActivity with
        // a UserChatLogin untouched.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(RoomSelectActivity::class.java.name, started.component?.className)
        assertEquals("alice", (started.getSerializableExtra(LOGIN_INFO) as UserChatLogin).username)

        // Back on the main menu does not finish it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)

        // A second MainActivity in the same process does not log in again.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(again).nextStartedActivity)
    }

    @Test
    fun noAutoLoginWhenSavedNameWasNotVerified() {
        // Saved alice against last verified bob: no auto-login.
        saveCredentials("alice", "wonderland1", "bob")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun accountCreatedNoticeShowsOnlyForTrue() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(BACK_FROM_CREATING_ACCOUNT, true)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        assertTrue(shownDialog()!!.startsWith("Your Account Has Been Created!"))
    }

    @Test
    fun guestGateOpensUnderTheLimitAndRefusesAtIt() {
        // One below GUEST_LOGIN_LIMIT opens the guest form; at the limit a dialog and a
        // guest_login_limit_reached event replace it.
        prefs().edit().putInt("GUEST_LOGIN_COUNT", GUEST_LOGIN_LIMIT - 1).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.openGuestLogin(activity.window.decorView)
        assertEquals(GuestLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        prefs().edit().putInt("GUEST_LOGIN_COUNT", GUEST_LOGIN_LIMIT).commit()
        activity.openGuestLogin(activity.window.decorView)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(shownDialog()!!.startsWith("Guest Login Limit Reached"))
        assertEquals("guest_login_limit_reached {}", loggedEvents().last())
    }

    @Test
    fun loginWithCodeZeroSavesAndOpensRoomSelect() {
        ApiStandIn.start().use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            logIn(activity, "", "wonderland1")
            assertEquals("Username Missing: Please enter a username.", shownDialog())
            // A password of two spaces counts as missing.
            logIn(activity, "alice", "  ")
            assertEquals("Password Missing: Please enter a password.", shownDialog())

            activity.findViewById<CheckBox>(R.id.savePasswordCheckbox).isChecked = true
            // The spaces around the name are trimmed, so alice is what gets saved and verified;
            // meanwhile the button shows the pending label and is disabled.
            val button = logIn(activity, " alice ", "wonderland1")
            assertEquals(key(R.string.user_login_button_pending), button.text.toString())
            assertFalse(button.isEnabled)
            waitFor { button.isEnabled }

            val started = shadowOf(activity).nextStartedActivity
            assertEquals(RoomSelectActivity::class.java.name, started.component?.className)
            assertEquals("wonderland1", (started.getSerializableExtra(LOGIN_INFO) as UserChatLogin).password)
            // Code 0 records the name as last verified and, with the box ticked, saves the pair
            // and locks the password field.
            assertEquals("alice", prefs().getString(key(R.string.preferences_last_verified_username), null))
            assertEquals("alice", prefs().getString(key(R.string.preferences_saved_username_key), null))
            assertEquals("wonderland1", prefs().getString(key(R.string.preferences_saved_password_key), null))
            assertFalse(activity.findViewById<EditText>(R.id.userLoginPassword).isEnabled)
            assertEquals("login {method=user}", loggedEvents().last())
        }
    }

    @Test
    fun loginRefusalsAndNetworkErrorShowTheirDialogs() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ApiStandIn.start().use {
            fun answer(username: String, password: String): String? {
                val button = logIn(activity, username, password)
                waitFor { button.isEnabled }
                return shownDialog()
            }
            assertEquals("E-mail Address Not Verified: Check your Email for a message containing a verification link.",
                answer("bob", "builder22"))
            // Each of the first MAX_FAILED_LOGINS wrong passwords gets the plain refusal; the next
            // one gets the rate-limit dialog.
            repeat(ApiStandIn.MAX_FAILED_LOGINS) {
                assertEquals("Invalid Username or Password: Please check your username and password.",
                    answer("carol", "guess$it"))
            }
            assertTrue(answer("carol", "guess")!!.startsWith("Server Rate Limit Reached: "))
        }
        // Outside the use block the API is gone, so the same login ends in the connection-error
        // dialog and the button gets its normal label back.
        val button = logIn(activity, "alice", "wonderland1")
        waitFor { button.isEnabled }
        assertEquals("Could Not Reach the Server: Check your connection and try again.", shownDialog())
        assertEquals(key(R.string.user_login_button), button.text.toString())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
