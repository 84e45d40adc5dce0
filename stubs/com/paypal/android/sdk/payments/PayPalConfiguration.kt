// Stand-in for the PayPal SDK configuration (not served here): the settings are only kept.
package com.paypal.android.sdk.payments

import android.net.Uri
import java.io.Serializable

class PayPalConfiguration : Serializable {
    private val values = HashMap<String, String>()

    private fun put(key: String, value: Any) = apply { values[key] = value.toString() }

    fun environment(environment: String) = put("environment", environment)
    fun clientId(clientId: String) = put("client_id", clientId)
    fun merchantName(name: String) = put("merchant_name", name)
    fun merchantPrivacyPolicyUri(uri: Uri) = put("merchant_privacy_policy_uri", uri)
    fun merchantUserAgreementUri(uri: Uri) = put("merchant_user_agreement_uri", uri)
}
