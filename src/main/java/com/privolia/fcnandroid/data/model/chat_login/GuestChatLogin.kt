package com.privolia.fcnandroid.data.model.chat_login

import android.net.Uri
import org.joda.time.LocalDate

/**
 * A guest's details travel to the chat page as query parameters, so ChatActivity loads the url
 * with a GET.
 */
class GuestChatLogin(
    val username: String,
    val gender: Gender,
    val birthdate: LocalDate,
    val countryCode: String
) : ChatLoginInterface {
    private val rooms: MutableList<String> = mutableListOf()

    override val url: String
        get() = Uri.parse("https://www.chatsite.example/schat/").buildUpon()
            .appendQueryParameter("username", username)
            .appendQueryParameter("gender", gender.name)
            .appendQueryParameter("birthdate", birthdate.toString())
            .appendQueryParameter("country", countryCode)
            .appendQueryParameter("rooms", rooms.joinToString(","))
            .build().toString()

    override fun addRoom(room: String) {
        rooms.add(room)
    }
}
