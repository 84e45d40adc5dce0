/*
 * Lets the user top up a balance by choosing between two toggle buttons, Payme and Click, entering
 * an amount and submitting. onCreateView inflates the layout, and initViews wires the click
 * listener and the amount field. onStart then loads the balance through the view model, which also
 * fills in mUserId. The amount field keeps the amount field in sync, and each toggle or edit
 * refreshes the helper text. Submit either asks the view model for a Payme URL and opens it, or
 * opens a web page keyed by mUserId. onActivityResult only logs a PayPal confirmation.
 */
package com.miretra.client.ui.fragment.payment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.miretra.client.R
import com.miretra.client.ui.activity.MainActivity
import com.miretra.client.ui.fragment.WebPageFragment
import com.miretra.client.util.TextHelper
import com.miretra.client.util.extension.hideKeyboard
import com.miretra.client.util.extension.loge
import com.miretra.client.util.extension.toast
import com.miretra.client.viewmodel.PaymentViewModel
import com.paypal.android.sdk.payments.PayPalPayment
import com.paypal.android.sdk.payments.PaymentActivity
import com.paypal.android.sdk.payments.PaymentConfirmation
import kotlinx.android.synthetic.main.fragment_payment.view.*
import org.json.JSONException
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.math.BigDecimal

class PaymentFragment : Fragment(), View.OnClickListener {

    companion object {

        /**
         * Minimum amount accepted for Payme. For example, with Payme selected and amount 499,
         * submit does nothing and setHelperText shows the error, while 500 proceeds.
         */
        const val PAYME_MIN_AMOUNT = 500

        fun newInstance(): Fragment {
            val fragment = PaymentNewFragment()
            return fragment
        }
    }

    private lateinit var rootView: View
    /**
     * Lazy, so the view model is resolved on first use, which is after the fragment is attached.
     */
    private val viewModel: PaymentViewModel by lazy {
        getViewModel<PaymentViewModel>()
    }

    private var amount: Long = 0
    /**
     * Stays -1 until updateBalance delivers a balance. payWithClick requires a value above 0, so
     * choosing Click before the balance loads shows the network error toast.
     */
    private var mUserId = -1

    private fun displayResultText(result: String) {
        toast(requireContext(), result)
    }

    private fun initTextFields() {
        // A missing argument gives 0, which leaves the field empty, because only positive amounts
        // are prefilled.
        amount = arguments?.getInt("amount")?.toLong() ?: 0

        if (amount > 0) {
            rootView.field_amount_payment.setText(amount.toString())
        }

        // The watcher is added after the prefill, so a prefilled amount does not refresh the
        // helper text until the first edit or toggle.
        rootView.field_amount_payment.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Clearing the field resets the amount to 0, and the helper text is refreshed.
                if (!s.isNullOrEmpty()) {
                    amount = s.toString().toLong()
                } else {
                    amount = 0
                }
                setHelperText()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })
    }

    private fun initViews() {
        // Resizing the window for the keyboard keeps the lower part of the layout reachable while
        // typing.
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )

        // Required for onOptionsItemSelected to receive the toolbar's home button.
        setHasOptionsMenu(true)

        // Payme starts selected, and onClick always selects exactly one of the two buttons, which
        // setHelperText and submit rely on.
        rootView.btn_payme.isSelected = true
        rootView.btn_click.isSelected = false

        rootView.btn_payme.setOnClickListener(this)
        rootView.btn_click.setOnClickListener(this)
        rootView.btn_submit_payment.setOnClickListener(this)

        initTextFields()
    }

    private fun payWithClick() {
        if (mUserId > 0) {
            val url = "https://bookstore.example/pay/click/${mUserId}"
            // The fragment is added over the full-screen container and put on the back stack, so
            // Back returns to this screen. commitAllowingStateLoss still commits after the state
            // has been saved.
            val fragment = WebPageFragment.newInstance("Click", url)
            requireActivity().supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container_full, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss()
        } else {
            Toast.makeText(context, this.getString(R.string.error_network), Toast.LENGTH_SHORT).show()
        }
    }

    private fun payWithPayme() {
        // Disabled to block repeat submits while the request runs. The callback re-enables it even
        // when no URL comes back.
        rootView.btn_submit_payment.isEnabled = false

        viewModel.payWithPayme(amount) {
            rootView.btn_submit_payment.isEnabled = true

            // When the view model leaves paymeUrl null, the button is re-enabled and nothing
            // opens.
            viewModel.paymeUrl?.let {
                val uri = Uri.parse(it)
                var intent = Intent(Intent.ACTION_VIEW, uri)
                val packageManager = activity!!.packageManager
                // Open the Payme app if it is installed, otherwise let any viewer handle the link
                intent.`package` = "uz.dida.payme"
                if (intent.resolveActivity(packageManager) != null) {
                    intent.setClassName("uz.dida.payme", "uz.dida.payme.ui.activities.SignInActivity")
                } else {
                    intent = Intent(Intent.ACTION_VIEW, uri)
                }
                startActivity(intent)
            }
        }
    }

    private fun payWithPaypal() {
        // The cast requires the host to be MainActivity. The PayPal service started here is
        // stopped in onDestroy.
        val mainActivity = requireActivity() as MainActivity
        mainActivity.startPaypalService()

        // The whole-number amount is sent as the payment value in USD. For example, amount 20
        // becomes 20 USD.
        val payment = PayPalPayment(BigDecimal(amount), "USD", "sample item", "sale")
        val intent = Intent(requireContext(), PaymentActivity::class.java)
        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", MainActivity.config)
        intent.putExtra("com.paypal.android.sdk.payment", payment)
        this.startActivityForResult(intent, MainActivity.REQUEST_CODE_PAYMENT)
    }

    private fun setHelperText() {
        // There are three cases. Payme below the minimum shows the error, for example 300. Click
        // hides the label whatever the amount. Payme at or above the minimum clears the error, for
        // example 700.
        if ((amount < PAYME_MIN_AMOUNT) &&
            rootView.btn_payme.isSelected
        ) {
            rootView.label_amount_payment.error = getString(
                R.string.hint_payment_amount,
                PAYME_MIN_AMOUNT,
                "Payme"
            )
            rootView.label_amount_payment.visibility = View.VISIBLE
        } else if (rootView.btn_click.isSelected) {
            rootView.label_amount_payment.visibility = View.GONE
        } else {
            rootView.label_amount_payment.error = null
            rootView.label_amount_payment.visibility = View.VISIBLE
        }

        // The submit label names the selected method, so it changes with each toggle.
        rootView.btn_submit_payment.text = getString(
            R.string.submit_payment,
            if (rootView.btn_payme.isSelected) "Payme" else "CLICK"
        )
    }

    private fun updateBalance() {
        // The callback runs once the view model has fetched the balance. A null balance leaves
        // mUserId and the views unchanged.
        viewModel.updateBalance {
            viewModel.balance?.let {
                mUserId = it.user_id

                rootView.txt_balance.text = TextHelper.toMoneyFormat(it.amount.toInt())
                rootView.txt_currency.visibility = View.VISIBLE
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the PayPal request code is handled. A confirmation is just logged and reported in a
        // toast, and the balance is not refreshed here.
        if (requestCode == MainActivity.REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                val confirm = data?.getParcelableExtra<PaymentConfirmation>("com.paypal.android.sdk.paymentConfirmation")
                if (confirm != null) {
                    try {
                        loge(confirm.toJSONObject().toString(4))
                        loge(confirm.payment.toJSONObject().toString(4))
                        loge(confirm.payment)

                        displayResultText("PaymentConfirmation info received from PayPal")
                    } catch (e: JSONException) {
                        loge("an extremely unlikely failure occurred: ", throwable = e)
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                loge("The user canceled.")
            } else if (resultCode == 2) {
                loge("An invalid Payment or PayPalConfiguration was submitted. Please see the docs.")
            }
        }
    }

    /**
     * Only the two toggles reach setHelperText below. Submit and unknown ids return early, so the
     * helper text is not refreshed for them.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_payme -> {
                rootView.btn_payme.isSelected = true
                rootView.btn_click.isSelected = false
            }

            R.id.btn_click -> {
                rootView.btn_payme.isSelected = false
                rootView.btn_click.isSelected = true
            }

            R.id.btn_submit_payment -> {
                val isSelectedPayme = rootView.btn_payme.isSelected
                val isSelectedClick = rootView.btn_click.isSelected

                // Click has no amount check. A Payme submit below the minimum is silently ignored,
                // leaving the helper text error as the only feedback.
                if ((isSelectedPayme && (amount >= PAYME_MIN_AMOUNT)) || isSelectedClick) {
                    requireView().hideKeyboard()

                    when {
                        isSelectedPayme -> {
                            payWithPayme()
                        }

                        else -> {
                            payWithClick()
                        }
                    }
                }
                return
            }

            else -> {
                return
            }
        }

        setHelperText()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // rootView must be assigned before initViews, because every view access in this class goes
        // through it.
        rootView = inflater.inflate(R.layout.fragment_payment, container, false)

        initViews()

        return rootView
    }

    override fun onDestroy() {
        // Runs whether or not payWithPaypal ever started the service, and needs the fragment to
        // still be attached to a MainActivity.
        val mainActivity = requireActivity() as MainActivity
        mainActivity.stopPaypalService()

        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The keyboard is hidden before going back, so it does not stay open over the
                // previous screen.
                activity?.hideKeyboard()
                activity?.onBackPressed()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * The toolbar is re-installed on every resume, so this screen takes the action bar back after
     * another fragment or activity has used it.
     */
    override fun onResume() {
        super.onResume()

        (activity as AppCompatActivity).setSupportActionBar(rootView.toolbar_payment)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onStart() {
        super.onStart()

        // Refreshing in onStart reloads the balance each time the screen becomes visible again,
        // for example after returning from the Click page or the Payme app.
        updateBalance()
    }
}
