// Stand-in for the Google account picker (not served here): Continue (button1) returns "<provider>:<email>", Cancel (button2) or Back cancels.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

open class GoogleSignInActivity : Activity() {
    /** The Facebook stand-in shows the same screen for its own provider. */
    protected open val provider = "google"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The system property lets a test choose the account.
        val email = System.getProperty("miretra.stub.$provider.email", "guest.$provider@example.com")
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = email })
            addView(Button(context).apply {
                id = android.R.id.button1
                text = "Continue"
                setOnClickListener {
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_TOKEN, "$provider:$email"))
                    finish()
                }
            })
            addView(Button(context).apply {
                id = android.R.id.button2
                text = "Cancel"
                setOnClickListener { finish() }
            })
        })
    }

    companion object {
        const val EXTRA_TOKEN = "token"
    }
}
