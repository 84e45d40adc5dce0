/*
 * Shows a feedback form and sends its text through FeedbackViewModel. onCreateView inflates the
 * layout into rootView and then calls initViews, which wires a text watcher and the send button. A
 * tap on send with non-empty text hides the keyboard, disables the button and calls sendFeedback;
 * its callback re-enables the button, clears the field on success and shows a toast. Empty text
 * puts an error on the label, and the watcher removes it once text is typed. onResume installs the
 * toolbar as the action bar, and its up arrow hides the keyboard and goes back.
 */
package com.miretra.client.ui.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.miretra.client.R
import com.miretra.client.util.extension.hideKeyboard
import com.miretra.client.viewmodel.FeedbackViewModel
import kotlinx.android.synthetic.main.fragment_feedback.view.*
import org.koin.androidx.viewmodel.ext.android.getViewModel

class FeedbackFragment : Fragment() {

    /**
     * Resolved through Koin on first access, which is the first send with non-empty text.
     */
    private val viewModel by lazy { getViewModel<FeedbackViewModel>() }
    private lateinit var rootView: View


    private fun initViews() {
        // enable options menu callbacks (toolbar BACK button)
        setHasOptionsMenu(true)

        // Clear error label when user enters text in edit text
        rootView.field_content_feedback.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // The error is removed only when the text becomes non-empty, so deleting
                // everything again leaves the label clear until the next tap on send.
                if (editable != null && editable.isNotEmpty()) {
                    if (rootView.label_content_feedback.error != null) {
                        rootView.label_content_feedback.error = null
                        rootView.label_content_feedback.isErrorEnabled = false
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        rootView.btn_send_feedback.setOnClickListener {

            val text = rootView.field_content_feedback.text.toString()
            if (text.isNotEmpty()) {
                activity?.hideKeyboard()

                // Disabled while a request is pending so repeated taps can't send the same text
                // twice; the callback re-enables it whether or not the send succeeded.
                rootView.btn_send_feedback.isEnabled = false
                viewModel.sendFeedback(text) { isSent ->
                    rootView.btn_send_feedback.isEnabled = true
                    if (isSent) {
                        rootView.field_content_feedback.setText("")
                        rootView.field_content_feedback.isSelected = false
                    }
                    // The message is picked from isSent: true shows feedback_sent_successfully,
                    // false shows error_network.
                    Toast.makeText(
                        context,
                        (if (isSent) R.string.feedback_sent_successfully else R.string.error_network).let { message ->
                            getString(message)
                        }, Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                // The empty check uses the raw text, so input made only of spaces still counts as
                // non-empty and is sent.
                rootView.label_content_feedback.isErrorEnabled = true
                rootView.label_content_feedback.error = resources.getString(R.string.field_is_empty)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_feedback, container, false)
        // Set on the host activity's window so the form resizes above the keyboard; nothing here
        // restores the previous mode.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Must run after rootView is assigned, since every listener reads its views from rootView.
        initViews()
        return rootView
    }


    //- user clicks button back
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the toolbar up arrow turned on in onResume.
        return if (item.itemId == android.R.id.home) {
            activity?.hideKeyboard()
            activity?.onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    //- called just before source layout will be showed
    override fun onResume() {
        super.onResume()

        //- set toolbar as action bar
        (activity as AppCompatActivity).setSupportActionBar(rootView.toolbar_feedback)

        //- show toolbar back button
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    companion object {
        fun newInstance(): Fragment = FeedbackFragment()
    }
}
