/*
 * Lists the payment methods and shows the user's balance. onStart calls updateBalance, which fills
 * the balance text and stores the user id in mUserId. Click opens a web page built from that id.
 * PayMe and PayPal open a PaymentPayFragment under the back stack name PAYMENT_PAY_FRAGMENT, which
 * PayPalFragment later pops to. PayPalFragment also calls updateBalance on this fragment after a
 * confirmed payment.
 */
package com.miretra.client.ui.fragment.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.miretra.client.R
import com.miretra.client.ui.fragment.WebPageFragment
import com.miretra.client.util.TextHelper
import com.miretra.client.util.extension.hideKeyboard
import com.miretra.client.viewmodel.PaymentViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class PaymentNewFragment : Fragment(), View.OnClickListener {

    private lateinit var rootView: View

    private val viewModel: PaymentViewModel by viewModel()

    /**
     * Stays -1 until a balance response arrives, and payWithClick treats any value of 0 or below
     * as not loaded.
     */
    private var mUserId = -1

    private fun initViews() {

        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        setHasOptionsMenu(true)

        rootView.findViewById<LinearLayout>(R.id.btn_payme)
            .setOnClickListener(this)
        rootView.findViewById<LinearLayout>(R.id.btn_paypal)
            .setOnClickListener(this)

        rootView.findViewById<LinearLayout>(R.id.btn_click)
            .setOnClickListener {
                payWithClick()
            }

    }

    private fun payWithClick(){
        // With mUserId still -1, because the balance has not loaded, the toast below is shown
        // instead of the page.
        if (mUserId > 0) {
            val clickPaymentUrl = "https://bookstore.example/pay/click/$mUserId"
            val webPageFragment = WebPageFragment.newInstance("Click", clickPaymentUrl)
            // The page is added on top of this list and recorded on the back stack, so Back
            // returns to the list.
            requireActivity().supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container_full, webPageFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss()
        } else {
            Toast.makeText(context, getString(R.string.error_network), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onClick(view: View) {

        // Any view other than the two payment buttons keeps the PAYME default.
        var type = PaymentTypes.PAYME

        when (view.id) {
            R.id.btn_payme -> type = PaymentTypes.PAYME
            R.id.btn_paypal -> type = PaymentTypes.PAYPAL
        }

        // The fragment manager is null when this fragment is not attached, and then the click does
        // nothing.
        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            fragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.fade_in,
                    R.anim.fade_out,
                    R.anim.fade_in,
                    R.anim.fade_out
                )
                .add(R.id.fragment_container_full, PaymentPayFragment.newInstance(type, this).apply { this@PaymentNewFragment.arguments?.let { arguments!!.putAll(it) } })
                .addToBackStack("PAYMENT_PAY_FRAGMENT")
                .commitAllowingStateLoss()
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // rootView has to be assigned before initViews runs, because every lookup there goes
        // through it.
        rootView = inflater.inflate(R.layout.fragment_payment_list, container, false)

        initViews()

        return rootView

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            android.R.id.home -> {
                activity?.hideKeyboard()
                activity?.onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    override fun onResume() {
        super.onResume()
        (activity as AppCompatActivity).setSupportActionBar(rootView.findViewById(R.id.toolbar_payment))
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onStart() {
        super.onStart()
        // Refreshing here means the balance is fetched again each time the fragment becomes
        // visible.
        updateBalance()
    }

    fun updateBalance() {
        // The view model fills viewModel.balance before calling this block; if it is still null,
        // neither the text nor mUserId changes.
        viewModel.updateBalance {
            val balance = viewModel.balance
            if (balance != null) {
                mUserId = balance.user_id

                rootView.findViewById<TextView>(R.id.txt_balance).text = TextHelper.toMoneyFormat(balance.amount)
                rootView.findViewById<TextView>(R.id.txt_currency).visibility = View.VISIBLE
            }
        }
    }

    companion object {
        fun newInstance(): Fragment = PaymentNewFragment()
    }

}
