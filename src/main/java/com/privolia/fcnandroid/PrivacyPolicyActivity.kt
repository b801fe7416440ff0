/*
 * Shows the privacy policy in a WebView and keeps navigation inside it only for pages under the
 * API path on the same host as that page. The client's override renames the window for the privacy
 * policy, terms of use and California notice pages, and hands every other link to an external
 * viewer through an ACTION_VIEW intent.
 */
package com.privolia.fcnandroid

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class PrivacyPolicyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "FCN - Privacy Policy"
        setContentView(R.layout.activity_privacy_policy)
        val webView = findViewById<WebView>(R.id.PrivacyPolicyWebView)
        webView.webViewClient = object : WebViewClient() {
            // Titles depend on the path alone; returning false lets the WebView load the page
            // itself, while true marks the link as handled by the external intent.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Compare the requested URL's host and path with the app's API
                val domain = Uri.parse("https://www.app-host.example/mobile_app").host
                val uri = Uri.parse(url)
                if (uri.path == "/mobile_app/pub/api/v1/privacy_policy") {
                    title = "FCN - Privacy Policy"
                }
                if (uri.path == "/mobile_app/pub/api/v1/terms_of_use") {
                    title = "FCN - Terms of Use"
                }
                if (uri.path == "/mobile_app/pub/api/v1/ccpa") {
                    title = "FCN - Privacy Notice for California Residents"
                }
                if (uri.host == domain && uri.path?.startsWith("/mobile_app/pub/api/") == true) {
                    // load API pages inside the WebView
                    return false
                } else {
                    // launch a separate browser for all other externally linked content
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                    return true
                }
            }
        }
        webView.loadUrl("https://www.app-host.example/mobile_app/pub/api/v1/privacy_policy")
    }
}
