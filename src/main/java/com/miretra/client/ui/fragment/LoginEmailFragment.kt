/*
 * Collects an email and password for sign-in inside a parent LoginFragment, checks each with
 * TextValidator and passes both values to the parent after every edit. One TextWatcher instance
 * serves both fields, so afterTextChanged uses focus to tell which field changed. Password errors
 * appear while typing, but email errors appear only when the email field loses focus. The parent
 * handles page switching and login; this fragment keeps only the latest values and validity flags.
 */
package com.miretra.client.ui.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.miretra.client.R
import com.miretra.client.util.TextValidator
import com.miretra.client.util.extension.hideKeyboard
import kotlinx.android.synthetic.main.fragment_login_email.view.*

class LoginEmailFragment : Fragment(), TextWatcher {

    // Set only in afterTextChanged; isValidEmail also decides whether the email error is shown
    // when focus leaves the field.
    private var isValidEmail = false
    private var isValidPassword = false
    // Latest trimmed email and raw password, always sent to the parent together.
    private var email = ""
    private var password = ""
    private lateinit var rootView: View
    private lateinit var loginFragment: LoginFragment

    override fun afterTextChanged(s: Editable?) {
        // If neither field has focus, as with text set in code, no value or flag changes, but the
        // parent is still called with the old values.
        if (rootView.field_email_login.isFocused) {
            // Trimming means surrounding spaces never reach the validator; the password is kept
            // exactly as typed.
            email = s.toString().trim()
            isValidEmail = TextValidator.isEmail(email)
        } else if (rootView.field_password_email_login.isFocused) {
            password = s.toString()
            isValidPassword = TextValidator.isPassword(password)
            if (isValidPassword) {
                rootView.label_password_email_login.error = null
                rootView.field_password_email_login.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.text_primary_dark
                    )
                )
            } else {
                rootView.label_password_email_login.error = resources.getString(R.string.error_password)
                rootView.field_password_email_login.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.error
                    )
                )
            }
        }
        loginFragment.onTextChanged(email, password)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_login_email, container, false)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // initViews reads rootView, so it must run after the inflation above.
        initViews()
        return rootView
    }

    private fun initViews() {
        // This cast throws if the fragment is not hosted by a LoginFragment.
        loginFragment = parentFragment as LoginFragment
        rootView.field_email_login.addTextChangedListener(this)
        rootView.field_password_email_login.addTextChangedListener(this)
        rootView.btn_go_phone.setOnClickListener { loginFragment.changeCurrentPage(1) }
        // Tapping outside the fields dismisses the keyboard
        rootView.layout_parent_login_email.setOnTouchListener { v, event ->
            activity?.hideKeyboard()
            // Returning true consumes the touch, so the layout gets no further handling of it.
            true
        }
        rootView.field_email_login.setOnEditorActionListener { view, id, _ ->
            if (id == EditorInfo.IME_ACTION_NEXT) {
                rootView.field_password_email_login.requestFocus()
            }
            // Returns true only for the handled action, so other actions fall through to the
            // keyboard's default handling.
            return@setOnEditorActionListener EditorInfo.IME_ACTION_NEXT == id
        }
        rootView.field_password_email_login.setOnEditorActionListener { view, id, _ ->
            if (id == EditorInfo.IME_ACTION_GO) {
                // The GO action on the password field starts login through the parent, whatever
                // the validity flags are.
                loginFragment.onLogin()
            }
            return@setOnEditorActionListener EditorInfo.IME_ACTION_GO == id
        }
        rootView.field_email_login.setOnFocusChangeListener { view, isFocus ->
            if (isFocus || isValidEmail) {
                rootView.label_email_login.error = null
                rootView.label_email_login.isErrorEnabled = false
                rootView.field_email_login.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.text_primary_dark
                    )
                )
            } else {
                rootView.label_email_login.isErrorEnabled = true
                rootView.label_email_login.error = resources.getString(R.string.error_email)
                rootView.field_email_login.setTextColor(ContextCompat.getColor(context!!, R.color.error))
            }
        }
    }

    companion object {

        /**
         * Returns a new instance with no arguments; the parent is found later through
         * parentFragment.
         */
        fun newInstance(): Fragment {
            return LoginEmailFragment()
        }
    }
}
