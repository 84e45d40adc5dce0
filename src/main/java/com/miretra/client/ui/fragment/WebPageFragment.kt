/*
 * Shows one web page in an embedded WebView, with the toolbar title and URL read from the
 * arguments that newInstance sets. onCreateView configures the WebView and picks a cache mode from
 * whether a network is connected at that moment. It then keeps link navigation inside the view and
 * starts loading. onResume installs the toolbar as the action bar so the up arrow goes back.
 */
package com.miretra.client.ui.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.miretra.client.R

class WebPageFragment : Fragment() {

    private lateinit var rootView: View


    /**
     * Returns true only when an active network exists and reports itself connected; when no
     * network is active it returns false.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_web_page, container, false)

        setHasOptionsMenu(true)
        // If either argument is missing, it falls back to an empty string instead of failing.
        val title = arguments?.getString(TITLE) ?: ""
        val url = arguments?.getString(URL) ?: ""

        rootView.findViewById<Toolbar>(R.id.toolbar_web_page).title = title
        val webSettings = rootView.findViewById<WebView>(R.id.web_page).settings
        // JavaScript and DOM storage are both enabled so that pages relying on scripts and
        // localStorage can run.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        // With the wide viewport off, the page is laid out to the WebView's own width instead of a
        // width from a viewport meta tag.
        webSettings.useWideViewPort = false
        webSettings.allowFileAccess = true
        // LOAD_DEFAULT follows normal HTTP cache rules while online.
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT



        // Offline: load from cache even if stale
        if (!isNetworkAvailable()) {
            // Cached pages are used even if stale. The mode is picked once, when the view is
            // created.
            webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }

        // Keep navigation inside the WebView
        rootView.findViewById<WebView>(R.id.web_page).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return false
            }
        }

        rootView.findViewById<WebView>(R.id.web_page).loadUrl(url)

        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                activity?.onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The toolbar is found through rootView, which onCreateView assigns, and it is reinstalled as
     * the action bar on each resume.
     */
    override fun onResume() {
        super.onResume()
        (activity as AppCompatActivity).setSupportActionBar(rootView.findViewById<Toolbar>(R.id.toolbar_web_page))
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    companion object {
        private const val TITLE = "title"
        private const val URL = "url"

        /**
         * Title and URL are kept in the arguments bundle, which the framework restores when the
         * fragment is recreated, so onCreateView can read them again.
         */
        fun newInstance(title: String, url: String): Fragment = WebPageFragment().apply {
            arguments = Bundle().apply {
                putString(TITLE, title)
                putString(URL, url)
            }
        }
    }
}
