// Stand-in for the PayPal SDK confirmation (not served here): never created, since the stand-in never takes a payment.
package com.paypal.android.sdk.payments

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

class PaymentConfirmation internal constructor(val payment: PayPalPayment) : Parcelable {
    fun toJSONObject(): JSONObject = JSONObject().put("payment", payment.toJSONObject())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeSerializable(payment)
}
