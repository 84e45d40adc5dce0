package com.miretra.client.ui.custom

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page (2, 3, …) once fewer than the threshold items remain below the last
 * visible one. Takes a LinearLayoutManager or a GridLayoutManager. A request counts as loading
 * until the item count grows or loadingFinished is called.
 */
abstract class EndlessScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {

    private var threshold = 5
    private var currentPage = 1
    private var previousTotal = 0
    private var loading = true

    abstract fun onLoadMore(page: Int, totalItemsCount: Int)

    fun setThreshold(threshold: Int) {
        this.threshold = threshold
    }

    fun loadingFinished() {
        loading = false
    }

    fun resetState() {
        currentPage = 1
        previousTotal = 0
        loading = true
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val total = layoutManager.itemCount
        if (loading && total > previousTotal) {
            loading = false
            previousTotal = total
        }
        if (!loading && layoutManager.findLastVisibleItemPosition() + threshold > total) {
            loading = true
            currentPage++
            onLoadMore(currentPage, total)
        }
    }
}
