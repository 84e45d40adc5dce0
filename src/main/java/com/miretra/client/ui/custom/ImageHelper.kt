package com.miretra.client.ui.custom

import android.widget.ImageView
import com.miretra.client.R
import com.squareup.picasso.Picasso
import java.io.File

/**
 * Loads covers and author photos through Picasso's shared instance. A null url shows the
 * placeholder and drops any load still pending for the view, so a rebound row never gets the
 * image of the item it showed before.
 */
object ImageHelper {

    private val picasso: Picasso get() = Picasso.get()

    fun setBookCover(imageView: ImageView, url: String?) {
        picasso.load(url).placeholder(R.drawable.placeholder_book).fit()
            .transform(RoundedCornersTransformation(4f, 0)).into(imageView)
    }

    fun setBookCoverFromFile(imageView: ImageView, file: File) {
        picasso.load(file).placeholder(R.drawable.placeholder_book).fit()
            .transform(RoundedCornersTransformation(4f, 0)).into(imageView)
    }

    fun setAuthorImage(imageView: ImageView, url: String?) {
        picasso.load(url).placeholder(R.drawable.placeholder_author).fit()
            .transform(CircleTransform()).into(imageView)
    }
}
