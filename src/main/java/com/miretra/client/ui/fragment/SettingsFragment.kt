/*
 * Settings tab whose layout is inflated through the Fragment constructor. Each of the five buttons
 * opens its screen in fragment_container_full over the tabs, with a back-stack entry so that Back
 * returns here.
 */
package com.miretra.client.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.miretra.client.R
import kotlinx.android.synthetic.main.fragment_settings.view.*

/**
 * Settings tab: each entry opens its screen over the tabs.
 */
class SettingsFragment : Fragment(R.layout.fragment_settings), View.OnClickListener {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.btn_theme_settings.setOnClickListener(this)
        view.btn_language_settings.setOnClickListener(this)
        view.btn_help_settings.setOnClickListener(this)
        view.btn_support_settings.setOnClickListener(this)
        view.btn_feedback_settings.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // The else branch serves btn_feedback_settings; any other view given this listener would
        // also open the feedback screen.
        val fragment = when (v.id) {
            R.id.btn_theme_settings -> ThemeFragment.newInstance()
            R.id.btn_language_settings -> LanguageFragment.newInstance()
            R.id.btn_help_settings -> HelpFragment.newInstance()
            R.id.btn_support_settings -> SupportFragment()
            else -> FeedbackFragment.newInstance()
        }
        requireActivity().supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container_full, fragment)
            .addToBackStack(null)
            .commitAllowingStateLoss()
    }
}
