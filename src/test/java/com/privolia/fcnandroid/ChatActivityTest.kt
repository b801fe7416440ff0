/*
 * Drives ChatActivity under Robolectric with two shadows. One records what postUrl sends, since a
 * user login is posted rather than loaded; the other parses a file chooser's result without a
 * WebView provider. Each test opens the activity with a login in the LOGIN_INFO extra, then acts
 * as the page would, through the bridge, the chrome client or the context menu. It checks the
 * intents, toasts, downloads and preferences that follow.
 */
package com.privolia.fcnandroid

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import com.android.internal.view.menu.ContextMenuBuilder
import com.privolia.fcnandroid.data.model.chat_login.Gender
import com.privolia.fcnandroid.data.model.chat_login.GuestChatLogin
import com.privolia.fcnandroid.data.model.chat_login.UserChatLogin
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView drops postUrl: this one keeps the last URL and body. */
@Implements(WebView::class)
class PostRecordingWebView : ShadowWebView() {
    /**
     * URL and body of the latest postUrl joined by a space; null until a post happens.
     */
    var lastPost: String? = null

    @Implementation
    fun postUrl(url: String, postData: ByteArray) {
        lastPost = url + " " + String(postData)
    }
}

/** Robolectric has no WebView provider to parse a chooser's result: this gives the picked Uri. */
@Implements(FileChooserParams::class)
class PickedUriFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

@Config(shadows = [PostRecordingWebView::class, PickedUriFileChooserParams::class])
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup runs onCreate through onResume, so whatever onCreate starts on the WebView has already
     * happened.
     */
    private fun open(login: Any): ChatActivity {
        val intent = Intent(app, ChatActivity::class.java).putExtra(LOGIN_INFO, login as java.io.Serializable)
        return Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
    }

    private fun guest() = GuestChatLogin("guest7", Gender.FEMALE, LocalDate(2000, 3, 7), "US").apply { addRoom("lobby") }

    @Test
    fun guestLoadsItsUrlAndCountsUserPostsAndBackOpensMainMenu() {
        // Starting from 2, the guest chat must leave 3; the user chat opened later leaves it at 3,
        // so only guest chats count.
        prefs().edit().putInt("GUEST_LOGIN_COUNT", 2).commit()
        val login = guest()
        val guestChat = open(login)
        assertEquals(3, prefs().getInt("GUEST_LOGIN_COUNT", 0))
        assertEquals(login.url, shadowOf(guestChat.webView).lastLoadedUrl)
        assertTrue(login.url.contains("username=guest7") && login.url.contains("rooms=lobby"))

        val userChat = open(UserChatLogin("alice", "p&ss").apply { addRoom("lobby") })
        // A user login goes out as a POST with a URL-encoded body, so the & in "p&ss" arrives as
        // %26 and cannot split the fields.
        assertEquals("https://www.chatsite.example/schat/ username=alice&password=p%26ss&rooms=lobby",
            (shadowOf(userChat.webView) as PostRecordingWebView).lastPost)
        assertEquals(3, prefs().getInt("GUEST_LOGIN_COUNT", 0))

        userChat.onBackPressedDispatcher.onBackPressed()
        assertEquals(MainActivity::class.java.name, shadowOf(userChat).nextStartedActivity.component?.className)
    }

    @Test
    fun linkHandedToTheBridgeOpensInAnotherApp() {
        val chat = open(guest())
        // The bridge is registered as MobileApp; a link set through it, then a request for a new
        // window, must give an ACTION_VIEW intent for that link.
        val bridge = shadowOf(chat.webView).getJavascriptInterface("MobileApp") as WebAppInterface
        bridge.setLinkToOpen("https://news.example/story")
        shadowOf(chat.webView).webChromeClient.onCreateWindow(chat.webView, false, true, null)
        val started = shadowOf(chat).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://news.example/story", started.dataString)
    }

    @Test
    fun fileChooserAnswersEachCallbackOnce() {
        val chat = open(guest())
        val chrome = shadowOf(chat.webView).webChromeClient
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val answers = mutableListOf<String>()
        // Each callback records its name and the Uris it got, so the list shows which callbacks
        // were answered and in what order.
        fun choose(name: String) = chrome.onShowFileChooser(chat.webView, { answers.add("$name=${it?.toList()}") }, params)

        assertTrue(choose("first"))
        // A second request while the first is open still returns true, and the first callback is
        // answered with null right then.
        assertTrue(choose("second"))
        assertEquals(listOf("first=null"), answers)
        val chooser = shadowOf(chat).nextStartedActivityForResult.intent
        // Two results arrive for the same chooser; only the first reaches a callback, the second
        // one's, and the later result adds nothing.
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://pics/1")))
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://pics/2")))
        assertEquals(listOf("first=null", "second=[content://pics/1]"), answers)

        // With activity checking on, Robolectric throws when nothing resolves the chooser intent,
        // so onShowFileChooser returns false and shows a toast.
        shadowOf(app).checkActivities(true)
        assertFalse(choose("third"))
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun imageDownloadWaitsForTheStoragePermission() {
        val chat = open(guest())
        // The hit test reports IMAGE_TYPE with the given URL, the activity fills the context menu,
        // and the item with id 1 is performed.
        fun longPressImage(url: String) {
            shadowOf(chat.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url))
            val menu = ContextMenuBuilder(chat)
            chat.onCreateContextMenu(menu, chat.webView, null)
            menu.performIdentifierAction(1, 0)
        }
        longPressImage("not a url")
        assertEquals("Invalid Image URL!", ShadowToast.getTextOfLatestToast())

        val downloads = shadowOf(chat.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        longPressImage("https://www.chatsite.example/img/cat.png")
        // Without the storage permission nothing is queued; the activity requests it with its own
        // request code and waits.
        assertEquals(0, downloads.requestCount)
        assertEquals(ChatActivity.WRITE_EXTERNAL_STORAGE_PERMISSION_CODE, shadowOf(chat).lastRequestedPermission.requestCode)

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Granting it and delivering the result carries out the held download: one request queued,
        // a toast, and a download_image event.
        chat.onRequestPermissionsResult(ChatActivity.WRITE_EXTERNAL_STORAGE_PERMISSION_CODE,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1, downloads.requestCount)
        assertEquals("Image downloading!", ShadowToast.getTextOfLatestToast())
        assertEquals("download_image {method=context_menu}", loggedEvents().last())

        // A file URL is refused even with the permission held, so the count stays at 1.
        longPressImage("file:///sdcard/cat.png")
        assertEquals("Invalid Image URL!", ShadowToast.getTextOfLatestToast())
        assertEquals(1, downloads.requestCount)
    }
}
