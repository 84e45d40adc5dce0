package com.miretra.client.ui.custom

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.miretra.client.R

object ExpandableTextView {

    /**
     * When viewMore is set and the text takes more than maxLine lines once laid out, it is cut to
     * those lines and followed by expandText, a link that shows the whole text again.
     */
    fun makeTextViewResizable(context: Context, tv: TextView, maxLine: Int, expandText: String, viewMore: Boolean) {
        val fullText = tv.text
        tv.post {
            val layout = tv.layout
            if (!viewMore || layout == null || tv.lineCount <= maxLine) return@post
            val end = maxOf(0, layout.getLineEnd(maxLine - 1) - expandText.length - 4)
            val text = SpannableStringBuilder(fullText.subSequence(0, end)).append("... ")
            val start = text.length
            text.append(expandText)
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    tv.text = fullText
                }
            }, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.primary)), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            tv.text = text
            tv.movementMethod = LinkMovementMethod.getInstance()
        }
    }
}
