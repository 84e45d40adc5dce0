/*
 * Shows a confirmation screen whose title and subtitle are chosen by an integer "type" argument. A
 * floating button leaves the screen through the activity's back handling. The view is inflated,
 * the button wired and the texts set all within onCreateView.
 */
package com.miretra.client.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.miretra.client.R

class SuccessMessageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_success_message, container, false)
        // The arguments bundle must be present; getInt returns 0 when the "type" key is absent,
        // which selects the account-created texts.
        val type = arguments!!.getInt("type")

        // Tapping the button acts like the system back key, so leaving this screen takes the same
        // path as any other back navigation.
        rootView.findViewById<FloatingActionButton>(R.id.fab_success_message).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                activity?.onBackPressed()
            }

        })

        // Types 0 and 1 share the email confirmation subtitle. Type 3 sets only the title, and any
        // other value leaves both texts as the layout defines them.
        when (type) {
            0 -> {
                rootView.findViewById<TextView>(R.id.txt_title_success_message)
                        .text = getString(R.string.account_created_successfully)
                rootView.findViewById<TextView>(R.id.txt_subtitle_success_message)
                        .text = getString(R.string.confirmation_message_email)

            }
            1 -> {
                rootView.findViewById<TextView>(R.id.txt_title_success_message)
                        .text = getString(R.string.account_not_active)
                rootView.findViewById<TextView>(R.id.txt_subtitle_success_message)
                        .text = getString(R.string.confirmation_message_email)
            }
            2 -> {
                rootView.findViewById<TextView>(R.id.txt_title_success_message)
                        .text = getString(R.string.request_accepted)
                rootView.findViewById<TextView>(R.id.txt_subtitle_success_message)
                        .text = getString(R.string.new_password_message_email)

            }
            3 -> {
                rootView.findViewById<TextView>(R.id.txt_title_success_message)
                        .text = getString(R.string.password_changed_successfully)
            }
        }

        return rootView
    }

    companion object {
        fun newInstance(): SuccessMessageFragment = SuccessMessageFragment()
    }
}
