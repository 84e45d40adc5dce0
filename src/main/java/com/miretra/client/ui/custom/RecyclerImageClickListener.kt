package com.miretra.client.ui.custom

import android.widget.ImageView

/**
 * Gets the tapped item's image (the shared element) and its adapter position.
 */
interface RecyclerImageClickListener {
    fun onItemClick(view: ImageView, position: Int)
    fun onItemLongClick(view: ImageView, position: Int)
}
