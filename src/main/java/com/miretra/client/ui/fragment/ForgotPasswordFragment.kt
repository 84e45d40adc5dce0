/*
 * Runs a two-page password-recovery screen: page 0 shows an email form, page 1 a phone form, and a
 * floating send button is enabled only when the stored login fits the selected page, the network
 * is up and no request is running. Page changes, connectivity updates, loading changes and
 * onTextChanged all call changeFabState to recompute that button. Sending shows a progress group
 * and calls the view model. Its callback either toasts the view model's error or navigates: email
 * logins go to a success screen, and any other login goes to phone confirmation. rootView must be
 * inflated before initViews, since every helper reads views from it.
 */
package com.miretra.client.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.miretra.client.R
import com.miretra.client.util.ConnectionLiveData
import com.miretra.client.util.extension.hideKeyboard
import com.miretra.client.util.extension.isEmail
import com.miretra.client.util.extension.isPhone
import com.miretra.client.util.extension.setVisible
import com.miretra.client.viewmodel.ForgotPasswordViewModel

import kotlinx.android.synthetic.main.fragment_forgot_password.view.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class ForgotPasswordFragment : Fragment() {

    companion object {

        fun newInstance(): Fragment {
            return ForgotPasswordFragment()
        }
    }

    private val viewModel: ForgotPasswordViewModel by viewModel()

    private lateinit var pagerAdapter: PagerAdapter
    private lateinit var rootView: View

    /**
     * 0 is the email page and 1 the phone page; isValidCredentials checks the login format against
     * this index.
     */
    private var currentPage: Int = 0
    private var hasNetwork = false
    private var isLoading = false
    /**
     * Starts empty, so the button stays disabled until onTextChanged supplies a login that passes
     * the format check.
     */
    private var login: String = ""

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        // Switching pages re-checks the login, so an email typed on page 0 disables the button
        // once page 1 is selected.
        override fun onPageSelected(position: Int) {
            currentPage = position
            changeFabState()
        }
    }

    private fun changeFabState() {
        val isValidCredentials = isValidCredentials()
        rootView.fab_forgot_password.run {
            isEnabled = isValidCredentials
            isClickable = isValidCredentials
                // A disabled button is dimmed to 0.54 alpha rather than hidden.
                alpha = if (isValidCredentials) 1F else 0.54F
        }
    }

    private fun initViews() {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setHasOptionsMenu(true)

        pagerAdapter = PagerAdapter(childFragmentManager)

        rootView.vp_forgot_password.adapter = pagerAdapter
        rootView.vp_forgot_password.addOnPageChangeListener(pageChangeListener)

        rootView.fab_forgot_password.setOnClickListener { sendRequest() }

        // The observer is tied to the view lifecycle, and context!! throws if the fragment is not
        // attached. A null connection state counts as offline, which shows the no-internet group.
        ConnectionLiveData(context!!).observe(viewLifecycleOwner, Observer {
            hasNetwork = it?.isConnected ?: false
            rootView.group_no_internet_forgot_password.setVisible(!hasNetwork)
            changeFabState()
        })

        // If arguments are null, the comparison is null != false, so page 0 opens. If arguments
        // exist but lack "is_email", getBoolean returns false, so page 1 opens.
        changeCurrentPage(if (arguments?.getBoolean("is_email") != false) 0 else 1)
        changeFabState()
    }

    private fun isValidCredentials(): Boolean {
        return ((login.isEmail() && currentPage == 0) || (login.isPhone() && currentPage == 1)) && hasNetwork && !isLoading
    }

    private fun onResponse() {
        setLoadingProgressVisible(false)
        val errorMessage = viewModel.errorMessage
        if (errorMessage.isNullOrEmpty()) {
            // The branch follows the login's format, not currentPage.
            if (login.isEmail()) showSuccessMessage()
            else showConfirmPhone()
        } else {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
        }
    }

    private fun sendRequest() {
        activity?.hideKeyboard()
        setLoadingProgressVisible(true)
        // isLoading stays true until the callback reaches onResponse, so isValidCredentials
        // rejects a second send in the meantime.
        viewModel.sendRequest(login) {
            onResponse()
        }
    }

    private fun setLoadingProgressVisible(isVisible: Boolean) {
        // Set before changeFabState so the button state includes the request in flight.
        isLoading = isVisible
        rootView.group_progress_forgot_password.setVisible(isVisible)
        changeFabState()
    }

    private fun showConfirmPhone() {
        val bundle = Bundle().apply {
            putString("phone", login)
            putBoolean("forForgotPassword", true)
        }

        val fragment = ConfirmPhoneFragment.newInstance()
        fragment.arguments = bundle

        val fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
        // Added to the back stack so back returns to this screen. commitAllowingStateLoss lets the
        // commit proceed even after state has been saved.
        fragmentTransaction.replace(R.id.fragment_container_auth, fragment).addToBackStack(null)
        fragmentTransaction.commitAllowingStateLoss()
    }

    private fun showSuccessMessage() {
        val bundle = Bundle()
        bundle.putInt("type", 2)
        val fragment = SuccessMessageFragment.newInstance()
        fragment.arguments = bundle

        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            val transaction = fragmentManager.beginTransaction()
            // Replaced without a back-stack entry, under the tag "toStart".
            transaction.replace(R.id.fragment_container_auth, fragment, "toStart")
            transaction.commitAllowingStateLoss()
        }
    }

    fun changeCurrentPage(item: Int) {
        rootView.vp_forgot_password.currentItem = item
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Assigned before initViews because initViews and the other helpers dereference rootView.
        rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false)
        initViews()
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                activity?.hideKeyboard()
                // The toolbar's up arrow behaves like the back button.
                activity?.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The toolbar is rebound on every resume. The casts throw if the host is not an
     * AppCompatActivity.
     */
    override fun onResume() {
        super.onResume()
        (activity as AppCompatActivity).setSupportActionBar(rootView.toolbar_forgot_password)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    fun onSendRequest() {
        activity?.hideKeyboard()
        // Unlike the button, which relies on its disabled state, this path checks validity itself
        // before sending.
        if (isValidCredentials()) sendRequest()
    }

    fun onTextChanged(login: String) {
        this.login = login
        changeFabState()
    }

    class PagerAdapter(fragmentManager: FragmentManager) :
        FragmentStatePagerAdapter(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int {
            return NUM_ITEMS
        }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                // Any position other than 0 yields the phone page.
                0 -> ForgotPasswordEmailFragment.newInstance()
                else -> ForgotPasswordPhoneFragment.newInstance()
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return "Page $position"
        }

        companion object {
            private const val NUM_ITEMS = 2
        }
    }

}
