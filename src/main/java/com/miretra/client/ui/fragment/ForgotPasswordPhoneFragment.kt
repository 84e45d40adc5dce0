/*
 * Phone-number step of a password-recovery flow, shown as a child of ForgotPasswordFragment and
 * reporting to it. The parent is found in initViews, which must run after inflation because every
 * listener is attached through rootView. Each edit goes through afterTextChanged, which rebuilds
 * phone and forwards it to the parent's onTextChanged. The IME GO action asks the parent to send
 * the request, and the email button switches the parent's page. When the field loses focus, phone
 * is checked with isPhone and the error label is shown if it fails.
 */
package com.miretra.client.ui.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.miretra.client.R
import com.miretra.client.util.extension.hideKeyboard
import com.miretra.client.util.extension.isPhone

import kotlinx.android.synthetic.main.fragment_forgot_password_phone.view.*

class ForgotPasswordPhoneFragment : Fragment(), TextWatcher {

    // Empty until text is typed while the field has focus; the focus-loss check and the parent
    // both read this value, not the live field text.
    private var phone: String = ""
    private lateinit var rootView: View
    private lateinit var forgotPasswordFragment: ForgotPasswordFragment


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_forgot_password_phone, container, false)

        initViews()

        return rootView
    }

    private fun initViews() {

        // Throws if this fragment is not hosted as a child of a ForgotPasswordFragment.
        forgotPasswordFragment = parentFragment as ForgotPasswordFragment

        rootView.field_phone_forgot_password.addTextChangedListener(this)

        rootView.btn_go_email.setOnClickListener {

            // Switches the parent to its page at index 0.
            forgotPasswordFragment.changeCurrentPage(0)

        }

        // Touching the background hides the keyboard; returning true consumes the touch, so the
        // layout itself gets no further handling of it.
        rootView.layout_parent_forgot_password_phone.setOnTouchListener { view, motionEvent ->
            activity?.hideKeyboard()
            return@setOnTouchListener true

        }





        rootView.field_phone_forgot_password.setOnEditorActionListener { textView, actionId, keyEvent ->

            if (actionId == EditorInfo.IME_ACTION_GO) {
                forgotPasswordFragment.onSendRequest()
            }
            // Reports the action as handled only for GO, so the IME keeps its default behaviour
            // for any other action.
            return@setOnEditorActionListener EditorInfo.IME_ACTION_GO == actionId
        }


        rootView.field_phone_forgot_password.setOnFocusChangeListener { view, isFocused ->

            if (isFocused) {
                rootView.label_phone_forgot_password.isErrorEnabled = false
                rootView.label_phone_forgot_password.error = null
                // Throws if the fragment is detached when focus changes.
                rootView.field_phone_forgot_password.setTextColor(ContextCompat.getColor(context!!, R.color.text_primary_dark))

            } else {

                // A valid number returns without setting an error, which leaves the state cleared
                // on focus gain.
                if (phone.isPhone()) {
                    return@setOnFocusChangeListener
                }

                rootView.label_phone_forgot_password.isErrorEnabled = true
                rootView.label_phone_forgot_password.error = resources.getString(R.string.error_phone)
                rootView.field_phone_forgot_password.setTextColor(ContextCompat.getColor(context!!, R.color.error))
            }

        }

    }

    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

    override fun afterTextChanged(s: Editable?) {

        // The masked field holds only the local digits; the country code is prepended here
        if (rootView.field_phone_forgot_password.isFocused) {
            // For example, rawText "123" gives phone "+998123"; edits made without focus leave
            // phone unchanged.
            phone = "+998${rootView.field_phone_forgot_password.rawText}"

        }
        // Forwarded on every edit, even unfocused ones, so the parent receives the last value
        // built while focused.
        forgotPasswordFragment.onTextChanged(phone)

    }

    companion object {

        fun newInstance(): Fragment {

            return ForgotPasswordPhoneFragment()
        }
    }
}
