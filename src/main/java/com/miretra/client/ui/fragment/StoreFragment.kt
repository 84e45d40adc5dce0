/*
 * Builds the store home screen: a navigation drawer, six horizontal carousels of books, authors
 * and genres, and a floating search bar that suggests books and authors. onViewCreated runs the
 * setup steps in a fixed order and then loadStore; loadStore's view-model callbacks push results
 * into adapters that initRecyclerViews created. Every click on a carousel item, search suggestion,
 * section button or drawer entry adds a detail or list fragment on top of fragment_container_full
 * and puts it on the back stack. The search listeners share lastQuery and searchResponse, so that
 * late results and suggestion clicks can be matched to the text typed most recently.
 */
package com.miretra.client.ui.fragment

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.arlib.floatingsearchview.FloatingSearchView
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion
import com.google.android.material.navigation.NavigationView
import com.miretra.client.R
import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.data.model.Author
import com.miretra.client.data.model.Book
import com.miretra.client.data.model.Genre
import com.miretra.client.data.model.SearchResponse
import com.miretra.client.data.model.SearchResult
import com.miretra.client.ui.adapter.AuthorAdapter
import com.miretra.client.ui.adapter.BookAdapter
import com.miretra.client.ui.adapter.GenreAdapter
import com.miretra.client.ui.custom.RecyclerImageClickListener
import com.miretra.client.ui.custom.RecyclerItemClickListener
import com.miretra.client.viewmodel.FrontStoreViewModel
import kotlinx.android.synthetic.main.fragment_store.view.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The fragment is its own click and drawer listener: onClick handles the four section buttons and
 * onNavigationItemSelected handles drawer entries, and both end in changeNavigation.
 */
class StoreFragment : Fragment(), View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener {

    companion object {
        fun newInstance() = StoreFragment()
    }

    /**
     * Assigned in onCreateView; every view lookup goes through synthetic accessors on it, so no
     * method here may run before onCreateView.
     */
    private lateinit var rootView: View
    /**
     * Copied from preferences in initToolbar and read only there, to decide whether the wishlist
     * entry stays in the drawer.
     */
    private var isActiveUser: Boolean = false

    /**
     * The adapters are assigned in initRecyclerViews; the click listeners read them only when a
     * click happens, so each lookup uses the latest data given to updateData.
     */
    private lateinit var authorAdapter: AuthorAdapter
    private lateinit var genreAdapter: GenreAdapter
    private lateinit var pinnedBookAdapter: BookAdapter
    private lateinit var freshBookAdapter: BookAdapter
    private lateinit var topMonthBookAdapter: BookAdapter
    private lateinit var randomBookAdapter: BookAdapter
    /**
     * Recomputed on each suggestion click before it is read, so the initial value has no effect on
     * navigation.
     */
    private var isAuthorSelected = true

    /**
     * Holds the text typed most recently; used to drop search callbacks for older queries and to
     * put the text back when the bar regains focus.
     */
    private var lastQuery = ""
    /**
     * The response whose suggestions are on screen; a suggestion click compares against it to tell
     * authors from books.
     */
    private var searchResponse: SearchResponse? = null

    private val viewModel by viewModel<FrontStoreViewModel>()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_store, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initRecyclerViews must run before loadStore: loadStore's callbacks call updateData on
        // lateinit adapters, which would throw UninitializedPropertyAccessException if they were
        // still unassigned.
        initToolbar()
        initRecyclerViews()
        initSearchBar()
        loadStore()
    }

    /**
     * initToolbar registers this fragment as the click listener of each button in this array;
     * onClick then tells them apart by id.
     */
    private fun getStoreButtons(): Array<Button> = arrayOf(
            rootView.btn_pinned_books,
            rootView.btn_fresh_books,
            rootView.btn_most_authors,
            rootView.btn_most_genres
    )

    /**
     * The six carousels all get the same horizontal layout, and the when in initRecyclerViews maps
     * each id to its adapter.
     */
    private fun getRecyclerViews(): Array<RecyclerView> = arrayOf(
            rootView.rv_pinned_books,
            rootView.rv_fresh_books,
            rootView.rv_most_authors,
            rootView.rv_month_books,
            rootView.rv_most_genres,
            rootView.rv_random_books
    )

    /**
     * getString is given color resource ids and returns their text form, which Color.parseColor
     * then parses; the lint suppression covers passing a color id to getString. A theme of 0 picks
     * the light scrim, and any other value picks the dark one.
     */
    @SuppressLint("ResourceType")
    private fun initToolbar() {
        val preference: PreferenceData by inject()
        val scrimColor = getString(
                if (preference.theme == 0) R.color.scrim else R.color.scrim_dark
        )
        isActiveUser = preference.isActiveUser
        // Users who are not active lose the wishlist entry, so the drawer cannot send them
        // nav_wishlist.
        if (!isActiveUser) rootView.nav_view_store.menu.removeItem(R.id.nav_wishlist)
        rootView.drawer_layout_store.setScrimColor(Color.parseColor(scrimColor))

        rootView.nav_view_store.setNavigationItemSelectedListener(this)

        for (storeButton in getStoreButtons())
            storeButton.setOnClickListener(this)

        // Needed so that onOptionsItemSelected receives the btn_search item.
        setHasOptionsMenu(true)
    }

    /**
     * The five image listeners differ only in the adapter they read and in choosing selectBook or
     * selectAuthor; each resolves the item by adapter position at click time, and long clicks do
     * nothing.
     */
    private fun initRecyclerViews() {
        val pinnedBookClickListener = object : RecyclerImageClickListener {
            override fun onItemClick(view: ImageView, position: Int) {
                selectBook(view, pinnedBookAdapter.getItem(position))
            }

            override fun onItemLongClick(view: ImageView, position: Int) {}
        }

        val freshBookClickListener = object : RecyclerImageClickListener {
            override fun onItemClick(view: ImageView, position: Int) {
                selectBook(view, freshBookAdapter.getItem(position))
            }

            override fun onItemLongClick(view: ImageView, position: Int) {}
        }

        val topMonthBookClickListener = object : RecyclerImageClickListener {
            override fun onItemClick(view: ImageView, position: Int) {
                selectBook(view, topMonthBookAdapter.getItem(position))
            }

            override fun onItemLongClick(view: ImageView, position: Int) {}
        }

        val randomBookClickListener = object : RecyclerImageClickListener {
            override fun onItemClick(view: ImageView, position: Int) {
                selectBook(view, randomBookAdapter.getItem(position))
            }

            override fun onItemLongClick(view: ImageView, position: Int) {}
        }

        val authorClickListener = object : RecyclerImageClickListener {
            override fun onItemClick(view: ImageView, position: Int) {
                selectAuthor(view, authorAdapter.getItem(position))
            }

            override fun onItemLongClick(view: ImageView, position: Int) {}
        }

        val itemClickListener = object : RecyclerItemClickListener.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                selectGenre(genreAdapter.getItem(position))
            }

            override fun onLongItemClick(view: View?, position: Int) {}
        }

        // Genre rows get clicks through a touch listener on the RecyclerView rather than through
        // their adapter, which is created without a listener.
        rootView.rv_most_genres.addOnItemTouchListener(RecyclerItemClickListener(
                context!!,
                recyclerView = rootView.rv_most_genres,
                listener = itemClickListener
        ))

        pinnedBookAdapter = BookAdapter(context!!, pinnedBookClickListener, isGridLayout = true)
        freshBookAdapter = BookAdapter(context!!, freshBookClickListener, isGridLayout = true)
        topMonthBookAdapter = BookAdapter(context!!, topMonthBookClickListener, isGridLayout = true)
        randomBookAdapter = BookAdapter(context!!, randomBookClickListener, isGridLayout = true)
        authorAdapter = AuthorAdapter(context!!, authorClickListener, true)
        genreAdapter = GenreAdapter(true)

        // All six lists scroll sideways; nested scrolling is turned off, so a list does not pass
        // its scroll events on to an enclosing scrolling parent.
        for (recyclerView in getRecyclerViews()) {
            recyclerView.setHasFixedSize(true)
            recyclerView.isNestedScrollingEnabled = false
            recyclerView.layoutManager = LinearLayoutManager(
                    recyclerView.context,
                    RecyclerView.HORIZONTAL,
                    false
            )
            // The else branch skips any id without an adapter, but each of the six ids from
            // getRecyclerViews has its own branch.
            recyclerView.adapter = when (recyclerView.id) {
                R.id.rv_pinned_books -> pinnedBookAdapter
                R.id.rv_fresh_books -> freshBookAdapter
                R.id.rv_month_books -> topMonthBookAdapter
                R.id.rv_random_books -> randomBookAdapter
                R.id.rv_most_authors -> authorAdapter
                R.id.rv_most_genres -> genreAdapter
                else -> continue
            }
        }
    }

    private fun initSearchBar() {
        // The search bar's left button opens the store drawer.
        rootView.floating_search_view.attachNavigationDrawerToMenuButton(rootView.drawer_layout_store)
        rootView.floating_search_view.setOnMenuItemClickListener(object : FloatingSearchView.OnMenuItemClickListener {
            override fun onActionMenuItemSelected(item: MenuItem) {
                if (item.itemId == R.id.btn_search)
                    rootView.floating_search_view.setSearchFocused(true)
            }
        })
        rootView.floating_search_view.setOnQueryChangeListener(object : FloatingSearchView.OnQueryChangeListener {
            // Clearing the text removes suggestions and any spinner. A search starts only at three
            // or more characters: "ab" starts nothing and "abc" does. Each further keystroke
            // starts its own request, and shortening "abcd" to "ab" leaves the previous
            // suggestions on screen.
            override fun onSearchTextChanged(oldQuery: String, newQuery: String) {
                lastQuery = newQuery
                if (oldQuery != "" && newQuery == "") {
                    rootView.floating_search_view.clearSuggestions()
                    rootView.floating_search_view.hideProgress()
                } else if (newQuery.length >= 3) {
                    rootView.floating_search_view.showProgress()

                    viewModel.search(newQuery) {
                        rootView.floating_search_view.hideProgress()
                        // The callback shows the view model's latest results only while newQuery
                        // is still the typed text; when they are null the spinner is hidden and
                        // the old suggestions stay.
                        viewModel.searchedResults?.takeIf { newQuery == lastQuery }?.let {
                            searchResponse = it
                            // Book hits come from the response's books.data and author hits from
                            // authors, and the books are listed before the authors in the
                            // suggestions.
                            val bookResults = it.books.data.map { book -> SearchResult(book) }
                            val authorResults = it.authors.map { author -> SearchResult(author) }

                            rootView.floating_search_view.swapSuggestions(bookResults + authorResults)
                        }
                    }
                }
            }
        })
        rootView.floating_search_view.setOnSearchListener(object : FloatingSearchView.OnSearchListener {
            override fun onSearchAction(query: String) {}
            override fun onSuggestionClicked(searchSuggestion: SearchSuggestion) {
                // This cast holds because swapSuggestions is only ever given lists of
                // SearchResult.
                val searchResult = searchSuggestion as SearchResult
                // The no-argument Handler binds to the looper of the calling thread; the click
                // comes in on the UI thread, so the navigation below runs there 300 ms later.
                Handler().postDelayed({
                    // A suggestion counts as an author only if an author in the last response has
                    // exactly the suggestion's id and body as id and name. searchResponse is set
                    // before any suggestion exists, so it is non-null whenever one can be clicked.
                    isAuthorSelected = searchResponse!!.authors
                            .filter { author -> author.id == searchResult.id && author.name == searchResult.body }
                            .isNotEmpty()
                    // Author and book screens get the same three values: the id, the text shown in
                    // the suggestion, and the image.
                    val fragment = if (isAuthorSelected)
                        AuthorInfoFragment.newInstance(
                                searchResult.id,
                                searchResult.body,
                                searchResult.image
                        )
                    else
                        BookInfoFragment.newInstance(
                                searchResult.id,
                                searchResult.body,
                                searchResult.image
                        )

                    // This path uses the activity's fragment manager, while the select methods use
                    // this fragment's own manager. The four fade animations cover enter, exit,
                    // pop-enter and pop-exit. add, not replace, keeps the store under the new
                    // screen, so Back returns to it.
                    requireActivity().supportFragmentManager.beginTransaction().apply {
                        setCustomAnimations(
                                R.anim.fade_in,
                                R.anim.fade_out,
                                R.anim.fade_in,
                                R.anim.fade_out
                        )
                        add(R.id.fragment_container_full, fragment).addToBackStack(null)
                        // commitAllowingStateLoss does not throw if the activity has already saved
                        // its state, which can happen after the 300 ms delay; the transaction can
                        // then be lost on restore.
                        commitAllowingStateLoss()
                    }
                }, 300)
            }
        })
        rootView.floating_search_view.setOnFocusChangeListener(object : FloatingSearchView.OnFocusChangeListener {
            // On focus, the earlier query is typed back in, or the hint is shown when there was
            // none.
            override fun onFocus() {
                if (lastQuery == "")
                    rootView.floating_search_view.setSearchHint(getString(R.string.search))
                else
                    rootView.floating_search_view.setSearchText(lastQuery)
            }

            // Hides any spinner left by a search still in flight and restores the store title in
            // the bar.
            override fun onFocusCleared() {
                rootView.floating_search_view.hideProgress()
                rootView.floating_search_view.setSearchBarTitle(getString(R.string.miretra_store))
            }
        })
    }

    /**
     * The six requests are independent and may finish in any order. Each callback reads the
     * matching view-model property only after its own fetch is done and replaces its adapter's
     * data.
     */
    private fun loadStore() {
        viewModel.getPinnedBooks {
            pinnedBookAdapter.updateData(viewModel.pinnedBooks)
        }
        viewModel.getFreshBooks {
            freshBookAdapter.updateData(viewModel.freshBooks)
        }
        viewModel.getAuthors {
            authorAdapter.updateData(viewModel.authors)
        }
        viewModel.getTopMonthBooks {
            topMonthBookAdapter.updateData(viewModel.topMonthBooks)
        }
        viewModel.getGenres {
            genreAdapter.updateData(viewModel.genres)
        }
        viewModel.getRandomBooks {
            randomBookAdapter.updateData(viewModel.randomBooks)
        }
    }

    /**
     * Returns true only for the search button, so the framework can handle every other item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.btn_search) {
            rootView.floating_search_view.setSearchFocused(true)
            return true
        }
        return false
    }

    /**
     * Returns true so that the drawer treats the item as selected; the drawer closes after the new
     * fragment is committed.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        changeNavigation(item.itemId)
        rootView.drawer_layout_store.closeDrawer(Gravity.START)
        return true
    }

    /**
     * The pinned-books button opens the recommended list. Ids outside these four return without
     * navigating.
     */
    override fun onClick(v: View) {
        val navigationId = when (v.id) {
            R.id.btn_pinned_books -> R.id.nav_recommended_books
            R.id.btn_fresh_books -> R.id.nav_new_books
            R.id.btn_most_authors -> R.id.nav_authors
            R.id.btn_most_genres -> R.id.nav_genres
            else -> return
        }
        changeNavigation(navigationId)
    }

    /**
     * The tapped image becomes a shared element under its transition name, so each image passed in
     * must have one set, or the !! below throws. When the fragment is not attached,
     * fragmentManager is null and nothing happens.
     */
    private fun selectAuthor(sharedImageView: ImageView, author: Author) {
        val transitionName: String? = ViewCompat.getTransitionName(sharedImageView)
        val fragment = AuthorInfoFragment.newInstance(
                id = author.id,
                name = author.name,
                thumbnail = author.thumbnail,
                transitionName = transitionName)

        val fragmentManager = fragmentManager

        if (fragmentManager != null) {
            val transaction = fragmentManager.beginTransaction()

            transaction.apply {
                addSharedElement(sharedImageView, transitionName!!)
                // Inside one transaction, calling addToBackStack before add changes nothing; both
                // take effect at commit.
                addToBackStack(null)
                add(R.id.fragment_container_full, fragment)
                commitAllowingStateLoss()
            }
        }
    }

    /**
     * Works like selectAuthor but opens a book detail screen; the shared image needs a transition
     * name in the same way.
     */
    private fun selectBook(sharedImageView: ImageView, book: Book) {
        val transitionName: String? = ViewCompat.getTransitionName(sharedImageView)
        val fragment = BookInfoFragment.newInstance(
                id = book.id,
                title = book.title,
                thumbnail = book.thumbnail,
                transitionName = transitionName)

        val fragmentManager = fragmentManager

        if (fragmentManager != null) {
            val transaction = fragmentManager.beginTransaction()

            transaction.apply {
                addSharedElement(sharedImageView, transitionName!!)
                add(R.id.fragment_container_full, fragment).addToBackStack(null)
                commitAllowingStateLoss()
            }
        }
    }

    /**
     * A genre opens the same list screen as the drawer's genre entry, but with the genre's own id
     * and name instead of -1.
     */
    private fun selectGenre(genre: Genre) {
        val fragment = StoreBooksFragment.newInstance(
                navigationId = R.id.nav_genres,
                id = genre.id,
                title = genre.name
        )

        val fragmentManager = fragmentManager

        if (fragmentManager != null) {
            val transaction = fragmentManager.beginTransaction()

            transaction.apply {
                add(R.id.fragment_container_full, fragment).addToBackStack(null)
                commitAllowingStateLoss()
            }
        }
    }

    /**
     * The id picks both the title and the kind of screen. For example, nav_authors gives
     * R.string.authors and a StoreInnerFragment, while nav_new_books gives
     * R.string.new_released_books and a StoreBooksFragment with id -1.
     */
    private fun changeNavigation(currentNavigationId: Int) {
        val title = when (currentNavigationId) {
            R.id.nav_rated_books -> R.string.top_rated_books
            R.id.nav_new_books -> R.string.new_released_books
            R.id.nav_free_books -> R.string.top_free_books
            R.id.nav_collections -> R.string.collections
            R.id.nav_authors -> R.string.authors
            R.id.nav_genres -> R.string.genres
            R.id.nav_publishers -> R.string.publishers
            R.id.nav_wishlist -> R.string.wishlist
            R.id.nav_recommended_books -> R.string.recommended_books
            R.id.nav_paid_books -> R.string.top_paid_books
            else -> R.string.books
        }
        // The first branch and the else branch build the same StoreBooksFragment, so an unknown id
        // also opens a book list with id -1.
        val fragment = when (currentNavigationId) {
            R.id.nav_recommended_books,
            R.id.nav_rated_books,
            R.id.nav_new_books,
            R.id.nav_free_books,
            R.id.nav_paid_books,
            R.id.nav_wishlist -> StoreBooksFragment.newInstance(currentNavigationId, -1, getString(title))
            R.id.nav_collections,
            R.id.nav_authors,
            R.id.nav_genres,
            R.id.nav_publishers -> StoreInnerFragment.newInstance(currentNavigationId, getString(title))
            else -> StoreBooksFragment.newInstance(currentNavigationId, -1, getString(title))
        }

        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            val transaction = fragmentManager.beginTransaction()
            transaction.apply {
                add(R.id.fragment_container_full, fragment).addToBackStack(null)
                commitAllowingStateLoss()
            }
        }
    }
}
