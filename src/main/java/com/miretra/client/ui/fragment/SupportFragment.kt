/*
 * Support screen with four cards. Each card opens a fixed external page through an ACTION_VIEW
 * intent, so the system chooses the app or browser that handles the link. The fragment installs
 * its own toolbar as the action bar on every resume and treats the up arrow as back navigation.
 */
package com.miretra.client.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.miretra.client.R
import com.miretra.client.util.extension.hideKeyboard

class SupportFragment : Fragment(R.layout.fragment_support) {

    /**
     * Parses the string into a Uri and hands it to whichever activity resolves ACTION_VIEW; if
     * none resolves it, startActivity throws ActivityNotFoundException.
     */
    private fun openLink(link: String) {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(link)
        startActivity(i)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The keyboard is hidden before going back so it does not stay open over the
                // previous screen.
                activity?.hideKeyboard()
                activity?.onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The toolbar lives in this fragment's layout, so it is set as the activity's action bar on
     * each resume. That lets the up arrow appear and reach onOptionsItemSelected.
     */
    override fun onResume() {
        super.onResume()
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<Toolbar>(R.id.toolbar_feedback))
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without this call, onOptionsItemSelected does not receive the home item.
        setHasOptionsMenu(true)

        requireView().findViewById<CardView>(R.id.tg_support)
                .setOnClickListener {
                    openLink("https://t.me/examplebooks/")
                }

        requireView().findViewById<CardView>(R.id.whatsapp_support)
                .setOnClickListener {
                    openLink("https://wa.me/examplebooks/")
                }

        requireView().findViewById<CardView>(R.id.instagram_support)
                .setOnClickListener {
                    openLink("https://www.instagram.com/examplebooks/")
                }

        requireView().findViewById<CardView>(R.id.fb_support)
                .setOnClickListener {
                    openLink("https://www.facebook.com/examplebooks/")
                }
    }
}
