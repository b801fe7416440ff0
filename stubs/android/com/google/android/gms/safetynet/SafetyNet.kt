package com.google.android.gms.safetynet

import android.content.Context
import java.util.UUID

/**
 * Stand-in for Play services' reCAPTCHA, which no registry here serves. It shows no challenge and
 * answers each verification at once with a fresh token.
 */
object SafetyNet {
    fun getClient(context: Context) = SafetyNetClient()
}

class SafetyNetClient {
    fun verifyWithRecaptcha(siteKey: String) = RecaptchaTask(RecaptchaTokenResponse(UUID.randomUUID().toString()))
}

class RecaptchaTokenResponse(val tokenResult: String)

class RecaptchaTask(private val response: RecaptchaTokenResponse) {
    fun addOnSuccessListener(listener: (RecaptchaTokenResponse) -> Unit): RecaptchaTask {
        listener(response)
        return this
    }

    fun addOnFailureListener(listener: (Exception) -> Unit) = this
}
