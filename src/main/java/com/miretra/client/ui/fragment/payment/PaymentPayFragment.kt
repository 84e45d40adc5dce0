/*
 * Lets the user enter an amount and start a payment of the type stored in its arguments.
 * onCreateView inflates the layout, and initViews sets the logo, the submit button and the amount
 * field, whose watcher keeps `amount` in step with the input and refreshes the error hint and the
 * button label. On submit, the amount goes to PaymentViewModel. For PAYME, the view model's
 * paymeUrl is opened as an external link. For PAYPAL, the returned URL is shown in a
 * PayPalFragment added over the full-screen container. The parent PaymentNewFragment is held as
 * the target fragment and handed on to that PayPalFragment.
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
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.miretra.client.R
import com.miretra.client.ui.activity.MainActivity
import com.miretra.client.util.extension.hideKeyboard
import com.miretra.client.util.extension.loge
import com.miretra.client.util.extension.toast
import com.miretra.client.viewmodel.PaymentViewModel
import com.paypal.android.sdk.payments.PayPalPayment
import com.paypal.android.sdk.payments.PaymentActivity
import com.paypal.android.sdk.payments.PaymentConfirmation
import kotlinx.android.synthetic.main.fragment_payment_detailed.view.*
import org.json.JSONException
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.math.BigDecimal

class PaymentPayFragment : Fragment() {

    private val viewModel: PaymentViewModel by viewModel()
    private lateinit var rootView: View
    /**
     * The amount in whole units parsed from the field. It starts at 0, and both payment paths send
     * it.
     */
    private var amount: Long = 0
    /**
     * Computed on each access from the target set in newInstance. The cast throws if the target is
     * missing or of another class.
     */
    private val paymentNewFragment get() = targetFragment as PaymentNewFragment
    /**
     * Read on each access. It throws when arguments are null, so the fragment has to be built
     * through newInstance.
     */
    private val paymentType get() = arguments!!.getSerializable(PAYMENT_TYPE) as PaymentTypes

    companion object {
        /**
         * Thresholds below which setHelperText shows an error on the amount field.
         */
        const val PAYPAL_MIN_AMOUNT = 10
        const val PAYME_MIN_AMOUNT = 500
        private const val PAYMENT_TYPE = "paymentType"
        /**
         * The type goes into the arguments and the parent fragment becomes the target, so each
         * instance keeps its own and the framework restores both when it recreates the fragment.
         */
        fun newInstance(paymentType: PaymentTypes, paymentNewFragment: PaymentNewFragment): PaymentPayFragment {
            val fragment = PaymentPayFragment()
            fragment.arguments = Bundle().apply { putSerializable(PAYMENT_TYPE, paymentType) }
            fragment.setTargetFragment(paymentNewFragment, 0)
            return fragment
        }
    }

    private fun displayResultText(result: String) {
        toast(requireContext(), result)
    }

    private fun initTextFields() {
        // getInt yields 0 for a missing key, so the field is prefilled only for a positive value;
        // for example, 250 becomes "250". This runs before the watcher is added, so the prefill
        // does not call setHelperText.
        amount = arguments?.getInt("amount")?.toLong() ?: 0L
        if(amount>0)rootView.field_amount_payment.setText(amount.toString())
        rootView.field_amount_payment.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Clearing the field resets the amount to 0 and leaves the helper text as it was.
                if(s==null || s.isEmpty()) { amount = 0; return }
                // toLong throws NumberFormatException for text that is not a whole number within
                // the Long range.
                amount = s.toString().toLong()
                setHelperText()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

    }

    private fun initViews() {
        // Changes the soft input mode of the host activity's window, so the setting outlasts this
        // fragment.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Without this call, onOptionsItemSelected never receives the home-up click.
        setHasOptionsMenu(true)
        rootView.logo.setImageResource(
            if(paymentType==PaymentTypes.PAYME)   R.drawable.payme_trans
            else  R.drawable.paypal_trans
        )

        rootView.btn_submit_payment.setOnClickListener {
            if (paymentType== PaymentTypes.PAYME) {
                payWithPayme()
            } else {
                payWithPaypal()
            }

        }
        initTextFields()
    }

    private fun payWithPayme() {
        // Stays disabled until the view model's callback runs, so a second tap cannot start
        // another request meanwhile.
        rootView.btn_submit_payment.isEnabled = false
        viewModel.payWithPayme(amount
        ) {
            rootView.btn_submit_payment.isEnabled = true
            // The URL comes from view model state, not from the callback. When it is null, nothing
            // is opened.
            viewModel.paymeUrl?.let {
                val uri: Uri = Uri.parse(it)
                var intent = Intent(Intent.ACTION_VIEW, uri)
                // Throws if the fragment is no longer attached when the callback arrives.
                val packageManager = activity!!.packageManager
                // open the Payme app directly when it is installed, otherwise fall back to any viewer
                intent.setPackage("uz.dida.payme")
                // resolveActivity returns null when no activity in that package handles the URI.
                // The fresh intent then drops the package restriction, so any handler can open the
                // link.
                if (intent.resolveActivity(packageManager) != null) {
                    intent.setClassName(
                        "uz.dida.payme",
                        "uz.dida.payme.ui.activities.SignInActivity"
                    )
                } else {
                    intent = Intent(Intent.ACTION_VIEW, uri)
                }
                startActivity(intent)
            }

        }
    }

    private fun payWithPaypal() {
        // A null URL does nothing. Otherwise the keyboard is hidden and the PayPal fragment is
        // stacked on top.
        viewModel.payWithPaypal(amount) { payUrl ->
            payUrl?.let {
                activity?.hideKeyboard()
                fragmentManager?.beginTransaction()?.apply {
                    setCustomAnimations(
                        R.anim.fade_in,
                        R.anim.fade_out,
                        R.anim.fade_in, R.anim.fade_out)
                    // add rather than replace keeps this fragment underneath, so back returns to
                    // it.
                    add(
                        R.id.fragment_container_full,
                        PayPalFragment.newInstance(it, paymentNewFragment)
                    ).addToBackStack(null)
                }?.commitAllowingStateLoss()
            }
        }
    }

    private fun payWithPaypalService() {
        (requireActivity() as MainActivity).startPaypalService()

        // The Long converts exactly, so an amount of 25 becomes a payment of 25 USD.
        val thingToBuy =
            PayPalPayment(BigDecimal(amount), "USD", "sample item", "sale")


        val intent = Intent(requireContext(), PaymentActivity::class.java)

        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", MainActivity.config)

        intent.putExtra("com.paypal.android.sdk.payment", thingToBuy)

        // The outcome returns through onActivityResult under the same request code.
        startActivityForResult(intent, MainActivity.REQUEST_CODE_PAYMENT)

    }

    /**
     * For example, PAYPAL with amount 5 gets the error citing 10. PAYME with 600 has its error
     * cleared. Any other pairing clears the error.
     */
    private fun setHelperText() {
        if(amount < PAYPAL_MIN_AMOUNT && paymentType== PaymentTypes.PAYPAL) {
            rootView.label_amount_payment.error =
                getString(R.string.hint_payment_amount_paypal, PAYPAL_MIN_AMOUNT, "Paypal")
        }else if (amount < PAYME_MIN_AMOUNT && paymentType== PaymentTypes.PAYME) {
            rootView.label_amount_payment.error =
                getString(R.string.hint_payment_amount, PAYME_MIN_AMOUNT, "Payme")
        }
        else rootView.label_amount_payment.error = null
        // The label becomes visible on the first non-empty edit.
        rootView.label_amount_payment.visibility = View.VISIBLE
        val submitBtnText = getString(R.string.submit_payment,when (paymentType) {
            PaymentTypes.PAYPAL -> "PayPal"
            PaymentTypes.PAYME -> "Payme"
        })
        rootView.btn_submit_payment.text = submitBtnText
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {

        if (requestCode == MainActivity.REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                val confirm = intent?.getParcelableExtra<PaymentConfirmation>("com.paypal.android.sdk.paymentConfirmation")

                confirm?.let { confirmation ->
                    try {
                        // toString(4) pretty-prints with an indent of four spaces and can throw
                        // JSONException, which is caught below.
                        loge(confirmation.toJSONObject().toString(4))
                        loge(confirmation.payment.toJSONObject().toString(4))
                        loge(confirmation.payment)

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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_payment_detailed, container, false)
        initViews()
        return rootView
    }

    override fun onDestroy() {
        (requireActivity() as MainActivity).stopPaypalService()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true marks the home click as consumed.
        return if (item.itemId == android.R.id.home) {
            activity?.hideKeyboard()
            activity?.onBackPressed()
            true
        } else super.onOptionsItemSelected(item)
    }


    /**
     * Each resume installs this fragment's toolbar as the action bar, which replaces any bar set
     * before. The cast requires an AppCompatActivity host.
     */
    override fun onResume() {
        super.onResume()
        (activity as AppCompatActivity).setSupportActionBar(rootView.toolbar_payment)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

    }

}
