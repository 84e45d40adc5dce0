// Stand-in for the PayPal SDK background service (not served here): does nothing.
package com.paypal.android.sdk.payments

import android.app.Service
import android.content.Intent
import android.os.IBinder

class PayPalService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
