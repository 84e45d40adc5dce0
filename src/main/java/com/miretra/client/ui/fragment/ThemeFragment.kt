/*
 * Lets the user choose a light or dark theme, stored as an integer in PreferenceData, with 0
 * meaning light. onCreateView inflates and wires the view. All four buttons and images share one
 * click handler, which saves a new value only when it differs from the stored one. It then
 * finishes the activity and starts MainActivity again without animation. The up arrow in the
 * fragment's toolbar goes back.
 */
package com.miretra.client.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.miretra.client.R
import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.ui.activity.MainActivity

import org.koin.android.ext.android.inject

class ThemeFragment : Fragment(), View.OnClickListener {

    /**
     * Injected by Koin on first access; its theme value is read in initViews and onClick and
     * written only in onClick.
     */
    private val preferenceData: PreferenceData by inject()

    /**
     * Assigned in onCreateView before initViews runs, because initViews reads it; any earlier
     * access throws UninitializedPropertyAccessException.
     */
    private lateinit var rootView: View

    private fun initViews() {
        // Marks the current choice: 0 colours the light button, and any other stored value colours
        // the dark one.
        if (preferenceData.theme == 0) {
            rootView.findViewById<Button>(R.id.btn_theme_light)
                    .setTextColor(ContextCompat.getColor(context!!, R.color.primary))
        } else {
            rootView.findViewById<Button>(R.id.btn_theme_dark)
                    .setTextColor(ContextCompat.getColor(context!!, R.color.primary))
        }

        rootView.findViewById<Button>(R.id.btn_theme_light).setOnClickListener(this)
        rootView.findViewById<Button>(R.id.btn_theme_dark).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.img_theme_light).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.img_theme_dark).setOnClickListener(this)

        setHasOptionsMenu(true)
    }

    private fun reloadActivity() {
        // Passing 0, 0 around finish suppresses the exit transition, and
        // FLAG_ACTIVITY_NO_ANIMATION suppresses the new MainActivity's entry animation.
        activity?.overridePendingTransition(0, 0)
        activity?.finish()
        activity?.overridePendingTransition(0, 0)
        val intent = Intent(activity, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_theme, container, false)
        initViews()

        return rootView
    }

    override fun onClick(v: View) {
        // Example: with stored theme 0, a tap on the dark image gives newTheme 1. That differs, so
        // 1 is saved and the activity reloads; a tap on light would save nothing and not reload.
        val currentTheme = preferenceData.theme
        var newTheme = currentTheme
        when (v.id) {
            R.id.btn_theme_light, R.id.img_theme_light -> {
                newTheme = 0
            }
            R.id.btn_theme_dark, R.id.img_theme_dark -> {
                newTheme = 1
            }
            else -> return
        }

        if (currentTheme != newTheme) {
            preferenceData.theme = newTheme
            reloadActivity()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                activity?.onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<Toolbar>(R.id.toolbar_theme))
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    companion object {
        fun newInstance(): Fragment = ThemeFragment()
    }
}
