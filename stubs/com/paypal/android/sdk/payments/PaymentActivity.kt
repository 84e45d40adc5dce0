// Stand-in for the PayPal SDK payment screen (not served here): takes no payment and always finishes cancelled (unpaid).
package com.paypal.android.sdk.payments

import android.app.Activity
import android.os.Bundle

class PaymentActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
