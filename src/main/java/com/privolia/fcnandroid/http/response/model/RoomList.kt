/*
 * Holds the rooms list that Gson fills from a room-list reply.
 */
package com.privolia.fcnandroid.http.response.model

import com.privolia.fcnandroid.common.ChatRoom

data class RoomList(val rooms: List<ChatRoom>)
