// Stand-in for the Facebook Login SDK (not served here): starts FacebookLoginActivity for CallbackManager.REQUEST_CODE.
package com.facebook.login

import android.content.Intent
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback

class LoginManager private constructor() {
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbackManager.callback = callback
    }

    /**
     * The permissions are ignored here, unlike the Facebook SDK, which requests them at login.
     */
    fun logInWithReadPermissions(fragment: Fragment, permissions: Collection<String>) {
        fragment.startActivityForResult(
            Intent(fragment.requireContext(), FacebookLoginActivity::class.java),
            CallbackManager.REQUEST_CODE
        )
    }

    companion object {
        private val instance = LoginManager()
        fun getInstance() = instance
    }
}

class LoginResult(val accessToken: AccessToken)
