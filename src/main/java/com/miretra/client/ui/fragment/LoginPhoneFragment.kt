/*
 * Phone-and-password page of the login pager. One text watcher serves both fields: it rebuilds the
 * full phone number or the password, validates it and hands both current values to the parent
 * LoginFragment after every edit. Which field changed is decided by focus. Keyboard actions move
 * from the phone field to the password field, then ask the parent to log in. The phone error is
 * judged when the field loses focus; the password error is judged on each edit.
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
import kotlinx.android.synthetic.main.fragment_login_phone.view.*

/**
 * The phone page of LoginFragment's pager, the twin of LoginEmailFragment. The masked field holds
 * the local digits; the +998 country code is prepended to them.
 */
class LoginPhoneFragment : Fragment(), TextWatcher {

    // isValidPhone decides whether leaving the phone field shows its error; both flags start
    // false.
    private var isValidPhone = false
    private var isValidPassword = false
    // The last values handed to LoginFragment; they stay empty until the user types into the
    // matching field.
    private var phone = ""
    private var password = ""
    private lateinit var rootView: View
    private lateinit var loginFragment: LoginFragment

    // Text put into a field that has no focus matches neither branch and is not read. For example,
    // typing 901234567 into the mask gives phone "+998901234567", which TextValidator.isPhone
    // accepts.
    override fun afterTextChanged(s: Editable?) {
        if (rootView.field_phone_login.isFocused) {
            phone = "+998${rootView.field_phone_login.rawText}"
            isValidPhone = TextValidator.isPhone(phone)
        } else if (rootView.field_password_phone_login.isFocused) {
            password = s.toString()
            isValidPassword = TextValidator.isPassword(password)
            if (isValidPassword) {
                rootView.label_password_phone_login.error = null
                rootView.field_password_phone_login.setTextColor(ContextCompat.getColor(context!!, R.color.text_primary_dark))
            } else {
                rootView.label_password_phone_login.error = resources.getString(R.string.error_password)
                rootView.field_password_phone_login.setTextColor(ContextCompat.getColor(context!!, R.color.error))
            }
        }
        // This runs even when neither field is focused, passing the unchanged values to the
        // parent.
        loginFragment.onTextChanged(phone, password)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_login_phone, container, false)
        // Resize mode shrinks the window above the soft keyboard instead of letting the keyboard
        // cover the fields.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        initViews()
        return rootView
    }

    private fun initViews() {
        // The parent fragment must be a LoginFragment; hosted anywhere else, this cast throws
        // while the view is being created.
        loginFragment = parentFragment as LoginFragment
        rootView.field_phone_login.addTextChangedListener(this)
        rootView.field_password_phone_login.addTextChangedListener(this)
        // Switches the parent's pager to page 0.
        rootView.btn_go_email.setOnClickListener { loginFragment.changeCurrentPage(0) }
        // Touching the background hides the keyboard, and returning true consumes that touch.
        rootView.layout_parent_login_phone.setOnTouchListener { v, event ->
            activity?.hideKeyboard()
            true
        }
        rootView.field_phone_login.setOnEditorActionListener { view, id, _ ->
            if (id == EditorInfo.IME_ACTION_NEXT) {
                rootView.field_password_phone_login.requestFocus()
            }
            // Only the Next action is consumed; any other action keeps its default handling.
            return@setOnEditorActionListener EditorInfo.IME_ACTION_NEXT == id
        }
        rootView.field_password_phone_login.setOnEditorActionListener { view, id, _ ->
            if (id == EditorInfo.IME_ACTION_GO) {
                loginFragment.onLogin()
            }
            // Go on the password keyboard asks the parent to log in; other actions are not
            // consumed.
            return@setOnEditorActionListener EditorInfo.IME_ACTION_GO == id
        }
        // Focus or a valid number clears the error. Leaving the field with an invalid number shows
        // error_phone in red, and so does leaving it untouched, because the phone is still empty.
        rootView.field_phone_login.setOnFocusChangeListener { view, isFocus ->
            if (isFocus || isValidPhone) {
                rootView.label_phone_login.error = null
                rootView.label_phone_login.isErrorEnabled = false
                rootView.field_phone_login.setTextColor(ContextCompat.getColor(context!!, R.color.text_primary_dark))
            } else {
                rootView.label_phone_login.isErrorEnabled = true
                rootView.label_phone_login.error = resources.getString(R.string.error_phone)
                rootView.field_phone_login.setTextColor(ContextCompat.getColor(context!!, R.color.error))
            }
        }
    }

    companion object {

        fun newInstance(): Fragment {
            return LoginPhoneFragment()
        }
    }
}
