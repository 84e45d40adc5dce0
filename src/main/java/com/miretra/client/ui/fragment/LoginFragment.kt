/*
 * Runs the login screen, where a two-page pager offers sign-in by email (page 0) or by phone (page
 * 1). The child pages push their input through onTextChanged and can start a login through
 * onLogin. Every change in text, page, network or loading state goes through changeFabState, which
 * enables the login button only while isValidCredentials holds. A login request shows a progress
 * overlay, and its callback either opens MainActivity and finishes this activity or shows a toast
 * with the error.
 */
package com.miretra.client.ui.fragment

import android.content.Intent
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
import com.miretra.client.ui.activity.MainActivity
import com.miretra.client.util.ConnectionLiveData
import com.miretra.client.util.extension.hideKeyboard
import com.miretra.client.util.extension.isEmail
import com.miretra.client.util.extension.isPassword
import com.miretra.client.util.extension.isPhone
import com.miretra.client.util.extension.setVisible
import com.miretra.client.viewmodel.LoginViewModel

import kotlinx.android.synthetic.main.fragment_login.view.*

import org.koin.androidx.viewmodel.ext.android.getViewModel

class LoginFragment : Fragment(), View.OnClickListener {

    companion object {
        fun newInstance(): Fragment = LoginFragment()
    }

    private lateinit var rootView: View
    private val viewModel by lazy { getViewModel<LoginViewModel>() }

    /**
     * Index of the selected pager page, 0 for email and 1 for phone, updated by onPageSelected.
     */
    private var currentPage = 0

    private lateinit var pagerAdapter: PagerAdapter

    /**
     * Each page keeps its own values, so switching pages does not wipe what the other page typed;
     * validation and login read only the pair for currentPage.
     */
    private var email = ""
    private var phone = ""
    private var passwordPhone = ""
    private var passwordEmail = ""

    /**
     * True from login() until onResponse(); while set, isValidCredentials returns false, so both
     * the button and onLogin refuse a second request.
     */
    private var isLoading = false
    private var hasNetwork = false
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {

        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        // The valid pair depends on the page, so the button state is recomputed on every page
        // switch.
        override fun onPageSelected(position: Int) {
            currentPage = position
            changeFabState()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_login, container, false)
        initViews()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Assumes the host is an AppCompatActivity, otherwise the cast throws; because this runs
        // on each resume, the toolbar becomes the action bar again whenever this fragment resumes.
        val appCompatActivity = activity as AppCompatActivity
        appCompatActivity.setSupportActionBar(rootView.toolbar_login)
        appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        appCompatActivity.supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow behaves like the back button.
                activity?.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    private fun initViews() {
        // Changes the soft-input mode of the whole host window, not just this fragment.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Without this call, onOptionsItemSelected would not receive the home item.
        setHasOptionsMenu(true)

        pagerAdapter = PagerAdapter(childFragmentManager)
        rootView.vp_login.adapter = pagerAdapter
        rootView.vp_login.addOnPageChangeListener(pageChangeListener)

        rootView.btn_forgot_password.setOnClickListener(this)
        rootView.fab_login.setOnClickListener(this)

        // Throws if the fragment is not attached; a null connection state counts as offline, and
        // the observer lives only as long as the view lifecycle.
        ConnectionLiveData(context!!)
            .observe(viewLifecycleOwner, Observer {
                hasNetwork = it?.isConnected ?: false
                rootView.group_no_internet_login.setVisible(!hasNetwork)
                changeFabState()
            })
        // Runs before any connection event arrives, while hasNetwork is still false, so the button
        // starts disabled.
        changeFabState()
    }

    private fun changeFabState() {
        val isValid = isValidCredentials()
        rootView.fab_login.apply {
            isEnabled = isValid
            isClickable = isValid
            alpha = if (isValid) 1f else 0.54f
        }
    }

    /**
     * && binds tighter than ||, so the parentheses pick the pair for the current page; for
     * example, a valid phone and password on page 1 still give false while offline or loading.
     */
    private fun isValidCredentials(): Boolean =
        (currentPage == 0 && email.isEmail() && passwordEmail.isPassword() ||
                currentPage == 1 && phone.isPhone() && passwordPhone.isPassword()) &&
                hasNetwork &&
                !isLoading

    private fun login() {
        activity?.hideKeyboard()
        // Sets isLoading before the request so the button is disabled at once.
        setLoadingProgressVisible(true)
        if (currentPage == 0) {
            viewModel.login(email, passwordEmail) { onResponse() }
        } else {
            viewModel.login(phone, passwordPhone) { onResponse() }
        }
    }

    private fun onResponse() {
        setLoadingProgressVisible(false)

        val errorMessage = viewModel.errorMessage

        // Both a null and an empty message count as success.
        if (errorMessage.isNullOrEmpty()) {
            showMain()
        } else {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
        }
    }

    private fun setLoadingProgressVisible(isVisible: Boolean) {
        isLoading = isVisible
        rootView.group_progress_login.setVisible(isVisible)
        changeFabState()
    }

    private fun showForgotPassword() {
        val fragment = ForgotPasswordFragment.newInstance()
        // The fragment is added into the activity's container and kept on the back stack;
        // commitAllowingStateLoss commits even after state is saved, so the transaction can be
        // lost on restore.
        val fragmentManager = requireActivity().supportFragmentManager
        fragmentManager.beginTransaction()
            .add(R.id.fragment_container_auth, fragment)
            .addToBackStack(null)
            .commitAllowingStateLoss()
    }

    private fun showMain() {
        val intent = Intent(activity, MainActivity::class.java)
        activity?.startActivity(intent)
        activity?.finish()
    }

    fun changeCurrentPage(item: Int) {
        // When the page changes, this fires onPageSelected, which updates currentPage.
        rootView.vp_login.currentItem = item
    }

    override fun onClick(v: View) {
        activity?.hideKeyboard()
        when (v.id) {
            R.id.fab_login -> login()
            R.id.btn_forgot_password -> showForgotPassword()
        }
    }

    /**
     * Entry point for the child pages (e.g. the keyboard action), under the same check that
     * enables the button.
     */
    fun onLogin() {
        if (isValidCredentials()) login()
    }

    fun onTextChanged(emailOrPhone: String, password: String) {
        // Picks the fields by the pager's current item; an index other than 0 or 1 stores nothing,
        // but the button is still re-evaluated.
        when (rootView.vp_login.currentItem) {
            0 -> {
                email = emailOrPhone
                passwordEmail = password
            }
            1 -> {
                phone = emailOrPhone
                passwordPhone = password
            }
        }
        changeFabState()
    }

    class PagerAdapter(fragmentManager: FragmentManager) :
        FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        companion object {
            private const val NUM_ITEMS = 2
        }

        override fun getItem(position: Int): Fragment =
            when (position) {
                // Every position other than 0 yields the phone page.
                0 -> LoginEmailFragment.newInstance()
                else -> LoginPhoneFragment.newInstance()
            }

        override fun getCount(): Int = NUM_ITEMS
        override fun getPageTitle(position: Int): CharSequence? = "Page $position"
    }
}
