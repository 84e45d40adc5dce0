/*
 * Lets the user set a new password for the phone number passed in the "phone" argument, and sends
 * both to NewPasswordViewModel. Password edits, network changes and the loading flag each call
 * changeFabState, which enables the floating action button only while the password is valid, the
 * device is online and no request is running. Submitting shows the progress group and calls
 * setNewPassword with onResponse as its callback. On success the auth container switches to
 * SuccessMessageFragment; otherwise the view model's error message is shown in a toast.
 */
package com.miretra.client.ui.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.miretra.client.R
import com.miretra.client.util.ConnectionLiveData
import com.miretra.client.util.TextValidator
import com.miretra.client.util.extension.hideKeyboard
import com.miretra.client.util.extension.isPassword
import com.miretra.client.util.extension.setVisible
import com.miretra.client.viewmodel.NewPasswordViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel

class NewPasswordFragment : Fragment(), TextWatcher {

    private lateinit var rootView: View

    /**
     * True from submit until onResponse, so the FAB stays disabled while a request is running.
     */
    private var isLoading = false
    /**
     * Starts false, so nothing can be submitted until ConnectionLiveData first reports a
     * connection.
     */
    private var hasNetwork = false

    /**
     * Read once from the arguments in initViews; becomes "" when the argument is missing.
     */
    private var phone: String = ""
    /**
     * Mirrors the field's text; afterTextChanged updates it on every edit.
     */
    private var password: String = ""

    private val viewModel: NewPasswordViewModel by lazy {
        getViewModel<NewPasswordViewModel>()
    }

    companion object {
        fun newInstance(): Fragment {
            return NewPasswordFragment()
        }
    }

    /**
     * Recomputes the button from isValidCredentials; call it after any change to password,
     * hasNetwork or isLoading.
     */
    private fun changeFabState() {
        val isValid = isValidCredentials()

        val fab = rootView.findViewById<FloatingActionButton>(R.id.fab_new_password)
        fab.isEnabled = isValid
        fab.isClickable = isValid
        // For example, a valid password while offline gives isValid false, so the button is
        // disabled and drawn at 0.54 alpha.
        fab.alpha = if (isValid) 1.0f else 0.54f
    }

    private fun initViews() {
        // With SOFT_INPUT_ADJUST_RESIZE the window shrinks when the keyboard opens, so the layout
        // is not covered by it.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        phone = arguments?.getString("phone") ?: ""

        // Touching the background hides the keyboard; returning true consumes the touch.
        rootView.findViewById<ConstraintLayout>(R.id.layout_parent_new_password)
            .setOnTouchListener { v, event -> activity?.hideKeyboard();true }

        rootView.findViewById<TextInputEditText>(R.id.field_new_password).addTextChangedListener(this)

        // Any editor action submits, under the same check that enables the FAB.
        rootView.findViewById<TextInputEditText>(R.id.field_new_password).setOnEditorActionListener { v, actionId, event ->
            if (isValidCredentials()) submit()
            true
        }

        rootView.findViewById<FloatingActionButton>(R.id.fab_new_password).setOnClickListener {
            submit()
        }

        // A null connection state counts as offline; each update shows or hides the no-internet
        // group and re-checks the button.
        ConnectionLiveData(context!!).observe(viewLifecycleOwner, Observer {
            hasNetwork = it?.isConnected ?: false

            rootView.findViewById<Group>(R.id.group_no_internet_new_password).setVisible(!hasNetwork)

            changeFabState()
        })

        // hasNetwork is still false here, so the button always starts disabled.
        changeFabState()
    }

    /**
     * All three conditions must hold; isLoading blocks a second submit while a request is running.
     */
    private fun isValidCredentials(): Boolean {
        return password.isPassword() && hasNetwork && !isLoading
    }

    /**
     * Runs as the callback of setNewPassword. A null or empty viewModel.errorMessage counts as
     * success.
     */
    private fun onResponse() {
        setProgressVisible(false)

        val errorMessage = viewModel.errorMessage
        if (errorMessage.isNullOrEmpty()) {
            val args = Bundle()
            args.putInt("type", 3)

            val fragment = SuccessMessageFragment.newInstance()
            fragment.arguments = args

            // Replaces the auth container's fragment under tag "toStart" without adding a
            // back-stack entry. commitAllowingStateLoss lets this commit go through even after
            // state was saved.
            fragmentManager?.beginTransaction()?.apply {
                replace(R.id.fragment_container_auth, fragment, "toStart")
                commitAllowingStateLoss()
            }

        } else {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Keeps isLoading and the progress group in step, then re-checks the button.
     */
    private fun setProgressVisible(isVisible: Boolean) {
        isLoading = isVisible

        rootView.findViewById<Group>(R.id.group_progress_new_password).setVisible(isVisible)

        changeFabState()
    }

    private fun submit() {
        activity?.hideKeyboard()

        // Sets loading before the request starts, so the button is already disabled when the
        // callback can fire.
        setProgressVisible(true)

        viewModel.setNewPassword(phone, password) { onResponse() }
    }

    /**
     * The error label and text colour follow TextValidator.isPassword, while the button follows
     * the isPassword extension in isValidCredentials.
     */
    override fun afterTextChanged(s: Editable?) {
        password = s.toString()

        if (TextValidator.isPassword(password)) {
            rootView.findViewById<TextInputLayout>(R.id.label_new_password).error = null

            rootView.findViewById<TextInputEditText>(R.id.field_new_password)
                .setTextColor(ContextCompat.getColor(context!!, R.color.text_primary_dark))
        } else {
            rootView.findViewById<TextInputLayout>(R.id.label_new_password).error = resources.getString(
                R.string.error_password)

            rootView.findViewById<TextInputEditText>(R.id.field_new_password)
                .setTextColor(ContextCompat.getColor(context!!, R.color.error))
        }

        changeFabState()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // initViews needs rootView, so it runs only after inflation.
        rootView = inflater.inflate(R.layout.fragment_new_password, container, false)

        initViews()

        return rootView
    }
}
