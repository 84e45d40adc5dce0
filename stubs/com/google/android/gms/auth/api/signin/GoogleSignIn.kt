// Stand-in for Google Sign-In (not served here): GoogleSignInActivity hands back the token "google:<email>".
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

object GoogleSignIn {
    /** Status code of a sign-in the user cancelled. */
    const val SIGN_IN_CANCELLED = 16

    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context)

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val token = data?.getStringExtra(GoogleSignInActivity.EXTRA_TOKEN)
            ?: return Task(null, ApiException(SIGN_IN_CANCELLED))
        return Task(GoogleSignInAccount(token))
    }
}

class GoogleSignInAccount(val idToken: String?)

class GoogleSignInClient(private val context: Context) {
    val signInIntent: Intent
        get() = Intent(context, GoogleSignInActivity::class.java)
}

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        /**
         * The server client id is ignored here, unlike Google Sign-In, whose Builder records it so
         * that sign-in returns an ID token for that server.
         */
        fun requestIdToken(serverClientId: String) = this
        fun requestEmail() = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}
