/*
 * Robolectric tests of the Library tab built on StoreUserTest: each test puts library rows in
 * place, through the server's downloads or direct inserts, starts MainActivity and reads the grid
 * through its LibraryBookAdapter. The library and grid accessors find the tab's views under the
 * inner container, titles() reads the adapter in display order, and menu() opens a popup and
 * triggers one of its items. The last test starts no activity and checks only that a row's author
 * list survives a write to and a read from the library table.
 */
package com.miretra.client

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.folioreader.ReaderActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.miretra.client.data.local.database.entity.LibraryEntity
import com.miretra.client.data.model.Author
import com.miretra.client.ui.activity.MainActivity
import com.miretra.client.ui.adapter.LibraryBookAdapter
import com.miretra.client.ui.fragment.BookInfoFragment
import com.miretra.client.ui.fragment.StoreFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** Job L1: the Library tab (LibraryFragment); the library table's author lists through Room. */
class LibraryTest : StoreUserTest() {

    /**
     * Evaluated again on every use, so it reads whatever fragment the inner container holds at
     * that moment.
     */
    private val MainActivity.library get() = top(R.id.fragment_container_inner)!!.requireView()
    private val View.grid get() = findViewById<RecyclerView>(R.id.rv_library_books)

    /** The books the grid shows, in order. */
    private fun View.titles() = (grid.adapter as LibraryBookAdapter).run { (0 until itemCount).map { getItem(it).title } }

    /**
     * Rows keyed by the current login so rows() and the grid see them; only id, title, download
     * flag and time differ between tests.
     */
    private fun row(id: Int, title: String, downloaded: Boolean, time: Long) =
        LibraryEntity(login, id, title, null, null, null, 0, downloaded, time, null)

    private fun View.menu(id: Int, item: Int) {
        findViewById<View>(id).performClick()
        // The click opens a PopupMenu; the latest one is taken from the shadow and the item
        // triggered as if chosen.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(item, 0)
        idle()
    }

    @Test
    fun boughtBooksAreSynced() {
        signIn()
        val bought = listOf(1, 2, 6, 9, 10, 11)
        // Each book is downloaded on the server without saving a file, so the six can only reach
        // the library through the app's sync.
        bought.forEach { fetch(it, save = false) }
        val library = main().library
        // None of the synced books is downloaded, so the grid has to show all books for the six to
        // appear.
        library.findViewById<View>(R.id.btn_all_books).performClick()
        waitFor(what = "synced books") { library.grid.adapter!!.itemCount == bought.size }
        assertEquals(bought, rows().map { it.book_id }.sorted())
        assertTrue("Pride and Prejudice" in library.titles())
    }

    @Test
    fun filterAndSortsAreKept() {
        signIn()
        fetch(6)
        // Times 100, 300 and 200 give the by-time order O'tkan kunlar (300), Pride and Prejudice
        // (200), Farhod va Shirin (100); only book 6 is downloaded.
        insert(row(6, "Farhod va Shirin", true, 100), row(1, "O'tkan kunlar", false, 300), row(11, "Pride and Prejudice", false, 200))
        val library = main().library
        // At first only the downloaded book is listed.
        waitFor(what = "downloaded books") { library.titles() == listOf("Farhod va Shirin") }
        library.findViewById<View>(R.id.btn_all_books).performClick()
        assertEquals(listOf("O'tkan kunlar", "Pride and Prejudice", "Farhod va Shirin"), library.titles())
        library.menu(R.id.btn_sort_books, R.id.btn_sort_by_name_asc)
        assertEquals(listOf("Farhod va Shirin", "O'tkan kunlar", "Pride and Prejudice"), library.titles())
        library.menu(R.id.btn_sort_books, R.id.btn_sort_by_name_dsc)
        assertEquals(listOf("Pride and Prejudice", "O'tkan kunlar", "Farhod va Shirin"), library.titles())
        // Choosing descending by name is expected to store sorting type 2 and keep the show-all
        // filter in preferences.
        assertEquals(2, prefs.librarySortingType)
        assertTrue(prefs.libraryShowAllBooks)
        library.menu(R.id.btn_sort_books, R.id.btn_sort_by_time)
        // Sorting by time puts the largest time first again.
        assertEquals(listOf("O'tkan kunlar", "Pride and Prejudice", "Farhod va Shirin"), library.titles())
    }

    @Test
    fun longPressOnADownloadedBook() {
        signIn()
        fetch(6)
        insert(row(6, "Farhod va Shirin", true, 0))
        val main = main()
        val library = main.library
        waitFor(what = "book") { library.grid.childCount == 1 }
        val cover = library.grid.getChildAt(0).findViewById<View>(R.id.img_book_grid)
        fun press(item: Int) {
            cover.performLongClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu().menu
            // The popup for a downloaded book must offer exactly read, hide and about, in that
            // order.
            assertEquals(listOf(R.id.btn_read_book, R.id.btn_hide_book, R.id.btn_about_book), (0 until menu.size()).map { menu.getItem(it).itemId })
            menu.performIdentifierAction(item, 0)
            idle()
        }
        press(R.id.btn_read_book)
        assertEquals(ReaderActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
        press(R.id.btn_about_book)
        assertTrue(main.top() is BookInfoFragment)
        // Going back returns to the library so the cover can be pressed again.
        main.onBackPressed()
        press(R.id.btn_hide_book)
        // Hiding clears the row's downloaded flag, and the grid then lists no titles.
        waitFor(what = "hidden") { !rows().single().is_downloaded && library.titles().isEmpty() }
    }

    @Test
    fun guestSeesTheWayToTheStore() {
        val main = main()
        // The Library tab is selected through the bottom navigation before its views are read.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_library
        idle()
        val library = main.library
        assertTrue(library.shown(R.id.txt_library_empty))
        assertFalse(library.grid.isShown)
        library.findViewById<View>(R.id.btn_go_to_store).run { assertTrue(isShown); performClick() }
        idle()
        assertTrue(main.top(R.id.fragment_container_inner) is StoreFragment)
    }

    @Test
    fun authorListsSurviveTheLibraryTable() {
        // No signIn: rows are written for a fixed login, which prefs.login is then set to so
        // rows() reads them back.
        insert(
            LibraryEntity("a@example.com", 1, "O'tkan kunlar", null, null, listOf(Author(1, "Abdulla Qodiriy", bio = "Novelist")), 0, false, 0, null),
            LibraryEntity("a@example.com", 2, "Ўткан кунлар", null, null, null, 0, false, 0, null)
        )
        prefs.login = "a@example.com"
        val (first, second) = rows().sortedBy { it.book_id }
        // The stored author list returns with id, name and bio intact, and a null list stays null.
        first.authors!!.single().run { assertEquals(1 to "Abdulla Qodiriy", id to name); assertEquals("Novelist", bio) }
        assertNull(second.authors)
    }
}
