/*
 * Profile tab that shows either a signed-in layout or a guest layout once ProfileViewModel reports
 * whether the user is active. The name, login and balance are filled from the view model. That
 * answer is kept in isActiveUser, so onResume reloads the profile only for a signed-in user and
 * redraws the balance in its callback. Top-up and notifications open screens over the tabs. Sign
 * out and sign in finish this activity and start another.
 */
package com.miretra.client.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.miretra.client.R
import com.miretra.client.ui.activity.AuthenticationActivity
import com.miretra.client.ui.activity.MainActivity
import com.miretra.client.ui.fragment.payment.PaymentNewFragment
import com.miretra.client.util.TextHelper
import com.miretra.client.util.extension.setVisible
import com.miretra.client.viewmodel.ProfileViewModel
import kotlinx.android.synthetic.main.fragment_profile.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Profile tab. A signed-in user sees the name, login and balance (reloaded from the server on
 * every resume), top-up, notifications and sign out; a guest gets a sign-in button.
 */
class ProfileFragment : Fragment(), View.OnClickListener {

    private lateinit var rootView: View
    /**
     * Koin view model bound to this fragment.
     */
    private val viewModel: ProfileViewModel by viewModel()
    /**
     * Stays false until the isActiveUser callback runs, so a resume before that answer skips the
     * reload.
     */
    private var isActiveUser = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_profile, container, false)
        initViews()
        return rootView
    }

    private fun initViews() {
        rootView.btn_top_up_profile.setOnClickListener(this)
        rootView.btn_notifications_profile.setOnClickListener(this)
        rootView.btn_sign_out_profile.setOnClickListener(this)
        rootView.btn_sign_in_profile.setOnClickListener(this)

        // The callback reads the view model's current values, so the balance shown here is the
        // stored one, before any refresh.
        viewModel.isActiveUser { isActive ->
            isActiveUser = isActive
            rootView.layout_user_profile.setVisible(isActive)
            rootView.layout_guest_profile.setVisible(!isActive)
            rootView.txt_username_profile.text = viewModel.username
            rootView.txt_login_profile.text = viewModel.login
            showBalance()
        }
    }

    override fun onResume() {
        super.onResume()
        // Guests have no profile to reload.
        if (isActiveUser) viewModel.updateProfileInfo { showBalance() }
    }

    private fun showBalance() {
        // For example, a balance of 1250000 is shown as "1 250 000" followed by the sum string.
        rootView.txt_balance_profile.text = "${TextHelper.toMoneyFormat(viewModel.balance)} ${getString(R.string.sum)}"
    }

    /**
     * Adds the screen over the tabs in fragment_container_full with a back-stack entry, so Back
     * removes it. Allowing state loss lets a click after onSaveInstanceState commit without
     * throwing.
     */
    private fun open(fragment: Fragment) {
        requireActivity().supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container_full, fragment)
            .addToBackStack(null)
            .commitAllowingStateLoss()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_top_up_profile -> open(PaymentNewFragment.newInstance())
            R.id.btn_notifications_profile -> open(NotificationFragment.newInstance())
            R.id.btn_sign_out_profile -> {
                // The stored profile is cleared before the activity is replaced.
                viewModel.clearProfileInfo()
                // A fresh MainActivity starts as a guest.
                activity?.finish()
                startActivity(Intent(activity, MainActivity::class.java))
            }
            R.id.btn_sign_in_profile -> {
                activity?.finish()
                startActivity(Intent(activity, AuthenticationActivity::class.java))
            }
        }
    }
}
