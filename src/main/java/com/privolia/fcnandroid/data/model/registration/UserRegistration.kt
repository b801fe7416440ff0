/*
 * Carries sign-up fields; the LocalDate birth date is kept only in string form.
 */
package com.privolia.fcnandroid.data.model.registration

import org.joda.time.LocalDate

class UserRegistration(
    val username: String,
    val emailAddress: String,
    val password: String,
    val gender: String?,
    birthDate: LocalDate,
    val recaptchaToken: String
) {
    val birthDate: String =
        birthDate.toString() // ISO-8601 date string
}
