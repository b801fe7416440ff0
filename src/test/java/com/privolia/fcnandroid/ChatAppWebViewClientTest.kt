/*
 * Checks two jobs of ChatAppWebViewClient without a real page: which navigations the WebView may
 * perform, and what script goes into a finished page. A true from shouldOverrideUrlLoading means
 * the WebView does not load the URL itself. Each script check uses a fresh WebView and reads
 * Robolectric's record of the last JavaScript evaluated, so null means no script ran.
 */
package com.privolia.fcnandroid

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.privolia.fcnandroid.common.Settings
import com.privolia.fcnandroid.gui.ChatAppWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatAppWebViewClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val client = ChatAppWebViewClient(app)

    private fun blocks(url: String) = client.shouldOverrideUrlLoading(null, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test
    fun navigationStaysOnChatPagesAndCaptcha() {
        // Allowed: the captcha prefix and the chat host's schat and api paths. Refused: schat on
        // another host, another chat-host path, and a null request.
        assertFalse(blocks(Settings.CHAT_CAPTCHA_URL + "api2/anchor"))
        assertTrue(blocks("https://elsewhere.example/schat/"))
        assertFalse(blocks("https://www.chatsite.example/schat/room"))
        assertFalse(blocks("https://www.chatsite.example/api/v1/messages"))
        assertTrue(blocks("https://www.chatsite.example/account/"))
        assertTrue(client.shouldOverrideUrlLoading(null, null as WebResourceRequest?))
    }

    private fun scriptFor(url: String): String? {
        val view = WebView(app)
        client.onPageFinished(view, url)
        return shadowOf(view).lastEvaluatedJavascript
    }

    @Test
    fun chatPagesGetAppScriptWithChannelsIdAndBaseUrl() {
        assertTrue(scriptFor("https://www.chatsite.example/schat/")!!.contains("channels: []"))
        // The saved list has the RoomList JSON shape; the channel field, not the name, ends up in
        // the channels array.
        prefs().edit().putString(key(R.string.preferenced_saved_room_list),
            """{"rooms":[{"name":"Lobby","channel":"lobby","topic":"t","userCount":1}]}""").commit()
        val script = scriptFor("https://www.chatsite.example/schat/")!!
        assertTrue(script.contains("chatBasePath: \"/schat/\""))
        assertTrue(script.contains("channels: [\"lobby\"]"))
        assertTrue(script.contains("baseChatUrl: \"https://www.chatsite.example/schat/\""))
        val id = prefs().getString(key(R.string.preferences_unique_id), null)!!
        // The unique id is made on first use and kept in preferences as 22 Base64-alphabet
        // characters with no padding.
        assertTrue(Regex("[A-Za-z0-9+/]{22}").matches(id))
        assertTrue(script.contains("uniqueId: \"$id\""))
        // A query string still counts as the chat page and gets the same script and id, while a
        // fragment or another path gets none.
        assertEquals(script, scriptFor("https://www.chatsite.example/schat/?room=lobby"))

        assertNull(scriptFor("https://www.chatsite.example/schat/#lobby"))
        assertNull(scriptFor("https://www.chatsite.example/help/"))
    }
}
