package com.privolia.fcnandroid

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privolia.fcnandroid.stubs.ApiStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command: Robolectric, Android's host here, launches MainActivity with the API
 * stand-in up and prints what the screen shows. Given -Dusername and -Dpassword it logs in and
 * prints the room list it reaches, or the dialog it gets. Not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    private fun printScreen(activity: Activity) {
        println("== ${activity.title} ==")
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
            if (view is TextView) {
                // A password field shows its transformed text, as the screen does.
                val shown = view.transformationMethod?.getTransformation(view.text, view) ?: view.text
                println("[${view.javaClass.simpleName}] ${String(CharArray(shown.length) { shown[it] }).ifEmpty { view.hint ?: "" }}")
            }
        }
        walk(activity.findViewById(android.R.id.content))
        shownDialog()?.let { println("[Dialog] $it") }
    }

    @Test
    fun launch() {
        ApiStandIn.start().use {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            printScreen(main)
            val username = System.getProperty("username") ?: return
            val button = logIn(main, username, System.getProperty("password", ""))
            waitFor { button.isEnabled }
            val next = shadowOf(main).nextStartedActivity ?: return printScreen(main)
            val rooms = Robolectric.buildActivity(RoomSelectActivity::class.java, next).setup().get()
            val list = rooms.findViewById<RecyclerView>(R.id.roomSelectionList)
            waitFor { list.childCount > 0 || rooms.findViewById<View>(R.id.roomSelectionRetryButton).isShown }
            printScreen(rooms)
        }
    }
}
