/*
 * Exposes each TextValidator check as a String extension, so a caller writes value.isEmail()
 * instead of passing the string to the validator.
 */
package com.miretra.client.util.extension

import com.miretra.client.util.TextValidator

fun String.isPhone() = TextValidator.isPhone(this)
fun String.isPassword() = TextValidator.isPassword(this)
fun String.isEmail() = TextValidator.isEmail(this)
fun String.isLogin() = TextValidator.isLogin(this)
fun String.isUsername() = TextValidator.isUsername(this)
fun String.isVerificationCode() = TextValidator.isVerificationCode(this)
