/*
 * The two payment types, which select the logo, hints and submit path.
 */
package com.miretra.client.ui.fragment.payment

enum class PaymentTypes {PAYME, PAYPAL}
