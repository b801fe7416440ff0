package com.privolia.fcnandroid.data.model.chat_login

/**
 * One row of the room list, numbered from 1.
 */
class RoomListItem {
    var position: Int = 0
    var name: String = ""
    var channel: String = ""
    var topic: String = ""
    var userCount: Int = 0
}
