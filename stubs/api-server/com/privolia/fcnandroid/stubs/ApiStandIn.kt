package com.privolia.fcnandroid.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.Security
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the app's HTTPS APIs, which can't be reached here: login and register on
 * www.app-host.example, list_rooms on www.talkrooms.example. It serves both names on
 * 127.0.0.1:443 with the certificate the build makes; the pom's hosts file and trust store point
 * the JVM at it. Accounts start from accounts.json, the room list comes from rooms.json, both
 * beside this file.
 */
class ApiStandIn private constructor(private val server: HttpsServer) : AutoCloseable {
    class Account(val username: String, val password: String, val emailAddress: String, var verified: Boolean)

    /** The fields of a login or registration body that the stand-in reads. */
    private class AccountRequest(val username: String?, val emailAddress: String?, val password: String?, val recaptchaToken: String?)

    private val gson = Gson()
    private val accounts = gson.fromJson(File(DATA, "accounts.json").readText(), Array<Account>::class.java)
        .associateByTo(mutableMapOf()) { it.username.lowercase() }
    private val failedLogins = mutableMapOf<String, MutableList<Long>>()

    companion object {
        const val DATA = "stubs/api-server"
        const val API = "/mobile_app/pub/api/v1/"
        const val MAX_FAILED_LOGINS = 5
        const val FAILED_LOGIN_WINDOW_MILLIS = 10 * 60 * 1000L

        fun start(): ApiStandIn {
            val keyStore = KeyStore.getInstance("JKS")
            FileInputStream(System.getProperty("test.server.keystore")).use { keyStore.load(it, "changeit".toCharArray()) }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keyManagers.init(keyStore, "changeit".toCharArray())
            // Under Robolectric Conscrypt comes first among the providers, and a SunJSSE server
            // then fails its handshakes.
            val provider = if (Security.getProvider("Conscrypt") != null) "Conscrypt" else "SunJSSE"
            val ssl = SSLContext.getInstance("TLS", provider)
            ssl.init(keyManagers.keyManagers, null, null)
            val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
            server.httpsConfigurator = HttpsConfigurator(ssl)
            val standIn = ApiStandIn(server)
            server.createContext(API + "login") { standIn.answer(it, "POST", standIn::login) }
            server.createContext(API + "register") { standIn.answer(it, "POST", standIn::register) }
            server.createContext(API + "list_rooms") { standIn.answer(it, "GET") { standIn.listRooms() } }
            server.start()
            return standIn
        }
    }

    private fun answer(exchange: HttpExchange, method: String, handler: (String) -> JsonObject) {
        exchange.use {
            if (it.requestMethod != method) {
                it.sendResponseHeaders(405, -1)
                return
            }
            val body = gson.toJson(synchronized(this) { handler(it.requestBody.reader().readText()) }).toByteArray()
            it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.write(body)
        }
    }

    private fun result(code: Int, message: String) = JsonObject().apply {
        add("result", JsonObject().apply {
            addProperty("code", code)
            addProperty("message", message)
        })
    }

    private fun login(body: String): JsonObject {
        val request = gson.fromJson(body, AccountRequest::class.java)
        val name = request.username.orEmpty().lowercase()
        val now = System.currentTimeMillis()
        val failures = failedLogins.getOrPut(name) { mutableListOf() }
        failures.removeAll { now - it > FAILED_LOGIN_WINDOW_MILLIS }
        if (failures.size >= MAX_FAILED_LOGINS) {
            return result(3, "Too many failed logins. Try again in a few minutes.")
        }
        val account = accounts[name]
        if (account == null || account.password != request.password) {
            failures.add(now)
            return result(1, "Invalid Username or Password")
        }
        if (!account.verified) {
            return result(2, "E-mail Address Not Verified")
        }
        return result(0, "Logged in")
    }

    private fun register(body: String): JsonObject {
        val request = gson.fromJson(body, AccountRequest::class.java)
        if (request.recaptchaToken.isNullOrBlank()) {
            return result(2, "The reCAPTCHA check failed. Please try again.")
        }
        val username = request.username.orEmpty()
        if (accounts.containsKey(username.lowercase())) {
            return result(1, "The username $username is already taken.")
        }
        accounts[username.lowercase()] = Account(username, request.password.orEmpty(), request.emailAddress.orEmpty(), false)
        return result(0, "Account created")
    }

    private fun listRooms() = JsonObject().apply {
        add("rooms", gson.fromJson(File(DATA, "rooms.json").readText(), JsonArray::class.java))
    }

    override fun close() = server.stop(0)
}
