package com.privolia.fcnandroid.http.response.model

/**
 * The account API's answer, for login and for registration alike.
 */
data class LoginCheckResponse(val result: Result) {
    data class Result(val code: Int, val message: String)
}
