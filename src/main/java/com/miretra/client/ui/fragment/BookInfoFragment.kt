/*
 * Shows one book's details screen. It reads id, title, thumbnail and transition name from its
 * arguments and loads the cover while the shared-element enter transition is held back. After a
 * short delay it asks BookInfoViewModel for the full Book, which updateUi spreads over the layout.
 * The purchase button is driven by bookState: BUY opens a purchase dialog, DOWNLOAD fetches the
 * epub with PRDownloader, and READ opens the stored copy through MainActivity, while a library
 * observer can switch the button to READ early. A finished download also fetches the cover and
 * writes a LibraryEntity through the view model, and wishlist, rating, author and related-book
 * actions all pass through the one click handler.
 */
package com.miretra.client.ui.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.transition.TransitionInflater
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.miretra.client.R
import com.miretra.client.app.Miretra
import com.miretra.client.data.local.database.entity.LibraryEntity
import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.data.local.preference.PreferenceHelper
import com.miretra.client.data.model.Author
import com.miretra.client.data.model.Book
import com.miretra.client.data.remote.ApiUtils
import com.miretra.client.ui.activity.AuthenticationActivity
import com.miretra.client.ui.activity.MainActivity
import com.miretra.client.ui.custom.ExpandableTextView
import com.miretra.client.ui.custom.ImageHelper
import com.miretra.client.ui.custom.RoundedCornersTransformation
import com.miretra.client.util.TextHelper
import com.miretra.client.util.Utils
import com.miretra.client.util.extension.loge
import com.miretra.client.util.extension.snackbar
import com.miretra.client.util.extension.toast
import com.miretra.client.viewmodel.BookInfoViewModel
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.fragment_book_info.view.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.io.File

/**
 * The fragment is its own click listener: initViews registers it on five views, and onClick
 * dispatches by view id.
 */
class BookInfoFragment : Fragment(), View.OnClickListener {

    /**
     * Keys for the argument bundle written by newInstance and read back in onViewCreated.
     */
    companion object {
        private const val ID = "id"
        private const val TITLE = "title"
        private const val THUMBNAIL = "thumbnail"
        private const val TRANSITION_NAME = "transition_name"

        /**
         * thumbnail and transitionName may be null; with no thumbnail, onViewCreated skips image
         * loading and starts the postponed transition at once.
         */
        fun newInstance(id: Int, title: String, thumbnail: String? = null, transitionName: String? = null): Fragment {
            val args = Bundle()
            args.putInt(ID, id)
            args.putString(TITLE, title)
            args.putString(THUMBNAIL, thumbnail)
            args.putString(TRANSITION_NAME, transitionName)
            val fragment = BookInfoFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Runs on each successful getBookInfo callback. Each optional field hides both its caption and
     * its value view when absent, so the info block never shows an empty row.
     */
    private fun updateUi(book: Book) = with(book) {
        // A missing user rate becomes 0, which the 1..5 check below treats as not rated and which
        // the rating bar listener compares against.
        viewModel.userRate = user_rate ?: 0
        // Refreshes the icon so it matches viewModel.inWishlist as it stands after the fetch.
        changeWishlistBtnState()

        // RATING
        rating?.let {
            // The range test uses the truncated value: 4.7 passes as 4 and is shown as 4.7, while
            // 0.8 truncates to 0 and leaves the bar hidden.
            if (it.toInt() in 1..5) {
                rootView.rating_bar_book.rating = it
                rootView.txt_book_rating.text = it.toString()
                rootView.rating_bar_book.visibility = View.VISIBLE
            }
        }

        // AUTHORS
        setAuthorNames()

        // PRICE
        rootView.txt_price_book.text = if (price > 0) "${TextHelper.toMoneyFormat(price)} ${Miretra.INSTANCE.getString(R.string.sum)}" else Miretra.INSTANCE.getString(R.string.free)
        // READ may already have been set by the library observer in initViews when the downloaded
        // file exists; that state is kept so this fetch cannot turn it back into DOWNLOAD or BUY.
        if (bookState != State.READ) {
            // Purchased books and books priced zero or below go straight to DOWNLOAD, and only
            // then is the user-rating section shown; unpaid books get BUY.
            if (viewModel.isPurchased || price <= 0) {
                bookState = State.DOWNLOAD
                rootView.btn_purchase_book.text = Miretra.INSTANCE.getString(R.string.download)
                rootView.partial_book_rating.visibility = View.VISIBLE
            } else {
                bookState = State.BUY
                rootView.btn_purchase_book.text = Miretra.INSTANCE.getString(R.string.buy)
            }
        } else {
            rootView.partial_book_rating.visibility = View.VISIBLE
        }
        // The purchase group becomes visible whichever state was chosen.
        rootView.group_purchase_book.visibility = View.VISIBLE

        // ANNOTATION
        if (annotation != null) {

            // The annotation is HTML; from API 24 the flag form of fromHtml is used, and older
            // versions use the one-argument form.
            val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(annotation, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(annotation)
            // Markup that renders to no text leaves the annotation group hidden.
            if (spanned.isNotEmpty()) {
                rootView.txt_book_annotation.text = spanned.trim()
                ExpandableTextView.makeTextViewResizable(context!!, rootView.txt_book_annotation, 5, Miretra.INSTANCE.getString(R.string.read_more), true)
                rootView.group_book_annotation.visibility = View.VISIBLE
            }
        }

        // LANGUAGE
        if (language != null && language.isNotEmpty()) {
            rootView.txt_language.text = language
        } else {
            rootView.txt_title_language.visibility = View.GONE
            rootView.txt_language.visibility = View.GONE
        }

        // SCRIPT
        if (!script.isNullOrEmpty()) {
            // The match ignores case, so "Latin" and "LATIN" both get the localized label; any
            // other script name is shown as it arrives.
            rootView.txt_script.text = when (script.toLowerCase()) {
                "latin" -> Miretra.INSTANCE.getString(R.string.latin)
                "cyrillic" -> Miretra.INSTANCE.getString(R.string.cyrillic)
                else -> script
            }
        } else {
            rootView.txt_title_script.visibility = View.GONE
            rootView.txt_script.visibility = View.GONE
        }

        // GENRES
        if (!genres.isNullOrEmpty()) {
            // Genre names are joined in list order, for example "Drama, History".
            rootView.txt_genre.text = TextUtils.join(", ", genres.map { genre -> genre.name })
        } else {
            rootView.txt_title_genre.visibility = View.GONE
            rootView.txt_genre.visibility = View.GONE
        }

        // PUBLISHER
        if (publisher?.name != null) {
            rootView.txt_publisher.text = publisher.name
        } else {
            rootView.txt_title_publisher.visibility = View.GONE
            rootView.txt_publisher.visibility = View.GONE
        }

        // PUBLISHED DATE
        if (year != null && year.isNotEmpty()) {
            rootView.txt_published_date.text = year
        } else {
            rootView.txt_title_published_date.visibility = View.GONE
            rootView.txt_published_date.visibility = View.GONE
        }

        // ISBN
        if (isbn != null && isbn.isNotEmpty()) {
            rootView.txt_isbn.text = isbn
        } else {
            rootView.txt_title_isbn.visibility = View.GONE
            rootView.txt_isbn.visibility = View.GONE
        }

        // SIZE
        if (size != null && size > 0) {
            // Converts bytes to megabytes with two decimals: 3,145,728 bytes gives "3.00 MB".
            // String.format uses the default locale, so the decimal separator may be a comma.
            rootView.txt_size.text = String.format("%.2f MB", (size * 1.0) / (1024 * 1024))
        } else {
            rootView.txt_title_size.visibility = View.GONE
            rootView.txt_size.visibility = View.GONE
        }
        rootView.partial_book_info.visibility = View.VISIBLE

        // RATE USER
        if (viewModel.userRate in 1..5) {
            rootView.rating_bar_user.rating = viewModel.userRate.toFloat()
        }

        // RELATED BOOK
        book.related_book?.let {
            // The caption is crossed: a Latin-script book gets related_book_cyrillic, a Cyrillic
            // one gets related_book_latin, and a missing or other script gets the generic caption.
            rootView.txt_related_book.text = when (script?.toLowerCase()) {
                "latin" -> Miretra.INSTANCE.getString(R.string.related_book_cyrillic)
                "cyrillic" -> Miretra.INSTANCE.getString(R.string.related_book_latin)
                else -> Miretra.INSTANCE.getString(R.string.related_book)
            }
            if (it.thumbnail != null) {
                ImageHelper.setBookCover(rootView.img_thumbnail_related_book, it.thumbnail)
                // The background is cleared only when a cover is set; without one, the layout's
                // own background stays.
                rootView.img_thumbnail_related_book.setBackgroundColor(Color.TRANSPARENT)
            }
            rootView.txt_title_related_book.text = it.title
            rootView.partial_related_book.visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_purchase_book -> {
                // Every action on the purchase button needs an active user; anyone else gets the
                // login dialog.
                if (isActiveUser) {
                    // bookState is null until the fetch or the library observer decides it, so a
                    // tap before then does nothing.
                    when (bookState ?: return) {
                        State.READ -> {
                            (activity as MainActivity).openBook(getLibraryBook())
                            if (book == null) {
                                toast(requireContext(), "Please try again...")
                                return
                            }
                            // Each genre is logged as a separate BOOK_GENRES event.
                            book!!.genres?.forEach { genre -> (activity as MainActivity).logEvent("BOOK_GENRES", genre) }
                        }
                        // A free or already purchased book is fetched directly, with no purchase
                        // dialog.
                        State.DOWNLOAD -> {
                            (activity as MainActivity).logEvent("DOWNLOAD_FREE_BOOK", "+1")
                            loge("176")
                            downloadBook()
                        }
                        State.BUY -> buyBook()
                    }
                } else {
                    requestLogin()
                }
            }

            // downloadId stays -1 until downloadBook starts a download, so cancel is only sent for
            // a started download.
            R.id.btn_cancel_download_book -> if (downloadId != -1) {
                PRDownloader.cancel(downloadId)
            }
            R.id.btn_submit_rating_user -> submitUserRate()
            // Toggling the wishlist needs login too.
            R.id.btn_wishlist_book_info -> if (isActiveUser) {
                changeWishlist()
            } else {
                requestLogin()
            }
            R.id.related_book -> openRelatedBook()
        }
    }

    /**
     * isWishlistBtnClicked blocks repeated taps while the request runs. It is cleared in the view
     * model callback, which also redraws the icon.
     */
    private fun changeWishlist() {
        if (!isWishlistBtnClicked) {
            isWishlistBtnClicked = true
            viewModel.changeWishlist {
                isWishlistBtnClicked = false
                changeWishlistBtnState()
            }
        }
    }

    private fun changeWishlistBtnState() {
        // Shows the filled icon when the book is wishlisted; otherwise theme 0 picks the black
        // outline and any other theme value picks the white one.
        val imgRes = if (viewModel.inWishlist) R.drawable.ic_bookmark else if (theme == 0) R.drawable.ic_bookmark_border_black else R.drawable.ic_bookmark_border_white
        rootView.btn_wishlist_book_info.setImageResource(imgRes)
    }

    /**
     * Opens another BookInfoFragment for the related book on top of this one, with the related
     * thumbnail as the shared element. The transition name is built from the id so both ends
     * agree: id 42 gives "related_book42". A missing id falls back to -1, and a missing title to
     * an empty string.
     */
    private fun openRelatedBook() {
        val transitionName = "related_book" + viewModel.book?.related_book?.id.toString()
        ViewCompat.setTransitionName(rootView.img_thumbnail_related_book, transitionName)
        val fragment = newInstance(viewModel.book?.related_book?.id ?: -1, viewModel.book?.related_book?.title ?: "", viewModel.book?.related_book?.thumbnail, transitionName)
        // The fragment is added rather than replaced and put on the back stack, so back returns to
        // this screen. commitAllowingStateLoss lets the commit go through even after the state has
        // been saved.
        fragmentManager?.beginTransaction()?.addSharedElement(rootView.img_thumbnail_related_book, transitionName)?.add(R.id.fragment_container_full, fragment)?.addToBackStack(null)?.commitAllowingStateLoss()
    }

    /**
     * Every callback branch ends in startPostponedEnterTransition, so the transition postponed in
     * onCreate starts even when both loads fail.
     */
    private fun setThumbnail(imageView: ImageView, url: String) {
        // Try the offline cache first, then fall back to the network
        Picasso.get().load(url).fit().noFade().transform(RoundedCornersTransformation(4f, 0)).networkPolicy(NetworkPolicy.OFFLINE).into(imageView, object : Callback {
            override fun onSuccess() {
                startPostponedEnterTransition()
            }

            override fun onError(e: Exception) {
                // This retry sets no network policy, so Picasso may now fetch from the network.
                Picasso.get().load(url).fit().noFade().transform(RoundedCornersTransformation(4f, 0)).into(imageView, object : Callback {
                    override fun onSuccess() {
                        startPostponedEnterTransition()
                    }

                    override fun onError(e: Exception) {
                        startPostponedEnterTransition()
                    }
                })
            }
        })
    }

    /**
     * This span opens the author's page in the full-screen container over this screen, with fade
     * animations, and places it on the back stack.
     */
    private class AuthorClickableSpan(
            private val author: Author,
            private val fragmentManager: FragmentManager
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            val fragment = AuthorInfoFragment.newInstance(author.id, author.name, author.thumbnail)
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                    .add(R.id.fragment_container_full, fragment)
                    .addToBackStack(null).commit()
        }

        override fun updateDrawState(ds: TextPaint) {
            // super is not called, so the link colour is not applied; the span is marked only by
            // its underline.
            ds.isUnderlineText = true
        }
    }

    /**
     * Shows up to four authors, separated by commas, with each name tappable.
     */
    private fun setAuthorNames() {
        val authors = viewModel.book?.authors
        if (authors == null || authors.isEmpty()) {
            rootView.txt_book_authors.visibility = View.GONE
            return
        }

        // Caps the list at four: a book with seven authors shows only the first four.
        val numberOfAuthors = if (authors.size > 4) 4 else authors.size

        var authorsLabel = ""
        // The separator goes only between names, giving "A, B, C" with no trailing comma.
        for (i in 0 until numberOfAuthors) {
            authorsLabel += authors[i].name + if (i < numberOfAuthors - 1) ", " else ""
        }

        val spanned = SpannableString(authorsLabel)

        val fragmentManager = fragmentManager
        // Without a FragmentManager the names still appear, but as plain text.
        if (fragmentManager != null) {
            for (i in 0 until numberOfAuthors) {
                // Each span covers the first place the author's name occurs in the joined label.
                spanned.setSpan(
                        AuthorClickableSpan(authors[i], fragmentManager),
                        spanned.indexOf(authors[i].name),
                        spanned.indexOf(authors[i].name) + authors[i].name.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        rootView.txt_book_authors.text = spanned
        // LinkMovementMethod delivers taps to the spans, and the transparent highlight hides the
        // pressed-state colour.
        rootView.txt_book_authors.movementMethod = LinkMovementMethod.getInstance()
        rootView.txt_book_authors.highlightColor = Color.TRANSPARENT

    }

    /**
     * Choosing login starts AuthenticationActivity and finishes the host activity, so back does
     * not return to this screen.
     */
    private fun requestLogin() {
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(Miretra.INSTANCE.getString(R.string.dialog_login_title))
        builder.setMessage(Miretra.INSTANCE.getString(R.string.empty_profile))
        builder.setPositiveButton(Miretra.INSTANCE.getString(R.string.login)) { dialog, _ ->
            startActivity(Intent(activity, AuthenticationActivity::class.java))
            activity?.finish()
            dialog.dismiss()
        }
        builder.setNegativeButton(Miretra.INSTANCE.getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    //variables
    private val viewModel: BookInfoViewModel by viewModel()
    private val preferenceData: PreferenceData by inject()
    /**
     * Last fetched book; null until the first fetch succeeds.
     */
    private var book: Book? = null
    /**
     * -1 means no epub download has started; set by downloadBook and read by the cancel button and
     * onDestroyView.
     */
    private var downloadId = -1
    /**
     * Theme value from preferences; only 0 is told apart, by changeWishlistBtnState.
     */
    private var theme = 0
    private var isActiveUser = false
    private var isWishlistBtnClicked = false
    /**
     * null until updateUi, the library observer or a purchase sets it; onClick ignores purchase
     * taps while it is null.
     */
    private var bookState: State? = null
    /**
     * Local library row as last observed, or null if there is none. It decides insert versus
     * update after a download, and getLibraryBook prefers it over a new entity.
     */
    private var libraryBook: LibraryEntity? = null
    /**
     * Set in onCreateView; every view lookup goes through it.
     */
    private lateinit var rootView: View

    enum class State {
        READ, DOWNLOAD, BUY
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The enter transition waits until the cover image has loaded or failed; every path in
        // setThumbnail ends with startPostponedEnterTransition, and a missing thumbnail starts it
        // at once.
        postponeEnterTransition()
        // The move transition is used for the shared element only on API 21 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sharedElementEnterTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.move)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_book_info, container, false)
        return rootView
    }

    /**
     * Arguments are copied into the view model before anything reads from it; a missing id becomes
     * -1 and a missing title an empty string.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val transitionName = arguments?.getString(TRANSITION_NAME)
        viewModel.id = arguments?.getInt(ID) ?: -1
        viewModel.title = arguments?.getString(TITLE) ?: ""
        viewModel.thumbnail = arguments?.getString(THUMBNAIL)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootView.img_thumbnail_book_info.transitionName = transitionName
        }
        // With no thumbnail setThumbnail is never called, so the postponed transition starts here.
        if (viewModel.thumbnail != null) {
            setThumbnail(rootView.img_thumbnail_book_info, viewModel.thumbnail!!)
        } else {
            startPostponedEnterTransition()
        }

        // Both values are read before initViews, which checks isActiveUser, and before updateUi,
        // which uses theme for the wishlist icon.
        theme = preferenceData.theme
        isActiveUser = preferenceData.isActiveUser

        initViews()
    }

    /**
     * Makes this fragment's toolbar the support action bar and shows the up arrow, which
     * onOptionsItemSelected handles.
     */
    override fun onResume() {
        super.onResume()
        (activity as AppCompatActivity).setSupportActionBar(rootView.toolbar_book_info)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The up arrow acts like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                activity?.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Any running epub download is cancelled when the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (downloadId != -1) {
            PRDownloader.cancel(downloadId)
        }
    }

    private fun initViews() {
        setHasOptionsMenu(true)

        rootView.txt_title_toolbar_book_info.text = viewModel.title
        rootView.txt_book_title.text = viewModel.title

        rootView.btn_cancel_download_book.setOnClickListener(this)
        rootView.btn_purchase_book.setOnClickListener(this)
        rootView.btn_wishlist_book_info.setOnClickListener(this)
        rootView.btn_submit_rating_user.setOnClickListener(this)
        rootView.related_book.setOnClickListener(this)

        if (isActiveUser) {
            // Only active users observe the library, and the observer is tied to the view
            // lifecycle.
            viewModel.isAvailableBook().observe(viewLifecycleOwner, Observer { book ->
                libraryBook = book
                if (book != null && book.is_downloaded) {
                    // Switches to READ only when the entity is marked downloaded, its file exists,
                    // and no state is set yet, so a state already chosen by updateUi or a download
                    // is left alone.
                    if ((requireActivity() as MainActivity).isFileExists(book.book_id) && bookState == null) {
                        bookState = State.READ
                        rootView.btn_purchase_book.text = Miretra.INSTANCE.getString(R.string.read)
                        rootView.group_purchase_book.visibility = View.VISIBLE
                    }
                }
            })
        }
        rootView.rating_bar_user.setOnRatingBarChangeListener { _, rating, fromUser ->
            rootView.btn_submit_rating_user.isEnabled = fromUser && rating != viewModel.userRate.toFloat()
            rootView.txt_rating_state_user.text = when (rating.toInt()) {
                1 -> Miretra.INSTANCE.getString(R.string.state_rating_1)
                2 -> Miretra.INSTANCE.getString(R.string.state_rating_2)
                3 -> Miretra.INSTANCE.getString(R.string.state_rating_3)
                4 -> Miretra.INSTANCE.getString(R.string.state_rating_4)
                5 -> Miretra.INSTANCE.getString(R.string.state_rating_5)
                else -> return@setOnRatingBarChangeListener
            }
        }

        // The downloader is initialized here, before any download can be started from a click.
        val config = PRDownloaderConfig.newBuilder().setDatabaseEnabled(true).build()
        PRDownloader.initialize(context, config)

        // The fetch runs 300 ms after view setup, posted on the current thread's looper.
        Handler().postDelayed({
            loadBookInfo()
        }, 300)
    }

    private fun loadBookInfo() {
        // A null book leaves the screen showing only the title and the thumbnail.
        viewModel.getBookInfo {
            val data = viewModel.book
            if (data != null) {
                book = data
                updateUi(data)
            }
        }
    }

    private fun buyBook() {
        // Passes -1 as the price when the book has not been fetched yet.
        val fragment = BuyBookDialogFragment.newInstance(viewModel.id, viewModel.title, viewModel.thumbnail, viewModel.book?.price ?: -1)
        fragment.show(requireActivity().supportFragmentManager, "buyBookDialog")
        (fragment as BuyBookDialogFragment).setPurchaseListener(object : BuyBookDialogFragment.OnPurchaseListener {
            // A completed purchase moves straight to DOWNLOAD and starts the epub fetch.
            override fun onPurchase() {
                viewModel.isPurchased = true
                bookState = State.DOWNLOAD
                rootView.btn_purchase_book.text = Miretra.INSTANCE.getString(R.string.download)
                rootView.partial_book_rating.visibility = View.VISIBLE
                (activity as MainActivity).logEvent("BUY_BOOK", "+1")
                loge("475")
                downloadBook()
            }
        })
    }

    /**
     * Saves the epub as "<id>.epub" in the app's root directory, replacing any existing file, and
     * authorizes the request with the stored bearer token.
     */
    private fun downloadBook() {
        // The progress group replaces the purchase group only for purchased books; free downloads
        // keep the purchase group in view.
        if (viewModel.isPurchased) {
            rootView.group_purchase_book.visibility = View.GONE
            rootView.group_download_book.visibility = View.VISIBLE
        }

        val path = Utils.getRootDirPath(requireContext())
        val fileName = "${viewModel.id}.epub"
        val file = File(path, fileName)
        loge(file.path)
        if (file.exists()) {
            file.delete()
        }

        downloadId = PRDownloader.download(getBookUrl(), path, fileName).setHeader("Authorization", "Bearer " + getToken()).build().setOnCancelListener {
            showSnackBar(Miretra.INSTANCE.getString(R.string.book_download_cancelled))
            rootView.progress_bar_download_book.progress = 0
            rootView.group_purchase_book.visibility = View.VISIBLE
            rootView.group_download_book.visibility = View.GONE
        }.setOnProgressListener {
            // For example, 1,572,864 of 3,145,728 bytes gives 50 and "1.50 MB / 3.00 MB".
            val progressPercent = ((it.currentBytes * 100.0) / it.totalBytes).toInt()
            val currentMB = "%.2f".format((it.currentBytes * 1.0) / (1024 * 1024))
            val totalMB = "%.2f".format((it.totalBytes * 1.0) / (1024 * 1024))
            val status = "$currentMB MB / $totalMB MB"
            rootView.progress_bar_download_book.progress = progressPercent
            rootView.txt_progress_download_book.text = status
        }.start(object : OnDownloadListener {
            override fun onDownloadComplete() {
                // The cover download is started on its own and finishes independently of the steps
                // below.
                downloadCover()

                // getLibraryBook returns the observed row, which is then changed in place, or
                // builds a new entity; either way it is marked downloaded with read_time reset to
                // 0.
                val newEntity = getLibraryBook()
                newEntity.is_downloaded = true
                newEntity.read_time = 0

                // No observed row means insert; an existing row is updated.
                if (libraryBook == null) {
                    viewModel.insertBook(newEntity)
                } else {
                    viewModel.updateBook(newEntity)
                }

                toast(Miretra.INSTANCE, Miretra.INSTANCE.getString(R.string.book_downloaded))
                rootView.btn_purchase_book.text = Miretra.INSTANCE.getString(R.string.read)
                bookState = State.READ
                rootView.group_purchase_book.visibility = View.VISIBLE
                rootView.group_download_book.visibility = View.GONE
            }

            override fun onError(error: com.downloader.Error?) {
                // Only the toast is guarded by context; the groups are reset in either case.
                if (context != null) {
                    toast(requireActivity(), Miretra.INSTANCE.getString(R.string.error_download))
                }
                rootView.group_purchase_book.visibility = View.VISIBLE
                rootView.group_download_book.visibility = View.GONE
            }
        })
    }

    /**
     * Saves the cover into filesDir under getBookCoverName and records that name on the library
     * entity; download errors are ignored.
     */
    private fun downloadCover() {
        if (!isAdded) return
        val url = viewModel.book?.cover ?: return
        val path = requireContext().filesDir.absolutePath
        val file = File(path, getBookCoverName())
        if (file.exists()) file.delete()
        PRDownloader.download(url, path, getBookCoverName()).build().start(object : OnDownloadListener {
            override fun onDownloadComplete() {
                val newEntity = getLibraryBook()
                // Stores the bare file name relative to filesDir, not a full path.
                newEntity.cover = getBookCoverName()
                viewModel.updateBook(newEntity)
            }

            override fun onError(error: com.downloader.Error?) {}
        })
    }

    /**
     * Takes the extension after the last dot: a cover ending in ".png" for id 7 gives "7.png", and
     * with no cover URL the name is "7.jpeg".
     */
    private fun getBookCoverName(): String {
        val imgURL = viewModel.book?.cover
        return if (imgURL != null) {
            val type = imgURL.substring(imgURL.lastIndexOf('.') + 1)
            "${viewModel.id}.$type"
        } else "${viewModel.id}.jpeg"
    }

    /**
     * Builds BASE_URL + "books/<id>/download", for example "books/7/download" for id 7.
     */
    private fun getBookUrl() = ApiUtils.BASE_URL + "books/" + viewModel.id + "/download"

    /**
     * Returns the observed library row if there is one; otherwise builds a new entity from the
     * login, id, title, thumbnail, the book's authors and its price (0 if unknown).
     */
    private fun getLibraryBook(): LibraryEntity {
        val currentBook = viewModel.book
        return libraryBook ?: LibraryEntity(
                preferenceData.login,
                viewModel.id,
                viewModel.title,
                viewModel.thumbnail,
                null,
                currentBook?.authors,
                currentBook?.price ?: 0,
                true,
                -1,
                null)
    }

    private fun getToken(): String {
        // Reads the token stored under "pref_token" in the default preferences, with an empty
        // string as the default.
        return PreferenceHelper.defaultPrefs(context!!).getString("pref_token", "")!!
    }

    private fun showSnackBar(msg: String) {
        // view is null once the view is gone, and then no message is shown.
        view?.let { snackbar(it, msg) }
    }

    private fun submitUserRate() {
        // The button stays disabled after success and is re-enabled only on failure; changing the
        // rating again re-enables it through the listener.
        rootView.btn_submit_rating_user.isEnabled = false
        // The rating is truncated to an Int, so 3.5 would be sent as 3.
        val rate = rootView.rating_bar_user.rating.toInt()
        viewModel.submitRate(rate) { isSubmitted ->
            if (isSubmitted) {
                showSnackBar(Miretra.INSTANCE.getString(R.string.book_rated_successfully))
            } else {
                showSnackBar(Miretra.INSTANCE.getString(R.string.error_network))
                rootView.btn_submit_rating_user.isEnabled = true
            }
        }
    }

}
