/*
 * Checks the room list screen: before the server runs the load fails with a red error and a retry
 * button; retry with the server running fills and saves the list; tapping a room opens chat for it
 * and logs an event.
 */
package com.privolia.fcnandroid

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privolia.fcnandroid.data.model.chat_login.UserChatLogin
import com.privolia.fcnandroid.http.response.model.RoomList
import com.privolia.fcnandroid.stubs.ApiStandIn
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoomSelectActivityTest {
    @Test
    fun errorShowsRetryAndRetryLoadsTheListThatOpensChat() {
        val intent = Intent(RuntimeEnvironment.getApplication(), RoomSelectActivity::class.java)
            .putExtra(LOGIN_INFO, UserChatLogin("alice", "wonderland1"))
        val activity = Robolectric.buildActivity(RoomSelectActivity::class.java, intent).setup().get()
        val retry = activity.findViewById<Button>(R.id.roomSelectionRetryButton)
        // No server is listening yet, so the first load fails; waitFor idles the main looper until
        // the failure shows.
        waitFor { retry.visibility == View.VISIBLE }
        val progressText = activity.findViewById<TextView>(R.id.roomSelectionProgressText)
        assertEquals(key(R.string.failed_to_load_room_list), progressText.text.toString())
        assertEquals(activity.getColor(android.R.color.holo_red_dark), progressText.currentTextColor)

        val list = activity.findViewById<RecyclerView>(R.id.roomSelectionList)
        // use closes the server once the list is in, so nothing later depends on it.
        ApiStandIn.start().use {
            retry.performClick()
            // The button hides at once on click, before any answer arrives.
            assertEquals(View.GONE, retry.visibility)
            // Waits for both rooms and for the second row to be laid out, since its view holder is
            // read below.
            waitFor { list.adapter!!.itemCount == 2 && list.findViewHolderForAdapterPosition(1) != null }
        }
        val saved = prefs().getString(key(R.string.preferenced_saved_room_list), null)
        assertEquals(listOf("lobby", "music"), Gson().fromJson(saved, RoomList::class.java).rooms.map { it.channel })

        val room = list.findViewHolderForAdapterPosition(1)!!.itemView as Button
        // A row's text is display name, user count, a blank line and description.
        assertEquals("Music\n3 Users Online\n\nWhat are you listening to?", room.text.toString())
        room.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, started.component?.className)
        assertTrue((started.getSerializableExtra(LOGIN_INFO) as UserChatLogin).urlEncodedPayload.endsWith("rooms=music"))
        assertEquals("room_list_select {room=Music}", loggedEvents().last())
    }
}
