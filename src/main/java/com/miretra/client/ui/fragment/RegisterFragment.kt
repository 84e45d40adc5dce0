/*
 * Runs a registration screen that collects a username, a login (an email or a phone number) and a
 * password, checks them as they are typed and sends them through RegisterViewModel. The shared
 * flags isLoading and hasNetwork, together with the three field checks, decide whether the
 * register button is enabled, and changeFabState recomputes that after every text edit,
 * connectivity change and loading toggle. After a response with no error message, the screen is
 * replaced in the auth container by a success screen when the login is an email, or by a phone
 * confirmation screen otherwise.
 */
package com.miretra.client.ui.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.google.android.material.textfield.TextInputEditText
import com.miretra.client.R
import com.miretra.client.util.ConnectionLiveData
import com.miretra.client.util.TextValidator
import com.miretra.client.util.extension.hideKeyboard
import com.miretra.client.util.extension.isEmail
import com.miretra.client.util.extension.isLogin
import com.miretra.client.util.extension.isPassword
import com.miretra.client.util.extension.isUsername
import com.miretra.client.util.extension.setVisible
import com.miretra.client.viewmodel.RegisterViewModel

import kotlinx.android.synthetic.main.fragment_register.view.*

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The fragment is its own TextWatcher, so one listener serves all three fields and
 * afterTextChanged uses focus to tell which field was edited.
 */
class RegisterFragment : Fragment(), TextWatcher {

    companion object {
        fun newInstance(): Fragment {
            return RegisterFragment()
        }
    }

    /**
     * Resolved lazily through Koin; its errorMessage is read after the register callback to choose
     * between a toast and navigation.
     */
    private val viewModel: RegisterViewModel by viewModel()
    private lateinit var rootView: View
    /**
     * True from register() until onResponse(), which keeps the button disabled so a second tap
     * cannot send another request while one is pending.
     */
    private var isLoading = false
    /**
     * Starts false, so the button stays disabled until ConnectionLiveData reports a connection.
     */
    private var hasNetwork = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // rootView must be set before initViews(), because every helper reads it and an unset
        // lateinit would throw.
        rootView = inflater.inflate(R.layout.fragment_register, container, false)
        initViews()
        return rootView
    }

    private fun initViews() {
        // Resize mode shrinks the layout above the soft keyboard instead of letting the keyboard
        // cover the fields.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Needed for onOptionsItemSelected to receive the toolbar's home arrow.
        setHasOptionsMenu(true)
        // Touching the background hides the keyboard, and returning true consumes the touch.
        rootView.layout_parent_register.setOnTouchListener { _, _ ->
            activity?.hideKeyboard()
            true
        }

        rootView.fab_register.setOnClickListener { register() }

        configTextFields()
        // The observer is tied to this fragment's lifecycle; a null emission counts as no
        // connection, which shows the no-internet group and disables the button.
        ConnectionLiveData(requireContext()).observe(this, Observer {
            hasNetwork = it?.isConnected ?: false
            rootView.group_no_internet_register.setVisible(!hasNetwork)
            changeFabState()
        })
        // The initial call disables the button before any emission or typing, since the fields
        // start empty and hasNetwork is false.
        changeFabState()
    }

    private fun configTextFields() {
        getTextFields().forEach { it?.addTextChangedListener(this) }
        // The username is checked only when the field loses focus; regaining focus clears the
        // error and restores the normal colour while the user edits.
        rootView.field_username_register.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                val username = rootView.field_username_register.text.toString().trim()
                if (hasFocus) {
                    rootView.label_username_register.error = null
                    rootView.label_username_register.isErrorEnabled = false
                    rootView.field_username_register.setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.text_primary_dark)
                    )
                } else if (!username.isUsername()) {
                    rootView.label_username_register.isErrorEnabled = true
                    rootView.label_username_register.error = resources.getString(
                        R.string.error_username
                    )
                    rootView.field_username_register.setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.error)
                    )
                }
            }

        // The login follows the same pattern: the error is cleared on focus and the check runs
        // only on focus loss.
        rootView.field_login_register.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                val login = rootView.field_login_register.text.toString()
                if (hasFocus) {
                    rootView.label_login_register.error = null
                    rootView.label_login_register.isErrorEnabled = false
                    rootView.field_login_register.setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.text_primary_dark)
                    )
                } else if (!login.isLogin()) {
                    rootView.label_login_register.isErrorEnabled = true
                    rootView.label_login_register.error = resources.getString(
                        R.string.error_login
                    )
                    rootView.field_login_register.setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.error)
                    )
                }
            }
        // The keyboard action on the password field submits only when all checks pass; it reports
        // the event as handled only for IME_ACTION_GO.
        rootView.field_password_register.setOnEditorActionListener { _, actionId, _ ->
            if (isValidCredentials()) register()
            actionId == EditorInfo.IME_ACTION_GO
        }
    }

    /**
     * Order is username, login, password; entries are nullable, so callers use safe calls.
     */
    private fun getTextFields(): Array<TextInputEditText?> {
        return arrayOf(
            rootView.field_username_register, rootView.field_login_register,
            rootView.field_password_register
        )
    }

    /**
     * Showing progress first sets isLoading, which disables the button before the request starts.
     */
    private fun register() {
        activity?.hideKeyboard()
        setLoadingProgressVisible(true)
        // Username and login are trimmed before validation and sending; the password is used
        // exactly as typed.
        val username = rootView.field_username_register.text.toString().trim()
        val login = rootView.field_login_register.text.toString().trim()
        val password = rootView.field_password_register.text.toString()
        viewModel.register(username, login, password) {
            onResponse()
        }
    }

    /**
     * Progress is hidden first so the button state is recomputed whether the request failed or
     * succeeded.
     */
    private fun onResponse() {
        setLoadingProgressVisible(false)
        // A non-null error message shows a toast and leaves the user on this screen with the
        // entered values.
        viewModel.errorMessage?.let { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        } ?: run {
            val login = rootView.field_login_register.text.toString().trim()

            // The trimmed login is read again here, so an email goes to the success screen and
            // anything else is treated as a phone number.
            if (login.isEmail()) {
                val successMessageFragment = SuccessMessageFragment.newInstance()
                successMessageFragment.arguments = Bundle().apply {
                    putInt("type", 0)
                }
                // When the fragment is detached, fragmentManager is null and no navigation
                // happens; commitAllowingStateLoss lets the replace run even after state has been
                // saved.
                fragmentManager?.apply {
                    beginTransaction()
                        .replace(R.id.fragment_container_auth, successMessageFragment)
                        .commitAllowingStateLoss()
                }
            } else {
                val confirmPhoneFragment = ConfirmPhoneFragment.newInstance()
                confirmPhoneFragment.arguments = Bundle().apply {
                    // The trimmed login is passed under the key "phone" for the confirmation
                    // screen.
                    putString("phone", login)
                }
                fragmentManager?.apply {
                    beginTransaction()
                        .replace(R.id.fragment_container_auth, confirmPhoneFragment)
                        .commitAllowingStateLoss()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                activity?.hideKeyboard()
                activity?.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The toolbar is installed on every resume; the cast throws a ClassCastException if the host
     * is not an AppCompatActivity.
     */
    override fun onResume() {
        super.onResume()
        (activity as AppCompatActivity).setSupportActionBar(rootView.toolbar_register)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    /**
     * isLoading is set before changeFabState, so the recomputation sees the new value.
     */
    private fun setLoadingProgressVisible(isVisible: Boolean) {
        isLoading = isVisible
        rootView.group_progress_register.setVisible(isVisible)
        changeFabState()
    }

    /**
     * The username has no live check here; the login gets a check icon at its right edge while
     * valid, and the password shows its error live. changeFabState runs after an edit in any
     * field.
     */
    override fun afterTextChanged(s: Editable?) {
        if (rootView.field_login_register.isFocused) {
            val value = rootView.field_login_register.text.toString().trim()
            if (TextValidator.isLogin(value)) {
                rootView.field_login_register.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_check,
                    0
                )
            } else {
                rootView.field_login_register.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    0,
                    0
                )
            }
        }

        if (rootView.field_password_register.isFocused) {
            val value = rootView.field_password_register.text.toString()
            if (TextValidator.isPassword(value)) {
                rootView.label_password_register.error = null
                rootView.field_password_register.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.text_primary_dark)
                )
            } else {
                rootView.label_password_register.error = resources.getString(
                    R.string.error_password
                )
                rootView.field_password_register.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.error)
                )
            }
        }
        changeFabState()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * The button is dimmed to 0.54 alpha when disabled and made fully opaque when enabled.
     */
    private fun changeFabState() {
        val isValid = isValidCredentials()
        rootView.fab_register.apply {
            isEnabled = isValid
            isClickable = isValid
            alpha = if (isValid) 1f else 0.54f
        }
    }

    /**
     * The button enables only when the trimmed username and login and the untrimmed password pass,
     * the network is up and no request is running.
     */
    private fun isValidCredentials(): Boolean {
        val username = rootView.field_username_register.text.toString().trim()
        val login = rootView.field_login_register.text.toString().trim()
        val password = rootView.field_password_register.text.toString()
        return username.isUsername() && login.isLogin() && password.isPassword() && hasNetwork && !isLoading
    }
}
