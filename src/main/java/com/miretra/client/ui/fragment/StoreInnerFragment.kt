/*
 * Shows one of four store lists (authors, collections, genres or publishers), chosen by the
 * navigation id passed in through newInstance, and pages through it as the user scrolls.
 * onCreateView reads the arguments and calls init, which builds the adapter and the endless scroll
 * listener for that id. onViewCreated then asks for the first page after a short delay. Every page
 * request goes through loadNextPage, whose callbacks push the view model's list into the adapter.
 * Tapping an item adds a books or author screen over the full container, and on the authors list a
 * search box restarts paging from page one.
 */
package com.miretra.client.ui.fragment

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.miretra.client.R
import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.data.model.Author
import com.miretra.client.ui.adapter.AuthorAdapter
import com.miretra.client.ui.adapter.CollectionAdapter
import com.miretra.client.ui.adapter.GenreAdapter
import com.miretra.client.ui.adapter.PublisherAdapter
import com.miretra.client.ui.custom.EndlessScrollListener
import com.miretra.client.ui.custom.RecyclerImageClickListener
import com.miretra.client.ui.custom.RecyclerItemClickListener
import com.miretra.client.util.extension.loge
import com.miretra.client.viewmodel.StoreInnerViewModel

import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.viewModel

class StoreInnerFragment : Fragment() {

    private val viewModel: StoreInnerViewModel by viewModel()
    /**
     * Holds one of the R.id.nav_* ids; it stays 0 when no argument is given, and then no adapter
     * is built, nothing loads and no menu is shown.
     */
    private var currentPageId = 0
    /**
     * Only the adapter that matches currentPageId is ever created; the other three stay null,
     * which is why callers use ?. on them.
     */
    private var authorAdapter: AuthorAdapter? = null
    private var collectionAdapter: CollectionAdapter? = null
    private var genreAdapter: GenreAdapter? = null
    private var publisherAdapter: PublisherAdapter? = null
    /**
     * Used only by the authors request, and updated on every keystroke in the search box.
     */
    private var searchQuery: String = ""
    /**
     * The last page number requested; it starts at 1, so the first loadNextPage fetches page 1.
     */
    private var lastPage: Int = 1
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var scrollListener: EndlessScrollListener
    private lateinit var rootView: View


    private fun init() {

        // Without this call onCreateOptionsMenu is never invoked and the author search box never
        // appears.
        setHasOptionsMenu(true)

        linearLayoutManager = LinearLayoutManager(context)

        scrollListener = object : EndlessScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                // Hides the progress bar on every callback, even when no new request follows.
                setLoading(false)

                // Loads only on a page number higher than the last one requested. For example,
                // with lastPage at 1, a report of page 2 sets lastPage to 2 and fetches it, while
                // a repeated report of page 2 is ignored. It also stops once the view model says
                // there is no next page.
                if (lastPage < page && viewModel.hasNextPage) {
                    setLoading(true)

                    lastPage = page
                    loadNextPage()
                }
            }

        }

        val rvOnClickListener = object : RecyclerImageClickListener {
            override fun onItemClick(view: ImageView, position: Int) {
                // This listener is handed only to AuthorAdapter, so authorAdapter is already set
                // when it fires.
                selectAuthor(view, authorAdapter!!.getItem(position))
            }

            override fun onItemLongClick(view: ImageView, position: Int) {
            }

        }

        val recyclerView = rootView.findViewById<RecyclerView>(R.id.rv_inner_store)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = linearLayoutManager

        // Each list type gets its own adapter and its own threshold value on the shared scroll
        // listener; any other id leaves the list with no adapter.
        when (currentPageId) {
            R.id.nav_authors -> {
                authorAdapter = AuthorAdapter(recyclerView.context, rvOnClickListener)
                recyclerView.adapter = authorAdapter
                scrollListener.setThreshold(25)
                recyclerView.addOnScrollListener(scrollListener)
            }
            R.id.nav_collections -> {
                collectionAdapter = CollectionAdapter()
                recyclerView.adapter = collectionAdapter
                scrollListener.setThreshold(15)
                recyclerView.addOnScrollListener(scrollListener)
            }
            R.id.nav_genres -> {
                genreAdapter = GenreAdapter()
                recyclerView.adapter = genreAdapter
                scrollListener.setThreshold(8)
                recyclerView.addOnScrollListener(scrollListener)
            }
            R.id.nav_publishers -> {
                publisherAdapter = PublisherAdapter()
                recyclerView.adapter = publisherAdapter
                scrollListener.setThreshold(15)
                recyclerView.addOnScrollListener(scrollListener)
            }
        }


        // Attached for every list type. Author taps also land here, but selectRvItem has no
        // authors branch, so only the image listener above acts on them.
        recyclerView.addOnItemTouchListener(RecyclerItemClickListener(context!!, recyclerView, object : RecyclerItemClickListener.OnItemClickListener {

            override fun onItemClick(view: View, position: Int) {
                selectRvItem(position)
            }

            override fun onLongItemClick(view: View?, position: Int) {

            }

        })
        )
    }

    private fun loadBooks(title: String, id: Int) {

        // Passes the current list's navigation id with the tapped item's id and name, so the books
        // screen knows which kind of item it was opened from.
        val fragment = StoreBooksFragment.newInstance(currentPageId, id, title)

        fragmentManager?.let {
            val transaction = it.beginTransaction()
            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
            // Added over this fragment rather than replacing it, and put on the back stack, so
            // Back returns to the list with its scroll position kept.
            transaction.add(R.id.fragment_container_full, fragment).addToBackStack(null)
            // Commits even if the activity has already saved its state; in that case the
            // transaction can be lost when the activity is restored.
            transaction.commitAllowingStateLoss()
        }
    }


    private fun loadNextPage() {
        when (currentPageId) {
            R.id.nav_authors -> {
                // Each branch passes a callback that runs after the view model has its data. The
                // callback marks the scroll listener as finished so it can trigger again, hides
                // the progress bar and refreshes the adapter from the view model's list.
                viewModel.getAuthors(searchQuery, lastPage) {
                    scrollListener.loadingFinished()

                    setLoading(false)

                    authorAdapter?.updateData(viewModel.authors)
                }
            }
            R.id.nav_collections -> {
                viewModel.getCollections(lastPage) {
                    scrollListener.loadingFinished()

                    setLoading(false)
                    loge("adapter")
                    loge(collectionAdapter.toString())
                    collectionAdapter?.updateData(viewModel.collections)
                }
            }
            R.id.nav_genres -> {
                viewModel.getGenres(lastPage) {
                    scrollListener.loadingFinished()

                    setLoading(false)

                    genreAdapter?.updateData(viewModel.genres)
                }
            }
            R.id.nav_publishers -> {
                // This branch requests no page number and hides the progress bar before the
                // request rather than in its callback.
                setLoading(false)

                viewModel.getPublishers {
                    publisherAdapter?.updateData(viewModel.publishers)
                }
            }
        }
    }

    private fun selectAuthor(sharedImageView: ImageView, author: Author) {

        val fragment = AuthorInfoFragment.newInstance(author.id, author.name, author.thumbnail, ViewCompat.getTransitionName(sharedImageView))

        fragmentManager?.let {
            val transaction = it.beginTransaction()
            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
            // The image must carry a transition name, set wherever the adapter binds it; if it has
            // none, the !! throws here.
            transaction.addSharedElement(sharedImageView, ViewCompat.getTransitionName(sharedImageView)!!).add(R.id.fragment_container_full, fragment).addToBackStack(null)
            transaction.commitAllowingStateLoss()
        }
    }

    private fun selectRvItem(position: Int) {
        when (currentPageId) {
            R.id.nav_collections -> {
                collectionAdapter?.let {
                    val item = it.getItem(position)
                    // An item with no books shows a toast instead of opening an empty books
                    // screen.
                    if (item.books_count == 0) {
                        setLoading(false)
                        Toast.makeText(activity, R.string.no_books, Toast.LENGTH_SHORT).show()
                    } else {
                        loadBooks(item.name, item.id)
                    }

                }
            }
            R.id.nav_genres -> {
                genreAdapter?.let {
                    val item = it.getItem(position)
                    if (item.books_count == 0) {
                        setLoading(false)
                        Toast.makeText(activity, R.string.no_books, Toast.LENGTH_SHORT).show()
                    } else {
                        loadBooks(item.name, item.id)
                    }
                }
            }
            R.id.nav_publishers -> {
                publisherAdapter?.let {
                    val item = it.getItem(position)
                    if (item.books_count == 0) {
                        setLoading(false)
                        Toast.makeText(activity, R.string.no_books, Toast.LENGTH_SHORT).show()
                    } else {
                        loadBooks(item.name, item.id)
                    }
                }
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        // Looks up the progress bar on each call instead of caching it.
        val progressBar = rootView.findViewById<ProgressBar>(R.id.progress_bar)
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Only the authors list gets a search menu; the other lists show the toolbar without one.
        if (currentPageId == R.id.nav_authors) {
            inflater.inflate(R.menu.menu_search_author, menu)
            super.onCreateOptionsMenu(menu, inflater)

            val menuItem = menu.findItem(R.id.action_search)
            val searchView = menuItem.actionView as SearchView

            val drawable = menuItem.icon
            // A theme value of 0 picks the light icon colour, and any other value picks the dark
            // one.
            val iconColor = if (getKoin().get<PreferenceData>().theme == 0) R.color.icon_active_unfocused else R.color.icon_active_unfocused_dark
            drawable?.let {
                // mutate gives this icon its own drawable state, so the colour filter does not
                // tint other places that share the same drawable.
                it.mutate()
                it.setColorFilter(ContextCompat.getColor(context!!, iconColor), PorterDuff.Mode.SRC_IN)
            }

            searchView.queryHint = getString(R.string.search)
            // Clears the background of the search field's plate view inside the SearchView.
            searchView.findViewById<View>(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT)

            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Returns true only for null or empty text, which marks the submit as handled.
                    // For any other text it returns false and leaves the SearchView's default
                    // submit action.
                    return query.isNullOrEmpty()
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    // Every change, including clearing the text to an empty query, throws away the
                    // loaded authors, sets paging back to page 1, resets the scroll listener and
                    // fetches the first page for the new text.
                    searchQuery = newText
                    viewModel.authors.clear()
                    lastPage = 1
                    viewModel.hasNextPage = true
                    scrollListener.resetState()
                    loadNextPage()

                    return true
                }

            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_store_inner, container, false)

        // Must be read before init, because init builds the adapter for this id.
        currentPageId = arguments?.getInt(NAVIGATION_ID) ?: 0
        val title = arguments?.getString(TITLE) ?: ""

        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar_store_inner)
        toolbar.title = title

        init()

        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow enabled in onResume arrives with this id and acts as Back.
            android.R.id.home -> {
                activity?.onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Sets this fragment's toolbar as the activity's action bar each time it resumes; the cast
     * throws if the host is not an AppCompatActivity.
     */
    override fun onResume() {
        super.onResume()
        (activity as AppCompatActivity).setSupportActionBar(rootView.findViewById<Toolbar>(R.id.toolbar_store_inner))
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The no-argument Handler uses the looper of the thread it is created on, here the main
        // thread, so loadNextPage runs on the UI thread.
        super.onViewCreated(view, savedInstanceState)
        // Give the view a moment before the first page is requested, if the fragment is still added
        Handler().postDelayed({ if (isAdded) loadNextPage() }, 300)
    }


    companion object {
        private const val NAVIGATION_ID = "nav_id"
        private const val TITLE = "title"

        /**
         * The id and title are stored in the arguments so they survive re-creation; onCreateView
         * falls back to 0 and an empty title when they are absent.
         */
        fun newInstance(navigationId: Int, title: String): Fragment {
            val bundle = Bundle()
            bundle.putInt(NAVIGATION_ID, navigationId)
            bundle.putString(TITLE, title)
            val fragment = StoreInnerFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
