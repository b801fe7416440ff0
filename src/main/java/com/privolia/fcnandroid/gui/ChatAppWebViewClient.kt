/*
 * Keeps a WebView on the chat site and injects a script into its chat pages.
 * shouldOverrideUrlLoading lets only the captcha URL prefix and chat-host paths under /schat/ or
 * /api/ load, and blocks every other URL by returning true. When a /schat/ page without a fragment
 * finishes, onPageFinished fills the app.js asset template and evaluates it. The template gets the
 * saved room channels, a per-install ID and the chat base URL, and both the room list and the ID
 * come from the default shared preferences file.
 */
package com.privolia.fcnandroid.gui

import android.content.Context
import android.util.Base64
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.privolia.fcnandroid.R
import com.privolia.fcnandroid.common.Settings
import com.privolia.fcnandroid.http.response.model.RoomList
import com.google.gson.Gson
import java.net.MalformedURLException
import java.net.URL
import java.nio.ByteBuffer
import java.util.UUID

class ChatAppWebViewClient(private val context: Context) : WebViewClient() {

    companion object {
        const val LOG_INFO_TAG = "CHATAPPINFO"
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        Log.i(LOG_INFO_TAG, "Starting URL check...")
        // A null request is blocked rather than loaded.
        if (request == null) {
            return true
        }
        Log.i(LOG_INFO_TAG, "Url given: " + request.url.toString())
        // The captcha prefix is tested before the host, so it can match a URL on another host;
        // when CHAT_CAPTCHA_URL is null, this step is skipped.
        Settings.CHAT_CAPTCHA_URL?.let {
            if (request.url.toString().startsWith(it)) {
                Log.i(LOG_INFO_TAG, "Matched captcha URL.")
                return false
            }
        }
        if (request.url.host != "www.chatsite.example") {
            Log.i(
                LOG_INFO_TAG,
                "Host does not match. Needed: www.chatsite.example Given: " + request.url.host
            )
            return true
        }
        // This is a prefix match on the path, so /api/v1 sets goodPath to true, while /login
        // leaves it false and the URL is blocked.
        val matchPaths = arrayOf("/schat/", "/api/")
        var goodPath = false
        matchPaths.forEach {
            if (request.url.path?.startsWith(it) == true) {
                goodPath = true
            }
        }

        if (goodPath) {
            Log.i(LOG_INFO_TAG, "path starts with /schat/: " + request.url.path.toString())
            return false
        }
        Log.i(LOG_INFO_TAG, "End of the line for " + (request.url.path ?: ""))
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        Log.i(LOG_INFO_TAG, "done loading! " + (url ?: "???"))
        // Other pages and fragment URLs finish without the script.
        if (!isAppPageForJavascriptInjection(url)) {
            return
        }

        val javascriptString = getAppJavascript(view)
        view?.evaluateJavascript(javascriptString, null)
    }

    /**
     * The URL is parsed with java.net.URL, and a malformed URL, a path outside /schat/ or any
     * #fragment gives false.
     */
    private fun isAppPageForJavascriptInjection(url: String?): Boolean {
        if (url == null) {
            return false
        }
        try {
            val u = URL(url)
            if (!u.path.startsWith("/schat/")) {
                Log.i(LOG_INFO_TAG, "Ignoring non-chat app link.")
                return false
            }

            if (u.ref != null) {
                Log.i(LOG_INFO_TAG, "Ignoring # link")
                return false
            }
            return true
        } catch (e: MalformedURLException) {
            return false
        }
    }

    // Loads app.js from the assets and fills in its placeholders.
    private fun getAppJavascript(view: WebView?): String {
        // Needs a non-null view, context and asset manager, or the !! operator throws.
        val assetManager = view!!.context!!.assets!!
        val appTemplate = assetManager.open("app.js").reader().use { it.readText() }
        val sharedPrefs = view.context.getSharedPreferences(
            view.context.getString(R.string.default_preference_file_key),
            Context.MODE_PRIVATE
        )
        val savedRoomListJson = sharedPrefs.getString(
            view.context.getString(R.string.preferenced_saved_room_list),
            null
        )
        val gsonObject = Gson()
        // Reads the room list saved under preferenced_saved_room_list; without one, no channels.
        val roomList = gsonObject.fromJson(savedRoomListJson, RoomList::class.java)
        // Only each room's channel is passed on, so a null list or null rooms yields the JSON
        // array [].
        val roomIds = roomList?.rooms?.map { r -> r.channel } ?: listOf()
        val chatRoomIdsJson = Gson().toJson(roomIds)
        val uniqueId = getUniqueId(context)

        // String.replace swaps every occurrence of each placeholder. The ID and base URL are
        // JSON-encoded, so they arrive as quoted strings, while the channels arrive as a JSON
        // array.
        val appJavascript = appTemplate
            .replace("\${chatBasePath}", "/schat/")
            .replace("WHITELISTED_CHANNELS_JSON", chatRoomIdsJson)
            .replace("UNIQUE_ID", Gson().toJson(uniqueId))
            .replace("BASE_CHAT_URL", Gson().toJson("https://www.chatsite.example/schat/"))

        return appJavascript
    }

    // Returns the stored per-install ID, creating and saving one on first use.
    private fun getUniqueId(context: Context): String {
        val sp = context.getSharedPreferences(
            context.getString(R.string.default_preference_file_key),
            Context.MODE_PRIVATE
        )
        val prefId = context.getString(R.string.preferences_unique_id)
        val sharedId = sp.getString(prefId, null)
        if (sharedId != null) {
            return sharedId
        }
        // The UUID's two longs are written into 16 bytes in ByteBuffer's default big-endian order.
        val uuid = UUID.randomUUID()
        val arr = ByteArray(16)
        val bb = ByteBuffer.wrap(arr)
        bb.putLong(uuid.mostSignificantBits)
        bb.putLong(uuid.leastSignificantBits)
        // 16 bytes give 22 Base64 chars; NO_WRAP keeps the trailing newline out.
        val base64 = Base64.encodeToString(arr, Base64.NO_PADDING or Base64.NO_WRAP)
        val edit = sp.edit()
        edit.putString(prefId, base64)
        // commit writes synchronously, so the ID is stored before it is returned and later calls
        // read back the same value.
        edit.commit()
        return base64
    }
}
