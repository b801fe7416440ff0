package com.privolia.fcnandroid

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class TermsOfUseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "FCN - Terms of Use"
        setContentView(R.layout.activity_terms_of_use)
        val tcw : WebView = findViewById(R.id.TermsOfUseWebView)
        // Decides per link whether it loads in this WebView or goes to an external app.
        tcw.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String) : Boolean {
                // Open in an External Browser if not our website
                // Is this our website?
                val siteUri = Uri.parse("https://www.talkrooms.example/mobile_app")
                val requestedUri = Uri.parse(url)
                val requestedPath : String? = requestedUri.path
                // The title follows the path being loaded, so in-app navigation between the policy
                // pages keeps the title in step.
                if (requestedPath == "/mobile_app/pub/api/v1/privacy_policy") {
                    title = "FCN - Privacy Policy"
                }
                if (requestedPath == "/mobile_app/pub/api/v1/terms_of_use") {
                    title = "FCN - Terms of Use"
                }
                if (requestedPath == "/mobile_app/pub/api/v1/ccpa") {
                    title = "FCN - Privacy Notice for California Residents"
                }
                // TODO: Only call this if the user is clicking on a link. Not an ajax call, or an image tag.
                // If this is our website, load in here. Otherwise load in external browser.
                if (((requestedUri.host != siteUri.host) || (requestedPath == null)) || (!requestedPath.startsWith("/mobile_app/pub/api/"))) {
                    val openInExternalBrowserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(openInExternalBrowserIntent)
                    return true
                }
                return false
            }
        }
        tcw.loadUrl("https://www.talkrooms.example/mobile_app/pub/api/v1/terms_of_use")
    }
}
