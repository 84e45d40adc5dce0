/*
 * Robolectric tests that start MainActivity against the backend and check what the book page, the
 * wishlist, rating, buying, downloading, reading and the author page show and what the server then
 * stores. StoreUserTest holds the shared steps: signIn registers a new account and stores its
 * token, fetch sends the server's download request, insert writes library rows, main starts the
 * activity as a later launch, and rows reads the current login's library rows back. A test that
 * needs a user calls signIn before main, so the activity starts with that user already stored.
 * BookTest's book and buyDialog helpers then push the screens under test onto that activity.
 */
package com.miretra.client

import android.app.Activity
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.folioreader.ReaderActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.miretra.client.app.Miretra
import com.miretra.client.data.local.database.AppDatabase
import com.miretra.client.data.local.database.entity.LibraryEntity
import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.ui.activity.AuthenticationActivity
import com.miretra.client.ui.activity.MainActivity
import com.miretra.client.ui.fragment.AuthorInfoFragment
import com.miretra.client.ui.fragment.BookInfoFragment
import com.miretra.client.ui.fragment.BuyBookDialogFragment
import com.miretra.client.ui.fragment.StoreBooksFragment
import com.miretra.client.ui.fragment.payment.PaymentNewFragment
import com.miretra.client.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** What BookTest and LibraryTest share: a fresh account on the backend, MainActivity at a later launch, the library rows. */
abstract class StoreUserTest : AppTest() {
    /**
     * Resolved through koinGet on every access rather than held in a field.
     */
    val prefs get() = koinGet<PreferenceData>()
    /**
     * Set by signIn; get and fetch send it with each request, so they belong after signIn.
     */
    var token = ""
    /**
     * Read from preferences on every use; inserted rows are keyed by it, and rows() loads only the
     * rows for it.
     */
    val login get() = prefs.login
    /**
     * Assigned by main(); buyDialog and bookIsBoughtWithTheBalance pause and resume through it, so
     * it is usable only after main() has run.
     */
    lateinit var controller: ActivityController<MainActivity>

    /**
     * Runs before each test, ahead of any getDatabase call the test makes, so library rows from an
     * earlier test do not carry over into rows() or the grid.
     */
    @Before
    fun freshDatabase() = AppDatabase.destroyInstance()

    /**
     * The response body of an authenticated GET as text; tests search it for JSON fragments
     * instead of parsing it.
     */
    fun get(path: String) = String(http("GET", path, token = token).second)

    /** Registers a new account, logs it in and stores the user as the app's login does. */
    fun signIn() {
        // nanoTime makes each address unique, so every test registers a new account.
        val email = "reader${System.nanoTime()}@example.com"
        // The token from register is kept for the test's own requests and handed to setUser, so
        // the app and the test act as the same user.
        token = register("reader", email, "secret1")
        prefs.setUser("reader", email, token)
    }

    /** The server's download of a book (a free book becomes bought), saved where the app keeps books when [save]. */
    fun fetch(id: Int, save: Boolean = true) = http("GET", "books/$id/download", token = token).second.let {
        // With save=false only the server side of the download happens; with save=true the bytes
        // go to <root>/<id>.epub, the path the reader test expects for 6.epub.
        if (save) File(Utils.getRootDirPath(Miretra.INSTANCE), "$id.epub").writeBytes(it)
    }

    /**
     * The inserts run on their own thread, and join() holds the test until every row is written,
     * so an activity started afterwards sees them.
     */
    fun insert(vararg books: LibraryEntity) =
        Thread { books.forEach { AppDatabase.getDatabase(Miretra.INSTANCE).libraryDao().insert(it) } }.apply { start() }.join()

    fun main(): MainActivity {
        // Must be set before buildActivity so MainActivity starts as a later launch rather than a
        // first one.
        prefs.isFirstLaunch = false
        controller = Robolectric.buildActivity(MainActivity::class.java)
        // setup() takes the activity through create, start and resume; idle() then runs posted
        // work before the activity is returned.
        return controller.setup().get().also { idle() }
    }

    fun rows(): List<LibraryEntity> {
        var list: List<LibraryEntity>? = null
        // loadAllBooks gives LiveData, so the rows arrive only through an observer; observeForever
        // needs no lifecycle owner.
        val data = AppDatabase.getDatabase(Miretra.INSTANCE).libraryDao().loadAllBooks(login)
        data.observeForever { list = it }
        // list!! below relies on this wait having seen the first emission.
        waitFor(what = "library rows") { list != null }
        return list!!
    }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * isShown is false if the view or any ancestor is not visible, so a hidden group reads false.
     */
    fun View.shown(id: Int) = findViewById<View>(id).isShown

    fun RecyclerView.clickRow(position: Int, id: Int) {
        // Rows are laid out later, so the wait holds until the recycler has a child at this index;
        // getChildAt counts laid-out children, which match adapter positions only while the list
        // is unscrolled.
        waitFor(what = "row $position") { childCount > position }
        getChildAt(position).findViewById<View>(id).performClick()
        idle()
    }
}

/** Jobs B1–B7: the book page (BookInfoFragment), buying, reading, and the author page. */
class BookTest : StoreUserTest() {

    /**
     * Resolves strings through the application, so expected texts follow the current resources.
     */
    private fun s(id: Int) = Miretra.INSTANCE.getString(id)

    /** Opens the book page as the app pushes it and waits for the server's data. */
    private fun MainActivity.book(id: Int): View {
        supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container_full, BookInfoFragment.newInstance(id, "Book $id")).addToBackStack(null).commit()
        idle()
        val view = top()!!.requireView()
        // The purchase group becoming visible is taken as the sign that the server's book data has
        // been bound.
        waitFor(what = "book $id") { view.shown(R.id.group_purchase_book) }
        return view
    }

    @Test
    fun bookPageShowsTheServersDetails() {
        val main = main()
        // Opens the first pinned book on the home tab; the values asserted below are the details
        // the backend serves for that book.
        main.top(R.id.fragment_container_inner)!!.requireView().findViewById<RecyclerView>(R.id.rv_pinned_books)
            .clickRow(0, R.id.container_grid_book)
        val page = main.top()!!.requireView()
        waitFor(what = "book page") { page.shown(R.id.partial_book_info) }
        assertEquals("O'tkan kunlar", page.text(R.id.txt_book_title))
        assertEquals("Abdulla Qodiriy", page.text(R.id.txt_book_authors))
        assertEquals(s(R.string.free), page.text(R.id.txt_price_book))
        assertEquals(s(R.string.download), page.text(R.id.btn_purchase_book))
        assertTrue(page.shown(R.id.rating_bar_book))
        assertTrue(page.text(R.id.txt_book_annotation).startsWith("Otabek and Kumush"))
        assertEquals("O'zbek", page.text(R.id.txt_language))
        assertEquals(s(R.string.latin), page.text(R.id.txt_script))
        assertEquals("Novel, Historical", page.text(R.id.txt_genre))
        assertEquals("Tong Press", page.text(R.id.txt_publisher))
        assertEquals("1926", page.text(R.id.txt_published_date))
        assertEquals("978-9943-01-001-1", page.text(R.id.txt_isbn))
        assertTrue(page.text(R.id.txt_size).endsWith(" MB"))
        assertEquals(s(R.string.related_book_cyrillic), page.text(R.id.txt_related_book))
        assertEquals("Ўткан кунлар", page.text(R.id.txt_title_related_book))
        // Each author's name links to the author's page.
        val authors = page.findViewById<TextView>(R.id.txt_book_authors)
        (authors.text as Spanned).getSpans(0, 1, ClickableSpan::class.java).single().onClick(authors)
        // getSpans over the first character must find exactly one ClickableSpan; idle() lets the
        // transaction its click starts take effect before top() is checked.
        idle()
        assertTrue(main.top() is AuthorInfoFragment)
    }

    @Test
    fun wishlistIsKeptOnTheServer() {
        signIn()
        val button = main().book(6).findViewById<ImageView>(R.id.btn_wishlist_book_info)
        // The marked state is read from the drawable resource the button was last set from:
        // ic_bookmark means on the wishlist.
        val marked = { shadowOf(button.drawable).createdFromResId == R.drawable.ic_bookmark }
        button.performClick()
        waitFor(what = "wishlist add") { marked() }
        // The trailing comma in "id":6, keeps ids such as 60 or 61 from matching.
        assertTrue("\"id\":6," in get("wishlist"))
        // A second click on the same button removes the book, and the server's list is checked
        // again.
        button.performClick()
        waitFor(what = "wishlist removal") { !marked() }
        assertFalse("\"id\":6," in get("wishlist"))
    }

    @Test
    fun guestIsAskedToSignIn() {
        val main = main()
        main.book(6).findViewById<View>(R.id.btn_wishlist_book_info).performClick()
        // Without signIn the wishlist click shows an AlertDialog; its positive button must lead to
        // AuthenticationActivity.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // nextStartedActivity removes the intent it returns, so it can be read only once per
        // start.
        assertEquals(AuthenticationActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun ratingIsSentToTheServer() {
        signIn()
        val main = main()
        val page = main.book(9)
        val bar = page.findViewById<RatingBar>(R.id.rating_bar_user)
        // x sits 2 pixels inside the right edge of the content area, which lands on the last star
        // and is expected to reach the server as user_rate 5.
        val x = bar.width - bar.paddingRight - 2f
        // A DOWN then UP pair at that point sets the rating, after which the submit button must be
        // enabled.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, bar.height / 2f, 0))
        page.findViewById<View>(R.id.btn_submit_rating_user).run { assertTrue(isEnabled); performClick() }
        // Success appears as a snackbar, so its text is searched for across the whole window's
        // view tree.
        waitFor(what = "snackbar") { s(R.string.book_rated_successfully) in texts(main.window.decorView) }
        assertTrue("\"user_rate\":5" in get("books/9"))
    }

    @Test
    fun freeBookIsDownloadedIntoTheLibrary() {
        signIn()
        val page = main().book(6)
        page.findViewById<View>(R.id.btn_purchase_book).performClick()
        // The button's label turning to the read string marks the end of the download.
        waitFor(what = "download") { page.text(R.id.btn_purchase_book) == s(R.string.read) }
        assertEquals(s(R.string.book_downloaded), ShadowToast.getTextOfLatestToast())
        assertTrue(File(Utils.getRootDirPath(Miretra.INSTANCE), "6.epub").length() > 0)
        // The cover is written separately as <id>.png in filesDir and may arrive after the label
        // changes, so it is waited for on its own.
        waitFor(what = "cover") { File(Miretra.INSTANCE.filesDir, "6.png").length() > 0 }
        // singleOrNull keeps the wait going if no row exists yet or if book 6 has more than one
        // row.
        waitFor(what = "library row") { rows().singleOrNull { it.book_id == 6 }?.is_downloaded == true }
    }

    @Test
    fun downloadCanBeCancelled() {
        signIn()
        // Book 9 goes through the server's download with nothing saved, so the app starts with no
        // 9.epub on disk.
        fetch(9, save = false)
        val main = main()
        val page = main.book(9)
        page.findViewById<View>(R.id.btn_purchase_book).performClick()
        // Right after the click the download group must be showing, before the download can end.
        assertTrue(page.shown(R.id.group_download_book))
        page.findViewById<View>(R.id.btn_cancel_download_book).performClick()
        waitFor(what = "cancel") { s(R.string.book_download_cancelled) in texts(main.window.decorView) }
        assertTrue(page.shown(R.id.group_purchase_book))
        // After cancelling, neither the file nor a row marked downloaded may remain.
        assertFalse(File(Utils.getRootDirPath(main), "9.epub").exists())
        assertFalse(rows().any { it.is_downloaded })
    }

    /** Opens the buy dialog; the user leaves the app and comes back while its balance is loading. */
    private fun MainActivity.buyDialog(id: Int): View {
        // Only a book that shows the buy label is bought through the dialog, so the assertion
        // rejects a book that offers a plain download.
        book(id).findViewById<View>(R.id.btn_purchase_book).run { assertEquals(s(R.string.buy), (this as TextView).text); performClick() }
        supportFragmentManager.executePendingTransactions()
        // Pausing and resuming while the balance request is in flight checks that the dialog still
        // fills in its balance after the activity returns.
        controller.pause().resume()
        // executePendingTransactions above makes the dialog present before this lookup by its tag.
        val dialog = supportFragmentManager.findFragmentByTag("buyBookDialog") as BuyBookDialogFragment
        waitFor(what = "balance") { dialog.requireView().shown(R.id.btn_buy_book) }
        return dialog.requireView()
    }

    @Test
    fun bookIsBoughtWithTheBalance() {
        signIn()
        // Top-up through the server's PayPal order, marked paid and credited by a status check.
        http("POST", "payments/paypal", "amount" to "20000", token = token)
        // last() takes the token of the order just created, which holds while no other order is
        // made in between.
        val paypal = server.payPalTokens.last()
        server.markPaid(paypal)
        get("payments/paypal/status?token=$paypal")
        val main = main()
        val dialog = main.buyDialog(5)
        assertEquals(s(R.string.buy), dialog.text(R.id.btn_buy_book))
        dialog.findViewById<View>(R.id.btn_buy_book).performClick()
        // The activity is paused and resumed again while the purchase runs, so its result must
        // still reach the screen afterwards.
        controller.pause().resume()
        waitFor(what = "purchase") { ShadowToast.showedToast(s(R.string.book_purchased)) }
        // The top-up of 20000 minus book 5's price leaves 5000, so the book must cost 15000, the
        // same amount the short-balance test expects as the shortfall from 0.
        assertTrue("\"amount\":5000," in get("balance"))
        val page = main.top()!!.requireView()
        // After the purchase the book is downloaded as well, and the label turns to read.
        waitFor(what = "download") { page.text(R.id.btn_purchase_book) == s(R.string.read) }
        assertTrue(File(Utils.getRootDirPath(main), "5.epub").exists())
    }

    @Test
    fun shortBalanceOpensTopUpForTheMissingAmount() {
        signIn()
        val main = main()
        val dialog = main.buyDialog(5)
        // The new account's balance is 0, so the dialog's button offers a top-up instead of
        // buying.
        assertEquals(s(R.string.fill_up_balance), dialog.text(R.id.btn_buy_book))
        dialog.findViewById<View>(R.id.btn_buy_book).performClick()
        idle()
        val payment = main.top() as PaymentNewFragment
        payment.requireView().findViewById<View>(R.id.btn_payme).performClick()
        idle()
        // The amount field is prefilled with the shortfall: price 15000 minus balance 0.
        assertEquals("15000", main.top()!!.requireView().findViewById<TextView>(R.id.field_amount_payment).text.toString())
        // This path charges nothing, so the balance stays 0.
        assertTrue("\"amount\":0," in get("balance"))
    }

    @Test
    fun downloadedBookIsReadFromTheSavedPosition() {
        signIn()
        fetch(6)
        // The row matches the file saved by fetch(6) and is marked downloaded.
        insert(LibraryEntity(login, 6, "Farhod va Shirin", null, null, null, 0, true, 0, null))
        val main = main()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Four tabs before any book has been read; a fifth, the recent book, is expected once a
        // reading place is stored.
        assertEquals(4, nav.menu.size())
        // Library tab: a tap on the downloaded book opens the reader; a tap there turns the page, closing it saves the place.
        main.top(R.id.fragment_container_inner)!!.requireView().findViewById<RecyclerView>(R.id.rv_library_books)
            .clickRow(0, R.id.img_book_grid)
        val reader = read(main, 1)
        reader.window.decorView.findViewById<View>(android.R.id.content).let { (it as ViewGroup).getChildAt(0).performClick() }
        reader.finish()
        // Waits for both the fifth menu item and the recent_book view after the reader has closed.
        waitFor(what = "recent book") { nav.menu.size() == 5 && main.findViewById<View>(R.id.recent_book).isShown }
        // One page turn from page 1 stores page 2, and read_time must have moved past 0.
        assertTrue(rows().single().run { read_time > 0 && read_position!!.contains("\"page\":2") })
        main.findViewById<View>(R.id.recent_book).performClick()
        // Reopening from the recent book must land on page 2, the saved place.
        read(main, 2)
    }

    /** The reader stand-in opened by MainActivity.openBook, showing the expected page of 6.epub. */
    private fun read(main: MainActivity, page: Int): Activity {
        // The reader is started for a result, and the request code must be the one asserted here.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(404, started.requestCode)
        // The started intent is replayed into a real ReaderActivity so its views can be read.
        val reader = Robolectric.buildActivity(ReaderActivity::class.java, started.intent).setup().get()
        // The reader shows the file name and the page number on separate lines, so "6.epub\n1"
        // means page 1 of 6.epub.
        assertTrue("6.epub\n$page" in texts(reader.window.decorView))
        return reader
    }

    @Test
    fun authorPageShowsDetailsAndBooks() {
        val main = main()
        // Opens the first author in the home tab's author list.
        main.top(R.id.fragment_container_inner)!!.requireView().findViewById<RecyclerView>(R.id.rv_most_authors)
            .clickRow(0, R.id.container_grid_author)
        val page = main.top()!!.requireView()
        waitFor(what = "author") { page.shown(R.id.partial_author_info) }
        assertEquals("Abdulla Qodiriy", page.text(R.id.txt_name_author_info))
        assertEquals("1894-04-10", page.text(R.id.txt_birth_date))
        assertEquals("1938-10-04", page.text(R.id.txt_death_date))
        assertEquals("Uzbekistan", page.text(R.id.txt_country))
        assertTrue(page.text(R.id.txt_biography).startsWith("Author of the first Uzbek novel."))
        // The count shown on the page must match the four books the store list loads below.
        assertEquals("4", page.text(R.id.txt_books_count_author_info))
        page.findViewById<View>(R.id.btn_books_author_info).performClick()
        idle()
        val list = (main.top() as StoreBooksFragment).requireView().findViewById<RecyclerView>(R.id.rv_store_books)
        waitFor(what = "author's books") { list.adapter!!.itemCount == 4 }
    }
}
