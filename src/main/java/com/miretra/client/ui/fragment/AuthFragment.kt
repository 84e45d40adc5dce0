/*
 * Shows the sign-in entry screen and sends the user on by one of five routes: guest access, the
 * login or register fragment, Google sign-in or Facebook login. The login and register routes
 * replace this fragment inside the auth container. The Google and Facebook routes start an
 * external activity whose result comes back through onActivityResult. That result becomes a token
 * for the view model, and onResponse then opens MainActivity or shows the error. onCreateView must
 * run first, since it sets rootView and, through initViews, the sign-in clients that later clicks
 * and results depend on.
 */
package com.miretra.client.ui.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.miretra.client.R
import com.miretra.client.ui.activity.MainActivity
import com.miretra.client.util.extension.loge
import com.miretra.client.util.extension.toast
import com.miretra.client.viewmodel.AuthViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import timber.log.Timber

class AuthFragment : Fragment(), View.OnClickListener {
    companion object {
        // The toolbar navigation button has no id of its own
        private const val TOOLBAR_NAV_ID = -1
        /**
         * Request code that marks the Google sign-in result in onActivityResult; results with any
         * other code reach only the Facebook callback manager.
         */
        private const val RC_SIGN_IN = 9001
    }

    /**
     * Resolved through Koin only on first access, which happens when a social login succeeds.
     */
    private val viewModel: AuthViewModel by lazy {
        getViewModel(AuthViewModel::class)
    }

    /**
     * Inflated in onCreateView before initViews runs; every view lookup reads from it, so using it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var rootView: View

    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Created in initFacebook and fed every activity result, so the Facebook SDK can deliver its
     * outcome to facebookCallback.
     */
    private lateinit var callbackManager: CallbackManager

    /**
     * Finishing the host activity after starting MainActivity keeps Back from returning to this
     * screen.
     */
    private fun continueAsGuest() {
        startActivity(Intent(activity, MainActivity::class.java))
        activity?.finish()
    }

    /**
     * All four buttons share this fragment as their click listener, and onClick tells them apart
     * by id.
     */
    private fun getButtons() = arrayOf(
        rootView.findViewById<Button>(R.id.btn_login_welcome),
        rootView.findViewById(R.id.btn_register_welcome),
        rootView.findViewById(R.id.btn_google_welcome),
        rootView.findViewById(R.id.btn_facebook_welcome)
    )

    /**
     * getResult throws ApiException when sign-in did not complete, which shows a toast; a null
     * account or a missing id token quietly makes no call.
     */
    private fun handleGoogleLoginResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            account?.idToken?.let { viewModel.loginWithGoogle(it, ::onResponse) }
        } catch (e: ApiException) {
            toast(requireContext(), R.string.google_login_failed)
            Timber.e(e)
        }
    }

    /**
     * Called only after onActivityResult hands the result to callbackManager.
     */
    private val facebookCallback = object : FacebookCallback<LoginResult> {
        override fun onCancel() {
            Toast.makeText(
                context,
                getString(R.string.facebook_login_cancelled),
                Toast.LENGTH_LONG
            ).show()
        }

        override fun onError(e: FacebookException?) {
            Toast.makeText(context, e?.message.toString(), Toast.LENGTH_LONG).show()
        }

        override fun onSuccess(result: LoginResult?) {
            // The view model gets the access token string; a null result or token makes no call.
            result?.accessToken?.token?.let { viewModel.loginWithFacebook(it, ::onResponse) }
        }
    }

    /**
     * Registering on the shared LoginManager instance ties its login results to this fragment's
     * callback manager.
     */
    private fun initFacebook() {
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback)
    }

    private fun initGoogle() {
        // Requesting an id token for the server client id is what fills idToken; without it,
        // handleGoogleLoginResult would have nothing to pass on.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.server_client_id))
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(activity!!, gso)
    }

    private fun initViews() {
        rootView.findViewById<Toolbar>(R.id.toolbar_welcome)
            .setNavigationOnClickListener(this)
        getButtons().forEach { it.setOnClickListener(this) }
        initGoogle()
        initFacebook()
        setTextTermOfService()
    }

    private fun loginWithFacebook() {
        // Passing the fragment as the caller routes the login result back to this fragment's
        // onActivityResult.
        LoginManager.getInstance()
            .logInWithReadPermissions(this, listOf("email", "public_profile"))
    }

    private fun loginWithGoogle() {
        val signInIntent: Intent = googleSignInClient.signInIntent
        // The result returns under RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    /**
     * Shared completion callback for both social logins: a null or empty errorMessage counts as
     * success.
     */
    private fun onResponse() {
        val error = viewModel.errorMessage
        if (error.isNullOrEmpty())
            showMain()
        else Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
    }

    /**
     * ActivityNotFoundException means no installed app can handle the view intent; any other
     * exception is only logged.
     */
    private fun openLink(link: String) {
        val uri = Uri.parse(link)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            requireActivity().startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            toast(requireContext(), "Page Not Found. Please try again!")
        } catch (e: Exception) {
            loge("HelpFragment: ${e.message}")
        }
    }

    private fun setTextTermOfService() {
        val termAuthentication = getString(R.string.agreement_authentication)
        val termOfService = getString(R.string.term_of_service)
        val privacyPolicy = getString(R.string.privacy_policy)
        val and = getString(R.string.and)
        val condition = "$termAuthentication $termOfService $and $privacyPolicy"
        val ss = SpannableString(condition)
        val clickableTermOfService = object : ClickableSpan() {
            override fun onClick(p0: View) {
                openLink("https://books.example/our/terms/uz")
            }

            // Overrides the default link paint so the link is white and underlined.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.WHITE
                ds.isUnderlineText = true
            }
        }
        val clickablePrivacyPolicy = object : ClickableSpan() {
            override fun onClick(p0: View) {
                openLink("https://books.example/our/policy/uz")
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.WHITE
                ds.isUnderlineText = true
            }
        }
        ss.setSpan(
            clickableTermOfService,
            condition.indexOf(termOfService),
            condition.indexOf(termOfService) + termOfService.length,
            SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The privacy span runs from its start to the end of the string because that text is the
        // last piece.
        ss.setSpan(
            clickablePrivacyPolicy,
            condition.indexOf(privacyPolicy),
            condition.length,
            SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // LinkMovementMethod is needed for taps to reach the spans' onClick; the transparent
        // highlight hides the pressed background.
        rootView.findViewById<TextView>(R.id.txt_term_of_use).apply {
            text = ss
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = Color.TRANSPARENT
        }
    }

    private fun showLogin() {
        val fragment = LoginFragment.newInstance()
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        // Added to the back stack so Back returns here; commitAllowingStateLoss avoids the
        // exception raised when committing after state is saved.
        transaction.replace(
            R.id.fragment_container_auth,
            fragment
        ).addToBackStack(null).commitAllowingStateLoss()
    }

    private fun showMain() {
        val intent = Intent(activity, MainActivity::class.java)
        activity?.startActivity(intent)
        activity?.finish()
    }

    private fun showRegister() {
        val fragment = RegisterFragment.newInstance()
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        transaction.replace(
            R.id.fragment_container_auth,
            fragment
        ).addToBackStack(null).commitAllowingStateLoss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is offered to the Facebook callback manager first; only RC_SIGN_IN is read
        // as a Google result.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleLoginResult(task)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The navigation button reports View.NO_ID (-1), which matches TOOLBAR_NAV_ID.
            TOOLBAR_NAV_ID -> continueAsGuest()
            R.id.btn_login_welcome -> showLogin()
            R.id.btn_register_welcome -> showRegister()
            R.id.btn_google_welcome -> loginWithGoogle()
            R.id.btn_facebook_welcome -> loginWithFacebook()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_auth, container, false)
        initViews()
        return rootView
    }
}
