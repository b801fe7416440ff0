/*
 * Hosts the chat site in a WebView and signs the user in as guest or registered user from the
 * login object passed in the launch intent. The Chrome client routes page file pickers through
 * startActivityForResult and holds the page's callback in uploadMessage until onActivityResult
 * answers it. Long-pressing an image builds a context menu whose item calls downloadImage. When
 * storage permission is missing, downloadImage saves the URL in deferredImageDownloadUrl and
 * requests it, and onRequestPermissionsResult later retries the same download.
 */
package com.privolia.fcnandroid

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.util.Log
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.privolia.fcnandroid.data.model.chat_login.ChatLoginInterface
import com.privolia.fcnandroid.data.model.chat_login.GuestChatLogin
import com.privolia.fcnandroid.data.model.chat_login.UserChatLogin
import com.privolia.fcnandroid.gui.ChatAppWebViewClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent

import java.io.File

class ChatActivity : AppCompatActivity() {

    /**
     * Callback for the one file chooser the page has open; it must be answered exactly once and
     * then cleared.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    internal lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * When non-null, any new-window request from the page also opens this URL in an external app.
     */
    var linkToOpen: String? = null
    /**
     * Holds the image URL while the storage permission prompt is showing, so the grant handler can
     * resume that download.
     */
    var deferredImageDownloadUrl: String? = null

    companion object {
        /**
         * Request codes that let the result callbacks tell the file chooser apart from the
         * permission prompt.
         */
        const val SELECT_FILE_REQUEST = 100
        const val WRITE_EXTERNAL_STORAGE_PERMISSION_CODE = 2342
    }

    lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("LIFECYCLE", "Creating $javaClass")
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        setContentView(R.layout.activity_chat)

        webView = findViewById(R.id.chat_view)

        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)

        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false

        webView.settings.setSupportMultipleWindows(true)

        webView.webViewClient = ChatAppWebViewClient(this)
        webView.webChromeClient = object : WebChromeClient() {

            // For Android 5.0+ File upload
            override fun onShowFileChooser(
                    webview: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams
            ): Boolean {

                // A chooser still pending gets null so the page is not left waiting before its
                // callback is replaced.
                uploadMessage?.let {
                    it.onReceiveValue(null)
                    uploadMessage = null
                }
                uploadMessage = filePathCallback
                val intent = fileChooserParams.createIntent()

                try {
                    startActivityForResult(intent, SELECT_FILE_REQUEST)
                } catch (e: ActivityNotFoundException) {
                    uploadMessage = null
                    Toast.makeText(
                            applicationContext, "Cannot Open File Chooser",
                            Toast.LENGTH_LONG
                    ).show()
                    // Returning false tells the WebView no chooser was shown; the callback was
                    // already dropped above.
                    return false
                }
                // True promises a later answer, which onActivityResult delivers.
                return true
            }

            override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
            ): Boolean {
                linkToOpen?.let {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(linkToOpen))
                    startActivity(intent)
                }
                // The message is passed on to the default handler unchanged.
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    Log.d(
                            "FCNConsole",
                            "${it.message()} -- From line ${it.lineNumber()} of ${it.sourceId()}"
                    )
                }
                // True marks the message as handled after it is copied to logcat.
                return true
            }

        }

        // Page scripts can reach this object under the global name MobileApp.
        webView.addJavascriptInterface(
                WebAppInterface(this),
                "MobileApp"
        )


        // Set before loadUrl or postUrl below, so the first chat request already carries this
        // cookie.
        CookieManager.getInstance().setCookie("https://www.chatsite.example", "connect.sid=''")

        val cli = intent.getSerializableExtra(LOGIN_INFO) as ChatLoginInterface

        // Back press opens MainActivity instead of the default back action.
        onBackPressedDispatcher.addCallback(this) {
            val intent = Intent(this@ChatActivity, MainActivity::class.java)
            startActivity(intent)
        }

        //Context Menu stuff
        registerForContextMenu(webView)

        when (cli) {
            is GuestChatLogin -> {
                val sharedPref = getSharedPreferences(getString(R.string.default_preference_file_key), Context.MODE_PRIVATE)
                // Counts guest sign-ins across launches, e.g. a stored 2 becomes 3 here; apply
                // writes it in the background.
                val guestLoginCount = sharedPref.getInt("GUEST_LOGIN_COUNT", 0)

                with(sharedPref.edit()) {
                    putInt("GUEST_LOGIN_COUNT", guestLoginCount + 1)
                    apply()
                }

                webView.loadUrl(cli.url)
            }
            is UserChatLogin -> {
                // Signs in by POSTing the form-encoded payload; a null payload throws here.
                webView.postUrl(cli.url, cli.urlEncodedPayload!!.toByteArray())
            }
            else -> {
                // Any other login type leaves the WebView blank and shows only this toast.
                Toast.makeText(this, "Error: Missing login info.", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == SELECT_FILE_REQUEST) {
            // Without a pending callback there is nothing to answer.
            if (uploadMessage == null) return
            // parseResult maps the result to chosen file URIs, or null when the user cancelled.
            uploadMessage!!.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
            uploadMessage = null
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {

        // Only one permission is requested, so only the first grant result is checked; an empty
        // array means the prompt was dismissed.
        if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_CODE && grantResults.isNotEmpty()
        ) {
            // The user just granted us access to their external storage.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadImage(deferredImageDownloadUrl)
            }
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)

        // Guards against a menu request arriving before onCreate has assigned the WebView.
        if (!this::webView.isInitialized) return

        // Read when the menu is built; the click listener below uses this captured result, not a
        // fresh hit test.
        val hitTestResult = this.webView.hitTestResult

        // Only plain images get the menu; other long-press targets get no menu items.
        if (hitTestResult.type != WebView.HitTestResult.IMAGE_TYPE) return

        menu?.setHeaderTitle("Download Image Below")
        menu?.add(0, 1, 0, "Download Image")?.setOnMenuItemClickListener(
                object : MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        // For an image hit, extra holds the image's source URL.
                        val downloadImageUrl = hitTestResult.extra

                        when {
                            // Only http or https URLs are downloaded, so other image sources get
                            // the warning toast.
                            URLUtil.isNetworkUrl(downloadImageUrl) -> {
                                downloadImage(downloadImageUrl)

                                //Send to analytics
                                firebaseAnalytics.logEvent("download_image"){
                                    param("method", "context_menu")
                                }

                            }
                            else -> {
                                Toast.makeText(
                                        this@ChatActivity, "Invalid Image URL!",
                                        Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                        return true
                    }
                }
        )
    }

    fun downloadImage(downloadImageUrl: String?) {
        // Derives the file name from the URL, e.g. a URL ending in cat.png gives cat.png.
        val imageFileName = URLUtil.guessFileName(downloadImageUrl, null, null)

        // Path relative to the public Pictures folder, e.g. ChatSite/cat.png.
        val destination = File("ChatSite/", imageFileName)

        Log.d("DOWNLOAD", destination.toString())

        if (
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Stashed before the prompt so the grant handler can resume this download.
            this.deferredImageDownloadUrl = downloadImageUrl
            ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    WRITE_EXTERNAL_STORAGE_PERMISSION_CODE
            )

            // Nothing is queued until permission is granted; the download restarts from the grant
            // callback.
            return
        }

        val request = DownloadManager.Request(Uri.parse(downloadImageUrl)).apply {
            // The system notification shows while downloading and stays after completion.
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, destination.toString())

        }

        val downloadManager =
                this@ChatActivity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)
        // Cleared after queueing so a later permission grant cannot repeat this download.
        this.deferredImageDownloadUrl = null

        Toast.makeText(
                this@ChatActivity, "Image downloading!",
                Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Lifecycle overrides only log each transition under the LIFECYCLE tag.
     */
    override fun onPause() {
        super.onPause()
        Log.d("LIFECYCLE", "Pausing $javaClass")
    }

    override fun onStart() {
        super.onStart()
        Log.d("LIFECYCLE", "Starting $javaClass")
    }

    override fun onStop() {
        super.onStop()
        Log.d("LIFECYCLE", "Stopping $javaClass")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("LIFECYCLE", "Destroying $javaClass")
    }

}
