// Stand-in for the Facebook login screen (not served here): the Google stand-in's screen, returning "facebook:<email>".
package com.facebook.login

import com.google.android.gms.auth.api.signin.GoogleSignInActivity

class FacebookLoginActivity : GoogleSignInActivity() {
    override val provider = "facebook"
}
