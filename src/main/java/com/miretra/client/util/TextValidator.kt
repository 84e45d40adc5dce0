package com.miretra.client.util

/**
 * Input rules:
 * - email: name@domain.tld (letters, digits, "._%+-" before "@");
 * - phone: optional "+", then 998 and nine digits (+998901234567);
 * - password: at least 6 characters;
 * - login: an email or a phone;
 * - username: 3 to 30 letters, digits, spaces, "_", "." or "-";
 * - verification code: 6 digits.
 */
object TextValidator {
    private val EMAIL = Regex("[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}")
    private val PHONE = Regex("\\+?998\\d{9}")
    private val USERNAME = Regex("[\\p{L}\\d _.-]{3,30}")
    private val CODE = Regex("\\d{6}")

    fun isEmail(text: String) = EMAIL.matches(text)

    fun isPhone(text: String) = PHONE.matches(text)

    fun isPassword(text: String) = text.length >= 6

    fun isLogin(text: String) = isEmail(text) || isPhone(text)

    fun isUsername(text: String) = USERNAME.matches(text)

    fun isVerificationCode(text: String) = CODE.matches(text)
}
