/*
 * Collects a verification code for a phone number, sends it through ConfirmPhoneViewModel, and
 * then either opens NewPasswordFragment for a password reset or starts MainActivity and finishes
 * the current activity. The confirm button and the keyboard Go action share one check: the code is
 * well formed, the network is connected and no request is pending. The code text, the connection
 * state and the loading flag each update their own field and then call changeFabState to refresh
 * the button. setProgressVisible turns loading on before each request and off when the response
 * callback runs.
 */
package com.miretra.client.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.miretra.client.R
import com.miretra.client.data.model.Connection
import com.miretra.client.ui.activity.MainActivity
import com.miretra.client.util.ConnectionLiveData
import com.miretra.client.util.extension.hideKeyboard
import com.miretra.client.util.extension.isVerificationCode
import com.miretra.client.util.extension.setVisible
import com.miretra.client.viewmodel.ConfirmPhoneViewModel

import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * The fragment is the code field's own TextWatcher, and only afterTextChanged does any work.
 */
class ConfirmPhoneFragment : Fragment(), TextWatcher {
    private lateinit var rootView: View
    private val viewModel: ConfirmPhoneViewModel by lazy { getViewModel<ConfirmPhoneViewModel>() }

    /**
     * Copy of the code field text, kept current by afterTextChanged and used only by the validity
     * check; sendCode reads the field itself.
     */
    private var confirmCode: String = ""
    private var phone: String = ""
    private var forForgotPassword: Boolean = false

    /**
     * Starts false, so the button stays disabled until ConnectionLiveData reports a connection.
     */
    private var hasNetwork: Boolean = false
    private var isLoading: Boolean = false

    /**
     * When disabled, the button is also dimmed to 0.54 alpha as well as made unclickable.
     */
    private fun changeFabState() {
        val isValid = isValidCredentials()
        rootView.findViewById<FloatingActionButton>(R.id.fab_confirm_phone).apply {
            isEnabled = isValid
            isClickable = isValid
            alpha = if (isValid) 1f else 0.54f
        }
    }

    private fun initViews() {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        setHasOptionsMenu(true)
        // With no arguments, phone stays empty and forForgotPassword stays false, so a successful
        // response takes the MainActivity branch.
        arguments?.let {
            phone = it.getString("phone").orEmpty()
            forForgotPassword = it.getBoolean("forForgotPassword")
        }

        // Returning true consumes the touch, so tapping the background only closes the keyboard.
        rootView.findViewById<ConstraintLayout>(R.id.layout_confirm_phone).setOnTouchListener { v, event ->
            activity?.hideKeyboard()

            true
        }

        rootView.findViewById<FloatingActionButton>(R.id.fab_confirm_phone).setOnClickListener {
            sendCode()
        }

        rootView.findViewById<TextInputEditText>(R.id.field_code_confirm_phone).addTextChangedListener(
            this
        )
        rootView.findViewById<TextInputEditText>(R.id.field_code_confirm_phone).setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // The keyboard Go action sends the code under the same check that enables the
                    // button.
                    if (actionId == EditorInfo.IME_ACTION_GO && isValidCredentials()) {
                        sendCode()
                    }
                    // Returns true for every Go action, even when the check fails, so Go is never
                    // passed on to default handling.
                    return EditorInfo.IME_ACTION_GO == actionId
                }
            }
        )

        // The observer is tied to viewLifecycleOwner and stops with the view; a null Connection
        // counts as offline.
        ConnectionLiveData(context!!).observe(viewLifecycleOwner, object : Observer<Connection> {
            override fun onChanged(t: Connection?) {
                hasNetwork = t?.isConnected ?: false
                rootView.findViewById<Group>(R.id.group_no_internet_confirm_password).setVisible(!hasNetwork)
                changeFabState()
            }
        })
        // Sets the button state before the first connection event arrives.
        changeFabState()
    }

    private fun isValidCredentials(): Boolean {
        // All three must hold; for example, a valid code while a request is pending still gives
        // false.
        return confirmCode.isVerificationCode() && hasNetwork && !isLoading
    }

    /**
     * Runs as the callback passed to viewModel.confirm; a null or empty errorMessage means
     * success.
     */
    private fun onResponse() {
        setProgressVisible(visible = false)

        with(viewModel.errorMessage) {
            if (this == null || isEmpty()) {
                if (forForgotPassword) {
                    val bundle = Bundle()
                    bundle.putString("phone", phone)
                    val fragment = NewPasswordFragment.newInstance()
                    fragment.arguments = bundle
                    fragmentManager?.beginTransaction()?.apply {
                        // The back stack entry lets Back return to this screen, and
                        // commitAllowingStateLoss still commits if the callback arrives after
                        // state has been saved.
                        replace(R.id.fragment_container_auth, fragment).addToBackStack(null)
                        commitAllowingStateLoss()
                    }
                } else {
                    val intent = Intent(activity, MainActivity::class.java)
                    activity?.startActivity(intent)
                    // Finishing removes this activity, so Back from MainActivity does not return
                    // to it.
                    activity?.finish()
                }
            } else {
                // Loading has already been cleared, so the button becomes usable again if the code
                // and network are still valid.
                Toast.makeText(context, this, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun sendCode() {
        activity?.hideKeyboard()
        // Turning loading on first disables the button, so repeated taps cannot send a second
        // request while one is pending.
        setProgressVisible(visible = true)

        val field = rootView.findViewById<TextInputEditText>(R.id.field_code_confirm_phone)
        viewModel.confirm(phone, field.text.toString(), forForgotPassword, { onResponse() })
    }

    private fun setProgressVisible(visible: Boolean) {
        // isLoading must change before changeFabState so the refreshed button reflects it.
        isLoading = visible
        rootView.findViewById<Group>(R.id.group_progress_confirm_password).setVisible(visible)
        changeFabState()
    }

    override fun afterTextChanged(s: Editable?) {
        confirmCode = rootView.findViewById<TextInputEditText>(R.id.field_code_confirm_phone).text.toString()
        changeFabState()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // rootView must be set before initViews, because every view lookup goes through it.
        rootView = inflater.inflate(R.layout.fragment_confirm_phone, container, false)
        initViews()
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                activity?.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        (activity as AppCompatActivity).setSupportActionBar(
            rootView.findViewById<Toolbar>(R.id.toolbar_confirm_phone)
        )
        (activity as AppCompatActivity).supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }
        (activity as AppCompatActivity).supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    companion object {
        /**
         * Callers supply "phone" and "forForgotPassword" as arguments afterward, since initViews
         * reads them from there.
         */
        fun newInstance() = ConfirmPhoneFragment()
    }
}
