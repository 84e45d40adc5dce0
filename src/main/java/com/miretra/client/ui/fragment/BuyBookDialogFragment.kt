/*
 * A dialog that shows a book's title, cover and price from its arguments, loads the user's
 * balance, and on a button tap either buys the book or opens a top-up screen for the shortfall.
 * onCreateView fills in the book info, wires the button, then starts the balance request, whose
 * result sets `balance`, the button label and the description, and makes the button visible. The
 * click handler compares `balance` and `price`, both -1 until known. A successful purchase calls
 * the listener given through setPurchaseListener, then dismisses the dialog.
 */
package com.miretra.client.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.miretra.client.R
import com.miretra.client.data.remote.ApiService
import com.miretra.client.ui.custom.ImageHelper
import com.miretra.client.ui.fragment.payment.PaymentNewFragment
import com.miretra.client.util.TextHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.koin.android.ext.android.inject

class BuyBookDialogFragment : DialogFragment() {

    private val apiService by inject<ApiService>()
    /**
     * Shared by the balance request and every purchase tap, so a tap replaces the balance
     * subscription here without disposing it.
     */
    private var disposable: Disposable? = null
    /**
     * -1 means unknown; the click handler checks for it before comparing with the balance.
     */
    private var price = -1
    /**
     * Stays -1 until a successful balance response with a body arrives, so purchase taps before
     * that send nothing.
     */
    private var balance = -1
    private var mOnPurchaseListener: OnPurchaseListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_buy_book, container, false)
        showBookInfo(view)
        setupPurchase(view)
        getBalance(view)
        return view
    }

    /**
     * Done in onResume, when the dialog window exists, to stretch the dialog to full width with
     * its height fitting the content.
     */
    override fun onResume() {
        super.onResume()
        val params = dialog?.window?.attributes
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog?.window?.attributes = params
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposes only the latest request, because `disposable` holds whichever call ran last
        // (the balance or the purchase), once the dialog's view is gone.
        disposable?.dispose()
        // Dropped so the dialog keeps no reference to the caller once its view is gone.
        mOnPurchaseListener = null
    }

    /**
     * Not kept in the arguments, so it is lost when the fragment is recreated; with no listener
     * the purchase still succeeds and dismisses, just without the callback.
     */
    fun setPurchaseListener(listener: OnPurchaseListener) {
        mOnPurchaseListener = listener
    }

    interface OnPurchaseListener {
        fun onPurchase()
    }

    private fun showBookInfo(view: View) {
        // Gives -1 only when there are no arguments at all; a bundle without the key gives
        // getInt's default of 0.
        price = arguments?.getInt(PRICE) ?: -1
        val title: String? = arguments?.getString(TITLE)
        val thumbnail: String? = arguments?.getString(THUMBNAIL)
        // Formatted even when the price is -1, but only shown when the price is known.
        val moneyFormat = TextHelper.toMoneyFormat(price) + " ${getString(R.string.sum)}"


        title?.let {
            view.findViewById<TextView>(R.id.txt_title_buy_book).text = it
        }

        // With no cover argument the image view keeps its layout defaults; with one, the cover is
        // loaded and its background cleared.
        thumbnail?.let {
            ImageHelper.setBookCover(
                    view.findViewById<ImageView>(R.id.img_thumbnail_buy_book),
                    it
            )
            view.findViewById<ImageView>(R.id.img_thumbnail_buy_book).setBackgroundColor(Color.TRANSPARENT)
        }

        if (price != -1) {
            view.findViewById<TextView>(R.id.txt_price_buy_book).text = moneyFormat
        }
    }


    private fun setupPurchase(view: View) {
        view.findViewById<Button>(R.id.btn_buy_book)
                .setOnClickListener {
                    // Disabled at once so repeated taps cannot start a second request; the top-up
                    // branch and both purchase callbacks enable it again.
                    view.findViewById<Button>(R.id.btn_buy_book).isEnabled = false
                    when {
                        balance == -1 || price == -1 -> {
                            // do nothing
                        }

                        balance < price -> {
                            val params = Bundle()

                            val newFragment = PaymentNewFragment.newInstance()

                            // Passes the shortfall: for example a price of 12000 and a balance of
                            // 5000 send an amount of 7000.
                            params.putInt("amount", price - balance)

                            newFragment.arguments = params

                            // A null manager skips the top-up screen, but the dialog is still
                            // dismissed below.
                            val transaction = fragmentManager?.beginTransaction()

                            if (transaction != null) {
                                transaction
                                        .add(R.id.fragment_container_full, newFragment)
                                        .addToBackStack(null)
                                // Allowing state loss lets the transaction commit even after the
                                // host has saved its state, at the cost of it not being restored.
                                transaction.commitAllowingStateLoss()
                            }

                            view.findViewById<Button>(R.id.btn_buy_book).isEnabled = true
                            dismiss()
                        }

                        else -> {
                            // The book id comes from the arguments, -1 if there are none; the call
                            // runs on an IO thread and its result comes back on the main thread so
                            // views can be touched.
                            disposable = apiService.purchaseBook(arguments?.getInt(ID) ?: -1)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(Consumer {
                                        // Once the fragment is detached it has no context, so the
                                        // result is ignored and the view is left alone.
                                        context ?: return@Consumer
                                        view.findViewById<Button>(R.id.btn_buy_book).isEnabled = true

                                        // Only an HTTP success counts as a purchase; any other
                                        // response shows the network error and keeps the dialog
                                        // open for another try.
                                        if (it != null && it.isSuccessful) {
                                            Toast.makeText(context!!, getString(R.string.book_purchased), Toast.LENGTH_SHORT).show()
                                            // The listener is called before dismiss.
                                            mOnPurchaseListener?.onPurchase()
                                            dismiss()
                                        } else {
                                            Toast.makeText(context!!, getString(R.string.error_network), Toast.LENGTH_SHORT).show()
                                        }
                                    },
                                            Consumer {
                                                context ?: return@Consumer
                                                Toast.makeText(context!!, getString(R.string.error_network), Toast.LENGTH_SHORT).show()
                                                view.findViewById<Button>(R.id.btn_buy_book).isEnabled = true
                                            })
                        }
                    }
                }
    }

    private fun getBalance(view: View) {
        // Started from onCreateView, so it runs each time the view is created.
        disposable = apiService.getBalance()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    val response = it?.body()
                    // Hidden before the context check, unlike the error callback below, which
                    // returns first.
                    view.findViewById<ProgressBar>(R.id.progress_bar_buy_book).visibility = View.INVISIBLE

                    if (context == null) {
                        return@Consumer
                    }

                    // Needs both a body and a success status; otherwise `balance` stays -1 and
                    // only the error text is shown.
                    if (response != null && it.isSuccessful) {
                        balance = response.amount

                        val color: Int

                        // For example, with a price of 15000 a balance of 20000 shows the buy
                        // label, while 10000 shows the top-up label and red balance text.
                        if (balance >= price) {
                            view.findViewById<Button>(R.id.btn_buy_book).text = getString(R.string.buy)
                            view.findViewById<TextView>(R.id.txt_description_buy_book).text = getString(R.string.description_buy_book)
                            color = ContextCompat.getColor(context!!, R.color.primary)
                        } else {
                            view.findViewById<Button>(R.id.btn_buy_book).text = getString(R.string.fill_up_balance)
                            view.findViewById<TextView>(R.id.txt_description_buy_book).text = getString(R.string.description_not_enough_money)
                            color = Color.RED
                        }


                        requireView().findViewById<TextView>(R.id.txt_balance_buy_book)
                                .setTextColor(color)

                        val balanceText = TextHelper.toMoneyFormat(balance) + " ${getString(R.string.sum)}"
                        val titleBalanceText = getString(R.string.balance) + ":"
                        view.findViewById<TextView>(R.id.txt_balance_buy_book).text = balanceText
                        view.findViewById<TextView>(R.id.txt_title_balance_buy_book).text = titleBalanceText

                        view.findViewById<TextView>(R.id.txt_description_buy_book).visibility = View.VISIBLE
                        view.findViewById<Button>(R.id.btn_buy_book).visibility = View.VISIBLE
                    } else {
                        view.findViewById<TextView>(R.id.txt_description_buy_book).text = getString(R.string.error_network)
                        view.findViewById<TextView>(R.id.txt_description_buy_book).visibility = View.VISIBLE
                    }
                },
                        Consumer {
                            // Transport failures arrive here rather than as an unsuccessful
                            // response; `balance` stays -1, so the button, if visible, still does
                            // nothing.
                            if (context == null) {
                                return@Consumer
                            }

                            view.findViewById<ProgressBar>(R.id.progress_bar_buy_book).visibility = View.INVISIBLE

                            view.findViewById<TextView>(R.id.txt_description_buy_book).text = getString(R.string.error_network)
                            view.findViewById<TextView>(R.id.txt_description_buy_book).visibility = View.VISIBLE
                        })
    }

    companion object {
        private const val ID = "id"
        private const val TITLE = "title"
        private const val THUMBNAIL = "thumbnail"
        private const val PRICE = "price"

        /**
         * The only place the argument keys are written; a null thumbnail is stored as is and
         * skipped by showBookInfo. The return type is DialogFragment, so callers must cast to set
         * a purchase listener.
         */
        fun newInstance(id: Int, title: String, thumbnail: String?, price: Int): DialogFragment {
            val params = Bundle()
            params.putInt(ID, id)
            params.putString(TITLE, title)
            params.putString(THUMBNAIL, thumbnail)
            params.putInt(PRICE, price)
            val fragment = BuyBookDialogFragment()
            fragment.arguments = params
            return fragment
        }
    }
}
