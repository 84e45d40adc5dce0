/*
 * Shows a menu of three languages (uz, ru, en), marks the active one, and on a new choice stores
 * it through LocaleHelper and restarts MainActivity so the interface reloads in that language.
 * onCreateView inflates the layout and wires the menu before any selection can arrive. onResume
 * installs the fragment's toolbar as the action bar with an up arrow, which onOptionsItemSelected
 * turns into a back press.
 */
package com.miretra.client.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.android.material.navigation.NavigationView
import com.miretra.client.R
import com.miretra.client.ui.activity.MainActivity
import com.miretra.client.util.LocaleHelper

import kotlinx.android.synthetic.main.fragment_language.view.*

class LanguageFragment : Fragment(), NavigationView.OnNavigationItemSelectedListener {


    private lateinit var rootView: View

    private fun initViews() {
        // Without this call the fragment would not receive the home button in
        // onOptionsItemSelected.
        setHasOptionsMenu(true)
        rootView.nav_view_language
            .setNavigationItemSelectedListener(this)

        // A null tint list keeps the menu icons in their own colours.
        rootView.nav_view_language.itemIconTintList = null

        // Mark the menu entry of the current language as selected
        when (LocaleHelper.getLanguage(context!!)) {
            "uz" -> rootView.nav_view_language.menu.getItem(0).setActionView(R.layout.image_selected_row)
            "ru" -> rootView.nav_view_language.menu.getItem(1).setActionView(R.layout.image_selected_row)
            "en" -> rootView.nav_view_language.menu.getItem(2).setActionView(R.layout.image_selected_row)
        }

    }

    // Finishing and restarting the host rebuilds the whole UI under the newly stored language,
    // with the transition animations turned off.
    private fun reloadActivity() {
        activity?.overridePendingTransition(0, 0)
        activity?.finish()
        activity?.overridePendingTransition(0, 0)
        startActivity(Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_language, container, false)
        initViews()
        return rootView
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val oldLang = LocaleHelper.getLanguage(context!!)
        // Unknown item ids return false, so nothing is stored and the item is not treated as
        // handled.
        val lang = when (item.itemId) {
            R.id.btn_lang_uz -> "uz"
            R.id.btn_lang_ru -> "ru"
            R.id.btn_lang_en -> "en"
            else -> return false
        }

        // Choosing the language already in use returns true without storing it again or
        // restarting.
        if (oldLang != lang) {
            LocaleHelper.persistLanguage(context!!, lang)
            reloadActivity()
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                activity?.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        fun newInstance(): Fragment {
            return LanguageFragment()
        }
    }

    override fun onResume() {
        super.onResume()

        (activity as AppCompatActivity).setSupportActionBar(requireView().toolbar_language)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

    }

}
