package com.privolia.fcnandroid.data.model.chat_login

import java.net.URLEncoder

/**
 * A user's credentials stay out of the URL: ChatActivity POSTs urlEncodedPayload to the chat page.
 */
class UserChatLogin(val username: String, val password: String) : ChatLoginInterface {
    private val rooms: MutableList<String> = mutableListOf()

    override val url: String
        get() = "https://www.chatsite.example/schat/"

    val urlEncodedPayload: String
        get() = listOf("username" to username, "password" to password, "rooms" to rooms.joinToString(","))
            .joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, "UTF-8") }

    override fun addRoom(room: String) {
        rooms.add(room)
    }
}
