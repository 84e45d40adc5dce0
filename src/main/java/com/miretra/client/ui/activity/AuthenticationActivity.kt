/*
 * Hosts the authentication screens in one fragment container, opening with an AuthFragment and
 * drawing content behind the system bars. Back presses clear the whole back stack while a fragment
 * tagged "toStart" exists, and each back stack change calls onResume on the fragment then in the
 * container.
 */
package com.miretra.client.ui.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.miretra.client.R
import com.miretra.client.ui.fragment.AuthFragment
import com.miretra.client.util.LocaleHelper

class AuthenticationActivity : AppCompatActivity() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.setLocale(base))
    }

    override fun onBackPressed() {
        val frag = supportFragmentManager.findFragmentByTag("toStart")
        if (frag != null) {
            // Return to the first screen by popping the whole back stack
            for (i in 1..supportFragmentManager.backStackEntryCount) {
                supportFragmentManager.popBackStack()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_auth)

        // On recreation the fragment manager restores the fragment itself, so adding one again
        // would stack a second AuthFragment.
        if (savedInstanceState == null) {
            val fragment = AuthFragment()
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_auth, fragment)
                .commitAllowingStateLoss()
        }

        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        // Re-run onResume of the fragment that becomes visible after a back stack change
        supportFragmentManager.addOnBackStackChangedListener {
            val fragment: Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container_auth)
            fragment?.onResume()
        }
    }
}
