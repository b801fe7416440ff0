package com.privolia.fcnandroid

const val LOGIN_INFO = "com.privolia.fcnandroid.LOGIN_INFO"
const val BACK_FROM_CREATING_ACCOUNT = "com.privolia.fcnandroid.BACK_FROM_CREATING_ACCOUNT"
/**
 * Guest login is refused once the stored count reaches this value.
 */
const val GUEST_LOGIN_LIMIT = 5
