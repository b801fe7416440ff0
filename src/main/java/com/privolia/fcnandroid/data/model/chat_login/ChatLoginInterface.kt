package com.privolia.fcnandroid.data.model.chat_login

import java.io.Serializable

/**
 * Login details handed from the login screens through RoomSelectActivity to ChatActivity.
 */
interface ChatLoginInterface : Serializable {
    /** The chat page this login opens. */
    val url: String

    fun addRoom(room: String)
}
