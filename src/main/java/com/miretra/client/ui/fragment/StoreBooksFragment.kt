/*
 * Shows a vertical list of books picked by the navigation id passed in arguments, loads it through
 * the view model, and opens a detail fragment when a cover is tapped. newInstance stores the
 * arguments. onCreateView reads them, titles the toolbar and builds the list in initViews, and
 * onViewCreated then schedules the first load. For the six paged lists, the scroll listener
 * advances lastPage and calls loadNextPage; every load callback hands the view model's whole books
 * list to the adapter. navigationId, itemId and lastPage are the state shared by these steps.
 */
package com.miretra.client.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.miretra.client.R
import com.miretra.client.data.model.Book
import com.miretra.client.ui.adapter.BookAdapter
import com.miretra.client.ui.custom.EndlessScrollListener
import com.miretra.client.ui.custom.RecyclerImageClickListener
import com.miretra.client.viewmodel.StoreBooksViewModel

import kotlinx.android.synthetic.main.fragment_store_books.view.*

import org.koin.androidx.viewmodel.ext.android.getViewModel

class StoreBooksFragment : Fragment() {

    private lateinit var rootView: View

    private lateinit var scrollListener: EndlessScrollListener
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var bookAdapter: BookAdapter

    /**
     * Resolved through Koin on first access, which happens inside a load or a scroll callback, not
     * at construction.
     */
    private val viewModel by lazy { getViewModel<StoreBooksViewModel>() }

    /**
     * Selects which list is shown; 0, the value without arguments, matches no branch in loadBooks
     * or initViews, so nothing loads and no scroll paging is set up.
     */
    private var navigationId: Int = 0
    private var itemId: Int = 0

    /**
     * Page most recently requested; starting at 1 makes the first loadNextPage fetch page 1.
     */
    private var lastPage = 1

    companion object {
        private const val NAVIGATION_ID = "nav_id"
        private const val ID = "id"
        private const val TITLE = "title"

        /**
         * Only this factory sets the arguments that onCreateView reads back; a fragment built any
         * other way keeps navigationId 0.
         */
        fun newInstance(navigationId: Int, id: Int, title: String): Fragment {
            val args = Bundle()
            args.putInt(NAVIGATION_ID, navigationId)
            args.putInt(ID, id)
            args.putString(TITLE, title)

            val fragment = StoreBooksFragment()
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_store_books, container, false)

        navigationId = arguments?.getInt(NAVIGATION_ID) ?: 0
        // Bundle.getInt returns 0 for a missing key, so -1 appears only when there are no
        // arguments at all.
        itemId = arguments?.getInt(ID) ?: -1
        val title = arguments?.getString(TITLE) ?: ""

        rootView.toolbar_store_books.title = title

        initViews()

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Loading is delayed by 300 ms after the view exists; the callback loads only if the
        // fragment is still added by then.
        Handler().postDelayed({ if (isAdded) loadBooks() }, 300)
    }

    private fun initViews() {
        // Without this, onOptionsItemSelected never receives the toolbar's home button.
        setHasOptionsMenu(true)

        linearLayoutManager = LinearLayoutManager(context)

        scrollListener = object : EndlessScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                // Example: lastPage 1, the listener reports page 2 and the view model has a next
                // page, so lastPage becomes 2 and page 2 is requested; a repeated report of page 2
                // is then ignored.
                if (lastPage < page && viewModel.hasNextPage) {
                    lastPage = page
                    loadNextPage()
                }
            }
        }

        // Throws if the fragment has no context; it is called from onCreateView.
        bookAdapter = BookAdapter(context!!, object : RecyclerImageClickListener {
            override fun onItemClick(view: ImageView, position: Int) {
                // The tapped cover view goes along so it can serve as the shared element in the
                // transition.
                selectBook(view, bookAdapter.getItem(position))
            }

            override fun onItemLongClick(view: ImageView, position: Int) {}
        })

        rootView.rv_store_books.apply {
            setHasFixedSize(true)
            layoutManager = linearLayoutManager
            adapter = bookAdapter

            // Only the paged lists load more items on scroll
            when (navigationId) {
                R.id.nav_authors,
                R.id.nav_collections,
                R.id.nav_genres,
                R.id.nav_new_books,
                R.id.nav_publishers,
                R.id.nav_wishlist -> {
                    scrollListener.setThreshold(15)
                    addOnScrollListener(scrollListener)
                }
            }
        }
    }

    /**
     * The paged lists begin at the current lastPage. The top and recommended lists load once,
     * because initViews adds no scroll listener for them.
     */
    private fun loadBooks() {
        when (navigationId) {
            R.id.nav_authors,
            R.id.nav_collections,
            R.id.nav_genres,
            R.id.nav_new_books,
            R.id.nav_publishers,
            R.id.nav_wishlist -> loadNextPage()

            R.id.nav_free_books ->
                viewModel.getTopFreeBooks {
                    bookAdapter.updateData(viewModel.books)
                }
            R.id.nav_paid_books ->
                viewModel.getTopPaidBooks {
                    bookAdapter.updateData(viewModel.books)
                }
            R.id.nav_rated_books ->
                viewModel.getTopRatedBooks {
                    bookAdapter.updateData(viewModel.books)
                }
            R.id.nav_recommended_books ->
                viewModel.getRecommendedBooks {
                    bookAdapter.updateData(viewModel.books)
                }
        }
    }

    /**
     * Author, collection, genre and publisher lists also pass itemId; new books and the wishlist
     * use only the page. Each paged callback marks loading finished on the scroll listener before
     * refreshing the adapter.
     */
    private fun loadNextPage() {
        when (navigationId) {
            R.id.nav_authors ->
                viewModel.getAuthorBooks(itemId, lastPage) {
                    scrollListener.loadingFinished()
                    bookAdapter.updateData(viewModel.books)
                }
            R.id.nav_collections ->
                viewModel.getCollectionBooks(itemId, lastPage) {
                    scrollListener.loadingFinished()
                    bookAdapter.updateData(viewModel.books)
                }
            R.id.nav_genres ->
                viewModel.getGenreBooks(itemId, lastPage) {
                    scrollListener.loadingFinished()
                    bookAdapter.updateData(viewModel.books)
                }
            R.id.nav_new_books ->
                viewModel.getNewBooks(lastPage) {
                    scrollListener.loadingFinished()
                    bookAdapter.updateData(viewModel.books)
                }
            R.id.nav_publishers ->
                viewModel.getPublisherBooks(itemId, lastPage) {
                    scrollListener.loadingFinished()
                    bookAdapter.updateData(viewModel.books)
                }
            R.id.nav_wishlist ->
                viewModel.getWishlistBooks(lastPage){
                    // The empty-wishlist views are only made visible here, never hidden again by
                    // this fragment.
                    if (viewModel.books.isEmpty()) {
                        rootView.img_empty_wishlist.visibility = View.VISIBLE
                        rootView.txt_description_empty_wishlist.visibility = View.VISIBLE
                    }
                    scrollListener.loadingFinished()
                    bookAdapter.updateData(viewModel.books)
                }
        }
    }

    private fun selectBook(sharedImageView: ImageView, book: Book) {
        // The same transition name is given to the detail fragment and used at the shared-element
        // step; a null name becomes an empty string there.
        val itemFragment = BookInfoFragment.newInstance(book.id, book.title, book.thumbnail, ViewCompat.getTransitionName(sharedImageView))
        fragmentManager?.run {
            val transaction = beginTransaction()

            transaction.setCustomAnimations(
                R.anim.fade_in,
                R.anim.fade_out,
                R.anim.fade_in,
                R.anim.fade_out
            )

            // add, not replace, so this list stays beneath the detail fragment in the container,
            // and addToBackStack lets back remove the detail fragment again.
            transaction.addSharedElement(sharedImageView, ViewCompat.getTransitionName(sharedImageView) ?: "")
            .add(R.id.fragment_container_full, itemFragment).addToBackStack(null)
            // Commits even after state has been saved, accepting that this transaction may not
            // survive a state restore.
            transaction.commitAllowingStateLoss()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow enabled in onResume acts like the back button.
            android.R.id.home -> {
                activity?.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The toolbar becomes the action bar again on every resume. The cast throws if the host
     * activity is not an AppCompatActivity.
     */
    override fun onResume() {
        super.onResume()

        (activity as AppCompatActivity).setSupportActionBar(rootView.toolbar_store_books)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
}
