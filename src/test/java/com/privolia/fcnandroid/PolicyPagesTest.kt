/*
 * Checks both policy screens: each loads its API page on its own site into a WebView, keeps
 * same-site API links in the WebView and retitles for them, and hands other links to an
 * ACTION_VIEW intent.
 */
package com.privolia.fcnandroid

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PolicyPagesTest {
    /** Loads the screen's page, then follows a same-site API link and a link elsewhere. */
    private fun checkPage(activityClass: Class<out Activity>, webViewId: Int, site: String, page: String, title: String) {
        val activity = Robolectric.buildActivity(activityClass).setup().get()
        val webView = activity.findViewById<WebView>(webViewId)
        assertEquals("$site/mobile_app/pub/api/v1/$page", shadowOf(webView).lastLoadedUrl)
        assertEquals(title, activity.title)

        val client = shadowOf(webView).webViewClient
        // false lets the WebView load the link itself; the ccpa page also changes the activity
        // title.
        assertFalse(client.shouldOverrideUrlLoading(webView, "$site/mobile_app/pub/api/v1/ccpa"))
        assertEquals("FCN - Privacy Notice for California Residents", activity.title)
        // nextStartedActivity takes intents off a queue, so null here means the same-site link
        // started nothing.
        assertNull(shadowOf(activity).nextStartedActivity)

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/mobile_app/pub/api/v1/x"))
        // A same-site path outside the API counts as elsewhere too.
        assertTrue(client.shouldOverrideUrlLoading(webView, "$site/about"))
        // Takes the two queued intents in order, one for each link above.
        repeat(2) { assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action) }
    }

    @Test
    fun termsOfUsePage() = checkPage(TermsOfUseActivity::class.java, R.id.TermsOfUseWebView,
        "https://www.talkrooms.example", "terms_of_use", "FCN - Terms of Use")

    @Test
    fun privacyPolicyPage() = checkPage(PrivacyPolicyActivity::class.java, R.id.PrivacyPolicyWebView,
        "https://www.app-host.example", "privacy_policy", "FCN - Privacy Policy")
}
