/*
 * Shows the user's library as a three-column grid of books, filtered to all books or only
 * downloaded ones, and sorted by read time or title. onCreateView inflates the layout and calls
 * initViews, which reads the saved filter and sort choices, wires the buttons, builds the list
 * through initRv, and observes the view model's books when the user is active. Each non-empty
 * emission replaces bookList and is re-sorted and filtered by updateBooks. Each emission also asks
 * loadNextPage for the next 15-book page, and lastPage stops the same page from being requested
 * twice. Taps open a book or its info screen, while long presses and the sort button open popup
 * menus that feed back into updateBooks.
 */
package com.miretra.client.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.miretra.client.R
import com.miretra.client.data.local.database.entity.LibraryEntity
import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.ui.activity.MainActivity
import com.miretra.client.ui.adapter.LibraryBookAdapter
import com.miretra.client.ui.custom.EndlessScrollListener
import com.miretra.client.ui.custom.RecyclerImageClickListener
import com.miretra.client.util.extension.setVisible
import com.miretra.client.viewmodel.LibraryViewModel

import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

class LibraryFragment : Fragment(), View.OnClickListener {
    private val viewModel: LibraryViewModel by lazy {
        getViewModel<LibraryViewModel>()
    }

    private val preferenceData: PreferenceData by lazy {
        getKoin().get<PreferenceData>()
    }

    /**
     * Page number most recently requested from the view model; it starts at zero, so the first
     * computed page, which is at least 1, always differs from it.
     */
    private var lastPage: Int = 0
    private var showAllBooks: Boolean = true

    /**
     * Sort mode index: 0 is newest read_time first, 1 is title ascending and 2 is title
     * descending. It is also used as the position of the checked item in the sort popup, so the
     * menu items must stay in this order.
     */
    private var sortingType: Int = 0
    /**
     * Latest non-empty list from the view model, stored as received; updateBooks derives the
     * displayed order and filter from it each time.
     */
    private var bookList: List<LibraryEntity> = emptyList()

    private lateinit var rootView: View
    private lateinit var bookAdapter: LibraryBookAdapter
    private lateinit var mScrollListener: EndlessScrollListener

    /**
     * Stores the filter choice in both the field and preferences, toggles the selected state of
     * the two filter buttons, and redraws the list, so bookAdapter must already exist.
     */
    private fun changeBtnState(isAll: Boolean) {
        showAllBooks = isAll
        rootView.findViewById<Button>(R.id.btn_all_books).isSelected = isAll
        rootView.findViewById<Button>(R.id.btn_downloaded_books).isSelected = !isAll

        preferenceData.libraryShowAllBooks = isAll

        updateBooks()
    }

    private fun hideBook(book: LibraryEntity) {
        viewModel.hideBook(book)
    }

    private fun initRv() {
        val bookClickListener = object : RecyclerImageClickListener {
            override fun onItemClick(view: ImageView, position: Int) {
                val book = bookAdapter.getItem(position)

                when {
                    // A book opens directly only if it is flagged downloaded and the activity also
                    // finds its file; otherwise its info screen opens with the tapped image as the
                    // shared element.
                    book.is_downloaded && (requireActivity() as MainActivity).isFileExists(book.book_id) -> {
                        readBook(book)
                    }
                    else -> {
                        openBookInfo(view, book)
                    }
                }
            }

            override fun onItemLongClick(view: ImageView, position: Int) {
                val book = bookAdapter.getItem(position)

                showPopupMenu(view, book)
            }
        }

        bookAdapter = LibraryBookAdapter((requireActivity() as MainActivity), context!!, bookClickListener)

        val layoutManager =
            GridLayoutManager(context!!, 3)
        mScrollListener = object : EndlessScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                // Requests more only when the listener's page is past the last requested one;
                // loadNextPage then works out the page from the size of bookList rather than using
                // this page number.
                if (lastPage < page) {
                    loadNextPage()
                }
            }
        }

        // Uses 15, the same count as the page size in loadNextPage.
        mScrollListener.setThreshold(15)

        val rvLibrary = rootView.findViewById<RecyclerView>(R.id.rv_library_books)

        rvLibrary.setHasFixedSize(true)

        rvLibrary.adapter = bookAdapter
        rvLibrary.layoutManager = layoutManager
        rvLibrary.addOnScrollListener(mScrollListener)
    }

    private fun initViews() {
        showAllBooks = preferenceData.libraryShowAllBooks
        sortingType = preferenceData.librarySortingType

        // Inactive users see only the empty text and the store button: the toolbar and list are
        // hidden, and no books are observed.
        val isUserActive = preferenceData.isActiveUser
        rootView.findViewById<ConstraintLayout>(R.id.toolbar_library).setVisible(isUserActive)
        rootView.findViewById<RecyclerView>(R.id.rv_library_books).setVisible(isUserActive)
        rootView.findViewById<TextView>(R.id.txt_library_empty).setVisible(!isUserActive)
        rootView.findViewById<Button>(R.id.btn_go_to_store).setVisible(!isUserActive)

        rootView.findViewById<Button>(R.id.btn_go_to_store).setOnClickListener(this)
        rootView.findViewById<Button>(R.id.btn_all_books).setOnClickListener(this)
        rootView.findViewById<Button>(R.id.btn_downloaded_books).setOnClickListener(this)
        rootView.findViewById<ImageButton>(R.id.btn_sort_books).setOnClickListener(this)

        // initRv has to run before changeBtnState, because its updateBooks call uses bookAdapter.
        initRv()
        changeBtnState(showAllBooks)

        if (isUserActive) {
            viewModel.getAllBooks().observe(this, Observer {
                // Null or empty emissions keep the previous list but still reach loadNextPage, so
                // an empty library requests page 1 once.
                if (!it.isNullOrEmpty()) {
                    bookList = it
                    updateBooks()
                }

                loadNextPage()
            })
        }
    }

    private fun loadNextPage() {
        // 15 books per page
        val page = (bookList.size) / 15 + 1
        if (page != lastPage) {
            // The callback is empty because loaded books arrive through the getAllBooks observer
            // in initViews.
            viewModel.loadBooks(page) {}

            lastPage = page
        }
    }

    private fun openBookInfo(sharedImageView: ImageView, book: LibraryEntity) {
        val transitionName = ViewCompat.getTransitionName(sharedImageView)

        val bookInfoFragment = BookInfoFragment.newInstance(
            book.book_id, book.title, book.thumbnail, transitionName
        )

        val fm = fragmentManager

        // Nothing opens when the fragment has no manager. The non-null assertion requires the
        // tapped image to have a transition name, and the commit is allowed to go ahead even after
        // state has been saved.
        if (fm != null) {
            fm.beginTransaction()
                .addSharedElement(sharedImageView, transitionName!!)
                .add(R.id.fragment_container_full, bookInfoFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss()
        }
    }

    private fun readBook(book: LibraryEntity) {
        (activity as MainActivity).openBook(book)
    }

    private fun showPopupMenu(v: View, book: LibraryEntity?) {
        val popup = PopupMenu(context, v)

        // A null book means the sort menu. A downloaded book whose file exists gets the book menu,
        // and any other book returns before a menu is shown.
        val layout = when {
            book == null -> R.menu.menu_sort_library
            book.is_downloaded && (requireActivity() as MainActivity).isFileExists(book.book_id) -> R.menu.menu_downloaded_book
            else -> return
        }

        popup.menuInflater.inflate(layout, popup.menu)

        if (book == null) {
            // Marks the current sort mode as checked, using its index as the menu position.
            popup.menu.getItem(sortingType).isChecked = true
        }

        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                if (book != null) {
                    when (item.itemId) {
                        R.id.btn_read_book -> {
                            readBook(book)

                            return true
                        }
                        R.id.btn_hide_book -> {
                            hideBook(book)

                            return true
                        }
                        R.id.btn_about_book -> {
                            openBookInfo(v as ImageView, book)

                            return true
                        }
                    }

                    return false
                }

                // Maps the chosen item to a sort index; unknown items are reported as not handled.
                val type = when (item.itemId) {
                    R.id.btn_sort_by_time -> 0
                    R.id.btn_sort_by_name_asc -> 1
                    R.id.btn_sort_by_name_dsc -> 2

                    else -> return false
                }

                preferenceData.librarySortingType = type

                sortingType = type

                popup.menu.getItem(sortingType).isChecked = true

                updateBooks()

                return true
            }
        })

        popup.show()
    }

    private fun updateBooks() {
        // Sorting returns a new list, so bookList keeps its received order; an unknown index
        // leaves that order as it is.
        val books = when (sortingType) {
            0 -> {
                bookList.sortedByDescending { it.read_time }
            }
            1 -> {
                bookList.sortedBy { it.title }
            }
            2 -> {
                bookList.sortedByDescending { it.title }
            }
            else -> bookList
        }

        if (showAllBooks) {
            bookAdapter.updateData(books)

            return
        }

        // The downloaded view uses the same file check as taps, so books flagged as downloaded but
        // with a missing file are left out.
        val downloadedBooks = arrayListOf<LibraryEntity>()

        books.forEach {
            if (it.is_downloaded && (requireActivity() as MainActivity).isFileExists(it.book_id)) {
                downloadedBooks.add(it)
            }
        }

        bookAdapter.updateData(downloadedBooks)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_library, container, false)

        initViews()

        return rootView
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_go_to_store -> {
                (activity as MainActivity).goToStore()
            }
            R.id.btn_all_books -> {
                // A click on the filter that is already selected does nothing, which avoids a
                // repeated preference write and redraw.
                if (!(v as Button).isSelected) {
                    changeBtnState(true)
                }
            }
            R.id.btn_downloaded_books -> {
                if (!(v as Button).isSelected) {
                    changeBtnState(false)
                }
            }
            R.id.btn_sort_books -> {
                showPopupMenu(v, null)
            }
        }
    }

    companion object {
        fun newInstance(): Fragment {
            return LibraryFragment()
        }
    }
}
