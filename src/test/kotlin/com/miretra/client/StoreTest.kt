/*
 * Drives MainActivity under Robolectric against the test backend to check the Store screens:
 * front-page rows, search suggestions, the drawer and header buttons that open book lists, paging
 * of new books, rebinding of book rows, a signed-in user's recommended and wishlist pages, and the
 * inner lists of authors, genres, collections and publishers. Each test calls start first, which
 * builds the activity into main; the helpers then read the full-screen page from
 * fragment_container_full and the tab from fragment_container_inner. Every click, drawer pick and
 * back press is followed by idle or waitFor, polling until the screen reaches the awaited state.
 */
package com.miretra.client

import android.graphics.drawable.GradientDrawable
import android.view.Gravity.START
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.data.model.Book
import com.miretra.client.ui.activity.MainActivity
import com.miretra.client.ui.adapter.BookAdapter
import com.miretra.client.ui.fragment.AuthorInfoFragment
import com.miretra.client.ui.fragment.BookInfoFragment
import com.miretra.client.ui.fragment.LibraryFragment
import com.miretra.client.ui.fragment.StoreBooksFragment
import com.miretra.client.ui.fragment.StoreFragment
import com.miretra.client.ui.fragment.StoreInnerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import kotlin.random.Random

/** Store jobs S1–S4: MainActivity on a later launch, as a guest and signed in. */
class StoreTest : AppTest() {

    /**
     * Set only by start, and every helper reads it, so each test must call start before anything
     * else.
     */
    private lateinit var main: MainActivity

    @Test
    fun frontPageRowsFilledFromServer() {
        start()
        // Expected item count per front-page row; the wait passes only when all six adapters hold
        // these counts at once.
        val rows = mapOf(R.id.rv_pinned_books to 4, R.id.rv_fresh_books to 6, R.id.rv_month_books to 6,
            R.id.rv_random_books to 6, R.id.rv_most_authors to 8, R.id.rv_most_genres to 5)
        waitFor(what = "rows") { rows.all { (id, n) -> list(id).adapter!!.itemCount == n } }
        idle()
        // The first text in a row's first child is the book title or the name of the author or
        // genre.
        assertEquals("O'tkan kunlar", texts(list(R.id.rv_pinned_books).getChildAt(0)).first())
        assertEquals("Great Expectations", texts(list(R.id.rv_fresh_books).getChildAt(0)).first())
        assertEquals("Abdulla Qodiriy", texts(list(R.id.rv_most_authors).getChildAt(0)).first())
        assertEquals("Novel", texts(list(R.id.rv_most_genres).getChildAt(0)).first())
    }

    @Test
    fun searchSuggestsBooksAndAuthorsAndOpensThem() {
        start()
        // After half a second a two-letter key has produced no suggestions, while the longer key
        // below fills the list.
        type("Qo")
        idle(500)
        assertTrue(suggestions().isEmpty())
        type("Qodiriy")
        waitFor(what = "suggestions") { suggestions().size == 5 }
        // Both lists are sorted before comparing, so the order the suggestions come in does not
        // matter.
        assertEquals(listOf("O'tkan kunlar", "Ўткан кунлар", "Mehrobdan chayon", "Меҳробдан чаён", "Abdulla Qodiriy").sorted(),
            suggestions().sorted())
        // find returns null when no visible TextView has this text, and the !! then fails the test
        // at this point.
        click(find(view(R.id.floating_search_view), "Abdulla Qodiriy")!!)
        waitFor(what = "author page") { top() is AuthorInfoFragment && "Author of the first Uzbek novel." in texts(top()!!.requireView()) }
        // Leaves the author page before the next query is typed into the search bar.
        back()
        type("Pride")
        waitFor(what = "book suggestion") { suggestions() == listOf("Pride and Prejudice") }
        click(find(view(R.id.floating_search_view), "Pride and Prejudice")!!)
        waitFor(what = "book page") { top() is BookInfoFragment && "Elizabeth Bennet and Mr Darcy." in texts(top()!!.requireView()) }
    }

    @Test
    fun drawerAndHeaderButtonsOpenBookLists() {
        start()
        val free = main.getString(R.string.free)
        // Each drawer entry paired with a text its list must show, or null where only a non-empty
        // list is checked; the price entries are matched by suffix below.
        val entries = listOf(
            R.string.recommended_books to "O'tkan kunlar", R.string.top_rated_books to null, R.string.new_released_books to null,
            R.string.top_free_books to free, R.string.top_paid_books to main.getString(R.string.sum),
            R.string.authors to "Abdulla Qodiriy", R.string.genres to "Novel", R.string.collections to "Uzbek classics",
            R.string.publishers to "Tong Press"
        )
        click(view(R.id.left_action))
        settle(true)
        // A guest's drawer shows no wishlist entry; the signed-in test picks it.
        assertNull(find(view(R.id.nav_view_store), main.getString(R.string.wishlist)))
        // Called directly rather than through back, because closing the drawer does not shrink the
        // back stack that back waits on.
        main.onBackPressed()
        settle(false)
        for ((entry, shows) in entries) {
            pick(entry)
            waitFor(what = main.getString(entry)) { title() == main.getString(entry) && rows().childCount > 0 }
            idle()
            val shown = texts(rows())
            // A text ending with the expected one also counts, so price texts that end with the
            // currency word match.
            if (shows != null) assertTrue("$shows in $shown", shown.any { it == shows || it.endsWith(shows) })
            // The free list must show no price ending with the currency word.
            if (entry == R.string.top_free_books) assertTrue(shown.none { it.endsWith(main.getString(R.string.sum)) })
            back()
        }
        // Each header button maps to the title of the list it must open.
        val header = mapOf(R.id.btn_pinned_books to R.string.recommended_books, R.id.btn_fresh_books to R.string.new_released_books,
            R.id.btn_most_authors to R.string.authors, R.id.btn_most_genres to R.string.genres)
        for ((button, entry) in header) {
            click(view(button))
            waitFor(what = main.getString(entry)) { title() == main.getString(entry) && rows().childCount > 0 }
            back()
        }
    }

    @Test
    fun newBooksPageOnScroll() {
        start()
        main.openAndLeave(R.id.btn_fresh_books)
        click(view(R.id.btn_fresh_books))
        // The first page must hold at least five books before scrolling starts.
        waitFor(what = "page 1") { top() is StoreBooksFragment && rows().adapter!!.itemCount >= 5 }
        // Scrolling sits inside the condition, so every poll scrolls one screen height further and
        // brings the next page in, until twelve books are loaded.
        waitFor(what = "all pages") {
            rows().scrollBy(0, rows().height)
            rows().adapter!!.itemCount == 12
        }
        // Position 11 is the twelfth and last book, so the last child on screen shows it.
        rows().scrollToPosition(11)
        idle()
        assertEquals("O'tkan kunlar", texts(rows().getChildAt(rows().childCount - 1)).first())
    }

    @Test
    fun reboundBookRowsShowTheNewBook() {
        start()
        // A book with no authors; bound into the pinned grid, it shows a GradientDrawable in the
        // image view.
        val bare = Book(99, "Untitled", null, authors = null)
        val grid = list(R.id.rv_pinned_books)
        waitFor(what = "pinned") { grid.childCount > 0 }
        (grid.adapter as BookAdapter).updateData(listOf(bare))
        idle()
        assertTrue(grid.getChildAt(0).findViewById<ImageView>(R.id.img_grid_book).drawable is GradientDrawable)
        pick(R.string.top_rated_books)
        waitFor(what = "top rated") { top() is StoreBooksFragment && rows().childCount > 0 }
        val adapter = rows().adapter as BookAdapter
        val rated = adapter.getItem(0)
        val row = { rows().getChildAt(0) }
        // The order bare, rated, bare checks that a reused row clears what the previous book set:
        // the rating bar shows only for the rated book, the authors text is empty otherwise, and
        // the GradientDrawable shows only for the bare one.
        for (book in listOf(bare, rated, bare)) {
            adapter.updateData(listOf(book))
            idle()
            assertEquals(book === rated, row().findViewById<View>(R.id.rating_bar_list).isShown)
            // Expects the first author's name for the rated book and an empty string for the bare
            // one.
            assertEquals(rated.authors!!.first().name.takeIf { book === rated } ?: "", row().findViewById<TextView>(R.id.txt_authors_book).text)
            assertEquals(book === bare, row().findViewById<ImageView>(R.id.img_book_list).drawable is GradientDrawable)
        }
    }

    @Test
    fun signedInWishlistEmptyAndUserLists() {
        // A random address, so the registration does not hit an account already made on the same
        // server.
        val email = "store${Random.nextInt(1_000_000)}@example.com"
        val token = register("store", email, "secret1")
        // The download with the new token gives the account book 1; the check below expects O'tkan
        // kunlar to be missing from its recommended list.
        http("GET", "books/1/download", token = token)
        start(email, token)
        pick(R.string.recommended_books)
        waitFor(what = "recommended") { top() is StoreBooksFragment && rows().adapter!!.itemCount > 0 }
        val books = (0 until rows().adapter!!.itemCount).map { (rows().adapter as BookAdapter).getItem(it).title }
        assertFalse("bought book listed: $books", "O'tkan kunlar" in books)
        back()
        pick(R.string.wishlist)
        // A new account's wishlist shows the empty-state image and text, with no rows in the
        // adapter.
        waitFor(what = "empty wishlist") { top() is StoreBooksFragment && view(R.id.img_empty_wishlist).isShown }
        assertTrue(view(R.id.txt_description_empty_wishlist).isShown)
        assertEquals(0, rows().adapter!!.itemCount)
    }

    @Test
    fun innerListsOpenTheirBooks() {
        start()
        openInner(R.string.authors)
        // Scrolls inside the condition until the second page brings the author count to eight.
        waitFor(what = "authors page 2") { rows().scrollBy(0, rows().height); rows().adapter!!.itemCount == 8 }
        val search = (view(R.id.toolbar_store_inner) as Toolbar).menu.findItem(R.id.action_search)
        search.expandActionView()
        idle()
        (search.actionView as SearchView).setQuery("Tol", false)
        waitFor(what = "search") { texts(inner()) == listOf("Lev Tolstoy") }
        click(find(inner(), "Lev Tolstoy")!!)
        waitFor(what = "author page") { top() is AuthorInfoFragment && "Novelist of Yasnaya Polyana." in texts(top()!!.requireView()) }
        // The first back leaves the author page and the second leaves the authors list.
        back(); back()

        // Each triple is a drawer entry, the row to tap in it, and the first book title the opened
        // list must show.
        for ((entry, item, first) in listOf(Triple(R.string.genres, "Historical", "O'tkan kunlar"),
            Triple(R.string.collections, "Russian classics", "Война и мир"), Triple(R.string.publishers, "Riverside House", "Pride and Prejudice"))) {
            openInner(entry)
            if (entry == R.string.publishers) {
                // A publisher without books shows the no-books toast and opens nothing, so the
                // inner list stays on top.
                tap(inner(), "Empty Leaf")
                assertEquals(main.getString(R.string.no_books), ShadowToast.getTextOfLatestToast())
                assertTrue(top() is StoreInnerFragment)
            }
            tap(inner(), item)
            waitFor(what = item) { title() == item && rows().childCount > 0 }
            assertEquals(first, texts(rows().getChildAt(0)).first())
            // Leaves the book list, then the inner list, before the next entry.
            back(); back()
        }
    }

    // ---- helpers ----

    /** Later launch; signed in with [token] for [email] when given, then the Store tab. */
    private fun start(email: String? = null, token: String = "") {
        val prefs = koinGet<PreferenceData>()
        prefs.isFirstLaunch = false
        // Stores the user before the activity is built, so it starts signed in.
        if (email != null) prefs.setUser("store", email, token)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (email != null) {
            // A signed-in start lands on the library tab, so the Store tab is opened with a click.
            waitFor(what = "library tab") { innerTab() is LibraryFragment }
            click(view(R.id.nav_store))
        }
        waitFor(what = "store tab") { innerTab() is StoreFragment }
        idle()
    }

    private fun view(id: Int): View = main.findViewById(id)
    private fun list(id: Int): RecyclerView = main.findViewById(id)
    private fun inner(): ViewGroup = main.findViewById<RecyclerView>(R.id.rv_inner_store)
    private fun top() = main.supportFragmentManager.findFragmentById(R.id.fragment_container_full)
    private fun innerTab() = main.supportFragmentManager.findFragmentById(R.id.fragment_container_inner)
    /**
     * Book-list pages hold rv_store_books and inner pages rv_inner_store; the first one found is
     * used.
     */
    private fun rows(): RecyclerView = top()!!.requireView().let { it.findViewById(R.id.rv_store_books) ?: it.findViewById(R.id.rv_inner_store) }
    /**
     * Gives null while no full-screen page or view exists, so waits comparing titles simply keep
     * polling.
     */
    private fun title() = top()?.view?.let {
        (it.findViewById<Toolbar>(R.id.toolbar_store_books) ?: it.findViewById(R.id.toolbar_store_inner))?.title?.toString()
    }

    private fun drawer() = view(R.id.drawer_layout_store) as DrawerLayout

    /** Lets the drawer's slide finish (Robolectric draws no frames, so the settle step is driven here). */
    private fun settle(open: Boolean) = waitFor(what = "drawer") { drawer().computeScroll(); drawer().isDrawerVisible(START) == open && drawer().isDrawerOpen(START) == open }

    /** Opens the drawer with the search bar's menu button and picks [entry]. */
    private fun pick(entry: Int) {
        click(view(R.id.left_action))
        settle(true)
        // The entry is found only while the drawer is shown, which is why settle(true) comes
        // first.
        click(find(view(R.id.nav_view_store), main.getString(entry))!!)
        settle(false)
    }

    private fun openInner(entry: Int) {
        pick(entry)
        // Waits until the inner list has bound rows, so tap and find have children to search.
        waitFor(what = main.getString(entry)) { top() is StoreInnerFragment && inner().childCount > 0 }
        idle()
    }

    private fun back() {
        // Waits for the back stack to shrink, so it is only for pages that were pushed onto it.
        val before = main.supportFragmentManager.backStackEntryCount
        main.onBackPressed()
        waitFor(what = "back") { main.supportFragmentManager.backStackEntryCount < before }
    }

    /** Focuses the search bar and types [text]. */
    private fun type(text: String) {
        val input = view(R.id.search_bar_text) as TextView
        input.requestFocus()
        // The pauses after focusing and after typing let the search bar react before the next step
        // reads it.
        idle(100)
        input.text = text
        idle(100)
    }

    private fun suggestions() = texts(view(R.id.suggestions_list))

    /**
     * Depth-first in child order; hidden views and their subtrees are skipped, and the first match
     * wins.
     */
    private fun find(root: View, text: String): View? = when {
        !root.isShown -> null
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    /** Clicks [view] or the nearest ancestor that handles clicks, as a tap would. */
    private fun click(view: View) {
        var v = view
        // Climbs parent by parent; the cast fails if no View ancestor has a click listener.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        // The short idle lets the work started by the click run before the caller's next check.
        idle(50)
    }

    /** Taps the row of [list] that shows [text]. */
    private fun tap(list: ViewGroup, text: String) = tap(list, (0 until list.childCount).map(list::getChildAt).first { text in texts(it) })
}
