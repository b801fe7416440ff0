package com.privolia.fcnandroid

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

fun prefs(): SharedPreferences {
    val context = RuntimeEnvironment.getApplication()
    return context.getSharedPreferences(context.getString(R.string.default_preference_file_key), Context.MODE_PRIVATE)
}

fun key(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

/** Runs the main looper, where Volley answers, until the condition holds. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    assertTrue("timed out", condition())
}

/** The latest dialog as "title: message", or null when none is showing. */
fun shownDialog(): String? {
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog? ?: return null
    if (!dialog.isShowing) return null
    val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text
    return "$title: ${dialog.findViewById<TextView>(android.R.id.message)?.text}"
}

/** The analytics events the stand-in logged, oldest first. */
fun loggedEvents(): List<String> = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

/** Types the pair into a login screen (main menu or user login) and taps its login button, which it returns. */
fun logIn(activity: Activity, username: String, password: String): Button {
    activity.findViewById<EditText>(R.id.userLoginUsername).setText(username)
    activity.findViewById<EditText>(R.id.userLoginPassword).setText(password)
    val button = activity.findViewById<Button>(R.id.userLoginButton)
    button.performClick()
    return button
}
