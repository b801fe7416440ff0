/*
 * Pairs a username and password for a login check request.
 */
package com.privolia.fcnandroid.http.request.model

data class LoginCheckRequest(
    val username: String,
    val password: String
)
