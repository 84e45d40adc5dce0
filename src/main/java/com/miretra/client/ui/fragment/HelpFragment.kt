/*
 * Help screen that lists Info entries from InfoListViewModel and opens the link of the one tapped.
 * onCreateView inflates the layout and wires the RecyclerView with an empty adapter. onViewCreated
 * starts the load, and its callback fills the adapter. onResume installs the toolbar as the action
 * bar with an up arrow, and onOptionsItemSelected answers that arrow with a back press. openLink
 * sends site pages to an in-app WebPageFragment and any other URL to an external ACTION_VIEW
 * intent. Relative URLs are first resolved against the site root.
 */
package com.miretra.client.ui.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.miretra.client.R
import com.miretra.client.data.model.Info
import com.miretra.client.ui.adapter.InfoAdapter
import com.miretra.client.ui.custom.RecyclerItemClickListener
import com.miretra.client.util.extension.loge
import com.miretra.client.util.extension.toast
import com.miretra.client.viewmodel.InfoListViewModel

import kotlinx.android.synthetic.main.fragment_help.view.*

import org.koin.androidx.viewmodel.ext.android.getViewModel

class HelpFragment : Fragment() {
    private lateinit var rootView: View
    /**
     * Resolved on first use in onViewCreated, when the fragment is already attached.
     */
    private val viewModel: InfoListViewModel by lazy {
        getViewModel<InfoListViewModel>()
    }
    private lateinit var infoAdapter: InfoAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_help, container, false)

        initViews()

        return rootView
    }

    private fun initViews() {

        // Without this the fragment never receives the home item in onOptionsItemSelected.
        setHasOptionsMenu(true)

        infoAdapter = InfoAdapter()

        rootView.rv_help.apply {
            adapter = infoAdapter
            layoutManager = LinearLayoutManager(this.context)
            // Inside apply, this is the RecyclerView, so rv_help is looked up from that view's own
            // root view, not from the fragment's rootView field. Long clicks are ignored.
            addOnItemTouchListener(RecyclerItemClickListener(this.context!!, this.rootView.rv_help,
                    object : RecyclerItemClickListener.OnItemClickListener {
                        override fun onLongItemClick(view: View?, position: Int) {}

                        override fun onItemClick(view: View, position: Int) {
                            // The clicked adapter position is mapped to its Info through the
                            // adapter's getItem.
                            openLink(infoAdapter.getItem(position))

                        }

                    }))
        }


    }

    private fun openLink(info: Info) {

        // Own site pages open in the in-app web page, everything else goes to an external browser
        if (info.url.contains("https://bookshop.example")) {
            val fragment = WebPageFragment.newInstance(info.title, info.url)
            // Returns without opening anything when the fragment has no manager, e.g. after
            // detach.
            val fragmentManager = fragmentManager ?: return
            fragmentManager.beginTransaction().apply {
                // add rather than replace keeps the help list underneath, and the back-stack entry
                // lets Back remove the page. commitAllowingStateLoss commits even after state is
                // saved, but then the transaction may be lost on restore.
                add(R.id.fragment_container_full, fragment)
                addToBackStack(null)
                commitAllowingStateLoss()
            }

        } else {
            // Relative links are resolved against the site root
            val url = if (info.url.startsWith("http://") || info.url.startsWith("https://")) {
                info.url
            } else {
                "https://bookshop.example/${info.url}"
            }

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(intent)
            } catch (exception: ActivityNotFoundException) {
                // With no app able to view the URL, a toast is shown and the top back-stack entry
                // of this fragment's manager is popped.
                toast(requireContext(), "Page Not Found")
                val fragmentManager = fragmentManager ?: return
                fragmentManager.popBackStack()

            } catch (exception: Exception) {
                // Any other failure is only logged; nothing is shown to the user.
                loge("HelpFragment: ${exception.message}")
            }
        }


    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The return inside run leaves onOptionsItemSelected directly with true.
            android.R.id.home -> run {
                activity?.onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        (activity as AppCompatActivity).setSupportActionBar(view!!.toolbar_help)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When loading finishes, the adapter is updated only if infoList is non-null; a null list
        // leaves it as it was.
        viewModel.loadHelp {
            viewModel.infoList?.let {
                infoAdapter.updateData(it)

            }
        }
    }

    companion object {

        fun newInstance(): Fragment {
            return HelpFragment()
        }
    }
}
