/*
 * Fetches a URL with GET and decodes the body with the charset named in the response headers. Gson
 * then parses that text into clazz, and deliverResponse passes the object to listener. A body Gson
 * cannot read becomes a ParseError, which reaches the error listener instead. A null headers map
 * falls back to Volley's default headers.
 */
package com.privolia.fcnandroid.http

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.nio.charset.Charset

/**
 * A GET request whose response body Gson parses into clazz.
 */
class GsonRequest<T>(
    url: String,
    private val clazz: Class<T>,
    private val headers: MutableMap<String, String>?,
    private val listener: Response.Listener<T>,
    errorListener: Response.ErrorListener
) : Request<T>(Method.GET, url, errorListener) {

    override fun getHeaders(): MutableMap<String, String> = headers ?: super.getHeaders()

    override fun deliverResponse(response: T) = listener.onResponse(response)

    override fun parseNetworkResponse(response: NetworkResponse): Response<T> {
        return try {
            val json = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers)))
            Response.success(Gson().fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: JsonSyntaxException) {
            Response.error(ParseError(e))
        }
    }
}
