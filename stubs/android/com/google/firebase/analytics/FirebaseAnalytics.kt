package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

/**
 * Stand-in for Firebase Analytics, which no registry here serves. It sends nothing anywhere: each
 * event and its parameters are written to the log under the tag "FirebaseAnalytics".
 */
class FirebaseAnalytics private constructor() {
    object Param {
        const val METHOD = "method"
    }

    object Event {
        const val LOGIN = "login"
    }

    companion object {
        fun getInstance(context: Context) = FirebaseAnalytics()
    }

    fun logEvent(name: String, params: Bundle?) {
        val values = params?.keySet()?.sorted()?.joinToString(", ") { "$it=${params.getString(it)}" }
        Log.i("FirebaseAnalytics", "$name {${values ?: ""}}")
    }
}
