/*
 * Shows a checkout page in a WebView and closes the payment screens once the view model confirms
 * the payment. onViewCreated configures and loads the URL passed in through the arguments, then
 * installs the toolbar. Callback keeps every navigation inside the WebView and, after each page
 * finishes, sends a token cut from the starting URL to PaymentViewModel.getPayPalStatus. On a true
 * status it asks the target PaymentNewFragment to refresh its balance, then pops the back stack.
 */
package com.miretra.client.ui.fragment.payment

import android.net.http.SslError
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.miretra.client.R
import com.miretra.client.util.extension.hideKeyboard
import com.miretra.client.util.extension.loge
import com.miretra.client.viewmodel.PaymentViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class PayPalFragment : Fragment(R.layout.fragment_paypal_webview) {

    private val viewModel: PaymentViewModel by viewModel()

    private fun initViews() {

        // ADJUST_RESIZE shrinks the window when the keyboard opens, so fields in the page stay
        // reachable.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Without this, the toolbar's up arrow would never reach onOptionsItemSelected.
        setHasOptionsMenu(true)

        // requireView() throws before the view exists, which is why initViews is only called from
        // onViewCreated.
        val webView = requireView().findViewById<WebView>(R.id.webView)
        val webSettings = webView.settings
        webSettings.allowFileAccess = true
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webSettings.javaScriptEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.domStorageEnabled = false
        webSettings.setSupportZoom(false)
        webSettings.builtInZoomControls = true

        // Callback is an inner class, so it can read webViewUrl, viewModel and paymentNewFragment
        // from this fragment.
        webView.webViewClient = Callback()

        loge(webViewUrl)

        webView.loadUrl(webViewUrl)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            // The up arrow first steps back through the WebView's page history and only leaves the
            // fragment when there is no page left to return to.
            android.R.id.home -> {
                val webView = requireView().findViewById<WebView>(R.id.webView)
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    activity?.hideKeyboard()
                    activity?.onBackPressed()
                }
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        initViews()

        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById(R.id.toolbar_payment))
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

    }

    inner class Callback : WebViewClient() {

        override fun onReceivedError(
            v: WebView,
            r: WebResourceRequest,
            e: WebResourceError
        ) {

            loge(e.description.toString())
            loge(e.errorCode.toString())

        }

        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError
        ) {
            // Pages with certificate errors are never loaded, because cancel() stops the load
            // instead of proceeding.
            handler.cancel()
        }

        /**
         * Returning true after loading the URL here keeps links inside this WebView instead of
         * handing them to another app, and onPageFinished then runs for each of those pages, so
         * the status check repeats on every page.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            // The payment token is the part of the URL starting at "EC-"
            val token = StringBuilder(webViewUrl)
            token.delete(0, webViewUrl.indexOf("EC-"))
            viewModel.getPayPalStatus(token.toString()) { status ->
                Timber.i("PayPalStatus: status - $status")
                Timber.i("PayPalStatus: token - $token")
                if (status!!) {
                    // The balance is refreshed before popping, while paymentNewFragment is still
                    // attached.
                    paymentNewFragment.updateBalance()
                    // POP_BACK_STACK_INCLUSIVE removes the entry named PAYMENT_PAY_FRAGMENT, which
                    // PaymentNewFragment.onClick adds, together with every entry above it.
                    activity?.supportFragmentManager?.popBackStackImmediate("PAYMENT_PAY_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    // After the named pop, one more entry is removed from the top of what remains.
                    activity?.supportFragmentManager?.popBackStackImmediate()
                }
            }
        }

    }

    /**
     * Read from the arguments on each access, so the value survives recreation as long as
     * newInstance set it.
     */
    private val webViewUrl get() = arguments!!.getString(WEB_VIEW_URL)!!
    private val paymentNewFragment get() = targetFragment as PaymentNewFragment

    companion object {
        private const val WEB_VIEW_URL = "webViewUrl"
        /**
         * The URL goes into the arguments and the parent fragment becomes the target, so the
         * framework restores both when it recreates the fragment.
         */
        fun newInstance(webViewUrl: String, paymentNewFragment: PaymentNewFragment): PayPalFragment {
            val fragment = PayPalFragment()
            fragment.arguments = Bundle().apply { putString(WEB_VIEW_URL, webViewUrl) }
            fragment.setTargetFragment(paymentNewFragment, 0)
            return fragment
        }
    }

}
