/*
 * Shows one author's details on a screen entered through a shared-element move from a thumbnail.
 * newInstance stores the id, name, thumbnail URL and transition name as arguments. onCreate
 * postpones the enter transition and copies those values into the view model, and onCreateView
 * keeps the inflated layout in rootView. onViewCreated fills in the toolbar, name and image, then
 * 300 ms later asks the view model for the full author, and updateUi shows only the rows that have
 * data. The postponed transition starts once the image loads, fails, or the placeholder is used.
 */
package com.miretra.client.ui.fragment

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.transition.TransitionInflater

import com.miretra.client.R
import com.miretra.client.data.model.Author
import com.miretra.client.ui.custom.CircleTransform
import com.miretra.client.ui.custom.ExpandableTextView
import com.miretra.client.viewmodel.AuthorInfoViewModel
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import org.koin.android.ext.android.getKoin

class AuthorInfoFragment : Fragment(), View.OnClickListener {

    /**
     * Resolved from Koin on first access, which is in onCreate, where the arguments are copied
     * into it.
     */
    private val viewModel: AuthorInfoViewModel by lazy {
        getKoin().get<AuthorInfoViewModel>()
    }
    /**
     * Set in onCreateView; initViews, updateUi and onResume all read it, so they must not run
     * before the view is inflated or they throw UninitializedPropertyAccessException.
     */
    private lateinit var rootView: View

    companion object {
        private const val ID = "id"
        private const val NAME = "name"
        private const val THUMBNAIL = "thumbnail"
        private const val TRANSITION_NAME = "transition_name"

        /**
         * thumbnail and transitionName may be null; both are stored as given and read back in
         * onCreate and initViews.
         */
        fun newInstance(
            id: Int,
            name: String,
            thumbnail: String?,
            transitionName: String? = null
        ): Fragment {
            val args = Bundle()
            args.putInt(ID, id)
            args.putString(NAME, name)
            args.putString(THUMBNAIL, thumbnail)
            args.putString(TRANSITION_NAME, transitionName)
            val fragment = AuthorInfoFragment()
            fragment.arguments = args
            return fragment
        }

    }

    private fun initViews() {
        setHasOptionsMenu(true)

        // The name comes from the arguments, so it can match the source view's name and let the
        // shared-element transition pair the two images.
        ViewCompat.setTransitionName(
            rootView.findViewById(R.id.img_thumbnail_author_info),
            arguments?.getString(TRANSITION_NAME)
        )

        // With no URL, no Picasso callback will ever start the postponed transition, so the
        // placeholder branch starts it directly.
        viewModel.thumbnail?.let { url ->
            setAuthorImage(rootView.findViewById(R.id.img_thumbnail_author_info), url)
        } ?: run {
            rootView.findViewById<ImageView>(R.id.img_thumbnail_author_info)
                .setImageResource(R.drawable.placeholder_author)
            startPostponedEnterTransition()
        }

        // The name comes from the arguments, so the title appears before any author data has
        // loaded.
        val title = viewModel.name
        val toolbar: Toolbar = rootView.findViewById(R.id.toolbar_author_info)
        toolbar.title = title
        rootView.findViewById<TextView>(R.id.txt_name_author_info).text = title

        rootView.findViewById<Button>(R.id.btn_books_author_info).setOnClickListener(this)
    }

    private fun loadAuthorInfo() {
        // If the load leaves author null, nothing on screen changes and the optional rows keep
        // their layout defaults.
        viewModel.getAuthorInfo {
            viewModel.author?.let {
                updateUi(it)
            }
        }
    }

    // Tries the offline cache first, then falls back to the network
    private fun setAuthorImage(imageView: ImageView, url: String){
        // The first request is limited to the cache by NetworkPolicy.OFFLINE. On a miss it retries
        // with no policy, and both retry outcomes start the transition so the screen never stays
        // postponed. The background is cleared only on a cache hit.
        Picasso.get()
            .load(url)
            .noFade()
            .transform(CircleTransform())
            .networkPolicy(NetworkPolicy.OFFLINE)
            .into(imageView, object : Callback {
                override fun onSuccess() {
                    startPostponedEnterTransition()
                    imageView.setBackgroundColor(Color.TRANSPARENT)
                }

                override fun onError(e: Exception) {
                    Picasso.get().load(url)
                        .noFade()
                        .transform(CircleTransform())
                        .into(imageView, object : Callback {
                            override fun onSuccess() { startPostponedEnterTransition() }
                            override fun onError(e: Exception) { startPostponedEnterTransition() }
                        })
                }
            })
    }

    private fun updateUi(author: Author) {
        // Skips all updates when the fragment has no context, because getString and requireContext
        // below need an attached fragment.
        context?.let {
            // Any count above zero shows the header and the books button, for example 3 shows "3".
            // A count of zero or less shows the no_books text and leaves both at their layout
            // visibility.
            if (author.books_count > 0) {
                rootView.findViewById<TextView>(
                    R.id.txt_title_books_count_author_info
                ).visibility = View.VISIBLE
                rootView.findViewById<Button>(R.id.btn_books_author_info).visibility = View.VISIBLE
                rootView.findViewById<TextView>(
                    R.id.txt_books_count_author_info
                ).text = author.books_count.toString()
            } else {
                rootView.findViewById<TextView>(
                    R.id.txt_books_count_author_info
                ).text = getString(R.string.no_books)
            }
            // Birth date, death date and country share one rule: a non-null value fills its row,
            // and null hides both the title and the value. An empty string still counts as
            // present.
            author.birth_date?.let {
                rootView.findViewById<TextView>(R.id.txt_birth_date).text = it
            } ?: run {
                rootView.findViewById<TextView>(R.id.txt_title_birth_date).visibility = View.GONE
                rootView.findViewById<TextView>(R.id.txt_birth_date).visibility = View.GONE
            }

            author.death_date?.let {
                rootView.findViewById<TextView>(R.id.txt_death_date).text = it
            } ?: run {
                rootView.findViewById<TextView>(R.id.txt_title_death_date).visibility = View.GONE
                rootView.findViewById<TextView>(R.id.txt_death_date).visibility = View.GONE
            }

            author.counrty?.let {
                rootView.findViewById<TextView>(R.id.txt_country).text = it
            } ?: run {
                rootView.findViewById<TextView>(R.id.txt_title_country).visibility = View.GONE
                rootView.findViewById<TextView>(R.id.txt_country).visibility = View.GONE
            }

            // The container is shown if at least one of the three value views is still visible.
            // For example, with both dates null and a country set, it is shown.
            if (!(rootView.findViewById<TextView>(R.id.txt_birth_date).visibility == View.GONE &&
                        rootView.findViewById<TextView>(R.id.txt_death_date).visibility == View.GONE &&
                        rootView.findViewById<TextView>(R.id.txt_country).visibility == View.GONE)) {
                rootView.findViewById<LinearLayout>(R.id.partial_author_info).visibility = View.VISIBLE
            }

            if (!author.bio.isNullOrEmpty()) {
                // FROM_HTML_MODE_LEGACY is used on API 24 and later, and the deprecated overload
                // below that.
                val biography = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(author.bio, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    @Suppress("DEPRECATION")
                    Html.fromHtml(author.bio)
                }

                // Markup with no text can parse to an empty result, and then the biography group
                // stays hidden. Otherwise the trimmed text collapses to 5 lines with a read_more
                // link.
                if (biography.isNotEmpty()) {
                    rootView.findViewById<TextView>(R.id.txt_biography).text = biography.trim()
                    ExpandableTextView.makeTextViewResizable(
                        context = requireContext(),
                        tv = rootView.findViewById<TextView>(R.id.txt_biography),
                        maxLine = 5,
                        expandText = getString(R.string.read_more),
                        viewMore = true
                    )
                    rootView.findViewById<Group>(R.id.group_biography).visibility = View.VISIBLE
                }
            }

        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_books_author_info -> {
                // Opens the store book list for this author under the nav_authors section.
                val f = StoreBooksFragment.newInstance(R.id.nav_authors, viewModel.id, viewModel.name)
                fragmentManager?.let { fm ->
                    fm.beginTransaction().run {
                        // add puts the new screen on top of this one and addToBackStack lets Back
                        // return here. commitAllowingStateLoss does not throw after state is
                        // saved, but the transaction may be lost.
                        add(R.id.fragment_container_full, f).addToBackStack(null)
                        commitAllowingStateLoss()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The enter transition stays postponed until the thumbnail loads or fails, or the
        // placeholder is set in initViews.
        postponeEnterTransition()
        // The move transition is used only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val transition = TransitionInflater.from(context)
                .inflateTransition(android.R.transition.move)
            sharedElementEnterTransition = transition
        }
        // Falls back to -1 and "" when there are no arguments.
        viewModel.id = arguments?.getInt(ID) ?: -1
        viewModel.name = arguments?.getString(NAME) ?: ""
        viewModel.thumbnail= arguments?.getString(THUMBNAIL)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes every item already in the menu, so the toolbar shows no actions for this screen.
        menu.clear()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_author_info, container, false)
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow acts the same as the Back button.
            android.R.id.home -> {
                activity?.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        (activity as AppCompatActivity)
            .setSupportActionBar(rootView.findViewById(R.id.toolbar_author_info))
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        // The no-argument Handler uses the current (main) looper, so loadAuthorInfo runs on the UI
        // thread 300 ms after initViews.
        Handler().postDelayed({
            loadAuthorInfo()
        }, 300)
    }

}
