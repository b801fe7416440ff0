package com.privolia.fcnandroid.common

/**
 * A room as the list_rooms API returns it.
 */
data class ChatRoom(
    val name: String,
    val channel: String,
    val topic: String,
    val userCount: Int
)
