package com.privolia.fcnandroid.data.model.chat_login

/**
 * The spinners show the constant names, so the selected text maps back through valueOf.
 */
enum class Gender {
    MALE,
    FEMALE
}
