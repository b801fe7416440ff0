package com.privolia.fcnandroid

import android.webkit.JavascriptInterface

/**
 * The page's MobileApp object. app.js hands it a link before opening a new window, and
 * ChatActivity's onCreateWindow then opens that link in another app.
 */
class WebAppInterface(private val activity: ChatActivity) {
    @JavascriptInterface
    fun setLinkToOpen(link: String) {
        activity.linkToOpen = link
    }
}
