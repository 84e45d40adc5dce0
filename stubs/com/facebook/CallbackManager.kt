// Stand-in for the Facebook Login SDK (not served here): routes the result of FacebookLoginActivity to the registered FacebookCallback.
package com.facebook

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInActivity
import com.facebook.login.LoginResult

class CallbackManager private constructor() {
    internal var callback: FacebookCallback<LoginResult>? = null

    /** Handles only the login screen's request code; cancel → onCancel, a token → onSuccess, else onError. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE) return false
        val token = data?.getStringExtra(GoogleSignInActivity.EXTRA_TOKEN)
        when {
            resultCode == Activity.RESULT_CANCELED -> callback?.onCancel()
            token != null -> callback?.onSuccess(LoginResult(AccessToken(token)))
            else -> callback?.onError(FacebookException("Facebook login failed"))
        }
        return true
    }

    object Factory {
        fun create() = CallbackManager()
    }

    companion object {
        const val REQUEST_CODE = 0xFB0
    }
}

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT?)
    fun onCancel()
    fun onError(error: FacebookException?)
}

class FacebookException(message: String?) : RuntimeException(message)

class AccessToken(val token: String)
