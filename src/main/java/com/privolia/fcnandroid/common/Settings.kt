package com.privolia.fcnandroid.common

object Settings {
    /**
     * Chat pages load their captcha from this prefix, on a host other than the chat's.
     */
    val CHAT_CAPTCHA_URL: String? = "https://www.google.com/recaptcha/"
}
