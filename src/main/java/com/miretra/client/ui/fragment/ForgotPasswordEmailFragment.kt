/*
 * Email page of a password-recovery flow, hosted as a child of ForgotPasswordFragment and
 * forwarding its events to that parent. The fragment is its own TextWatcher: while the field is
 * focused it keeps the trimmed text in email and reports it to the parent on every change. The
 * button switches the parent to page 1, and the keyboard GO action asks the parent to send the
 * request. Focus changes drive validation: losing focus checks email with isEmail and shows an
 * error in red, while gaining focus clears that error.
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
import com.miretra.client.util.extension.isEmail
import kotlinx.android.synthetic.main.fragment_forgot_password_email.view.*

class ForgotPasswordEmailFragment : Fragment(), TextWatcher {

    // Set in initViews from parentFragment, so it is available only after onCreateView has run.
    private lateinit var forgotPasswordFragment: ForgotPasswordFragment
    private lateinit var rootView: View
    private var email: String = ""


    private fun initViews() {
        // The cast fails if this fragment is not a child of ForgotPasswordFragment.
        forgotPasswordFragment = parentFragment as ForgotPasswordFragment

        rootView.field_email_forgot_password.addTextChangedListener(this)

        rootView.btn_go_phone.setOnClickListener { forgotPasswordFragment.changeCurrentPage(1) }

        // Returning true consumes every touch on the background, so tapping outside the field only
        // hides the keyboard.
        rootView.layout_parent_forgot_password_email.setOnTouchListener { _, _ ->
            activity?.hideKeyboard()
            true
        }

        rootView.field_email_forgot_password.setOnEditorActionListener { _, actionId, _ ->
            if (EditorInfo.IME_ACTION_GO == actionId) forgotPasswordFragment.onSendRequest()
            // Returns true only for GO, so other editor actions keep their default handling.
            EditorInfo.IME_ACTION_GO == actionId
        }

        rootView.field_email_forgot_password.setOnFocusChangeListener { view, isFocused ->
            if (isFocused) {
                rootView.label_email_forgot_password.isErrorEnabled = false
                rootView.label_email_forgot_password.error = null
                rootView.field_email_forgot_password.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.text_primary_dark
                    )
                )
            } else {
                // Validates the stored email rather than the field's current text.
                if (!this.email.isEmail()) {
                    rootView.label_email_forgot_password.isErrorEnabled = true
                    rootView.label_email_forgot_password.error =
                        resources.getString(R.string.error_email)
                    rootView.field_email_forgot_password.setTextColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.error
                        )
                    )
                }
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(editable: Editable?) {
        // email changes only while the field has focus, so a text change made without focus leaves
        // it as it was, yet the parent is still notified with that older value.
        if (rootView.field_email_forgot_password.isFocused)
            this.email = editable.toString().trim()
        forgotPasswordFragment.onTextChanged(this.email)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_forgot_password_email, container, false)

        initViews()

        return rootView
    }


    companion object {
        fun newInstance(): Fragment = ForgotPasswordEmailFragment()
    }
}
