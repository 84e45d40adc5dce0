// Stand-in for the PayPal SDK payment request (not served here): a plain value.
package com.paypal.android.sdk.payments

import org.json.JSONObject
import java.io.Serializable
import java.math.BigDecimal

class PayPalPayment(
    val amount: BigDecimal,
    val currencyCode: String,
    val shortDescription: String,
    val paymentIntent: String
) : Serializable {
    fun toJSONObject(): JSONObject = JSONObject()
        .put("amount", amount.toPlainString())
        .put("currency_code", currencyCode)
        .put("short_description", shortDescription)
        .put("intent", paymentIntent)
}
