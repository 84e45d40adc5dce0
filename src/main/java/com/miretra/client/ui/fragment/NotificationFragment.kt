/*
 * Shows notifications in a RecyclerView, one page at a time. EndlessScrollListener reports page
 * numbers as the user scrolls. lastPage makes sure each higher page is requested once, and only
 * while viewModel.hasNextPage is true. loadNextPage asks the view model for lastPage; its callback
 * tells the listener that loading ended and then gives the adapter the view model's full
 * notification list. The first page is loaded from onViewCreated. onResume installs the toolbar as
 * the action bar each time, and its home button goes back.
 */
package com.miretra.client.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miretra.client.R
import com.miretra.client.ui.adapter.NotificationAdapter
import com.miretra.client.ui.custom.EndlessScrollListener
import com.miretra.client.viewmodel.NotificationsViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel

class NotificationFragment : Fragment() {

    private lateinit var rootView: View
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var scrollListener: EndlessScrollListener

    private lateinit var notificationAdapter: NotificationAdapter


    /**
     * The highest page requested so far. It starts at 1, so the delayed first call loads page 1.
     * Example: with lastPage 1 and the listener reporting page 2 while hasNextPage is true,
     * lastPage becomes 2 and page 2 loads; a second report of page 2 is ignored.
     */
    private var lastPage: Int = 1

    private val viewModel: NotificationsViewModel by lazy {
        getViewModel<NotificationsViewModel>()
    }

    companion object {
        fun newInstance(): Fragment {
            return NotificationFragment()
        }
    }

    private fun initViews() {
        // Without this, onOptionsItemSelected would not receive the toolbar's home button.
        setHasOptionsMenu(true)

        notificationAdapter = NotificationAdapter()
        linearLayoutManager = LinearLayoutManager(context)
        scrollListener = object : EndlessScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                if (lastPage < page && viewModel.hasNextPage) {
                    lastPage = page
                    loadNextPage()
                }
            }
        }

        rootView.findViewById<RecyclerView>(R.id.rv_notification).apply {
            adapter = notificationAdapter
            layoutManager = linearLayoutManager
            addOnScrollListener(scrollListener)
        }
    }

    private fun loadNextPage() {
        // Passes viewModel.notifications whole, not only the new page, to updateData.
        val onResponse = {
            scrollListener.loadingFinished()

            notificationAdapter.updateData(viewModel.notifications)
        }

        // Requests lastPage, so callers must update it first.
        viewModel.getNotifications(lastPage, onResponse)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_notification, container, false)

        initViews()

        return rootView
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow acts like the back button.
            android.R.id.home -> {
                activity?.onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        (activity as AppCompatActivity).setSupportActionBar(rootView.findViewById(R.id.toolbar_notification))
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Loads page 1 (lastPage starts at 1) after a 300 ms delay instead of straight away in
        // onViewCreated, if the fragment is still added by then.
        Handler().postDelayed({
            if (isAdded) loadNextPage()
        }, 300)
    }
}
