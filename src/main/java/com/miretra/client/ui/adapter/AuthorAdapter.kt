/*
 * Shows authors in a RecyclerView as either grid cells or list rows, chosen once by isGridLayout.
 * updateData swaps in a copy of the given list, and onBindViewHolder fills each holder from it by
 * position. Clicks report the holder's thumbnail and position to the listener, and getItem maps
 * that position back to an Author.
 */
package com.miretra.client.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.miretra.client.R
import com.miretra.client.data.model.Author
import com.miretra.client.ui.custom.ImageHelper
import com.miretra.client.ui.custom.RecyclerImageClickListener

class AuthorAdapter(
    private val context: Context,
    private val listener: RecyclerImageClickListener,
    private val isGridLayout: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mList = mutableListOf<Author>()

    inner class GridViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.txt_name_grid_author)
        val thumbnail: ImageView = view.findViewById(R.id.img_grid_author)

        init {
            view.findViewById<LinearLayout>(R.id.container_grid_author).setOnClickListener {
                // The position is read at click time, and the thumbnail passed is the view that
                // onBindViewHolder gave the transition name.
                listener.onItemClick(thumbnail, adapterPosition)
            }
        }
    }

    inner class ListViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.txt_name_list_author)
        val thumbnail: ImageView = view.findViewById(R.id.img_list_author)

        init {
            view.findViewById<RelativeLayout>(R.id.container_list_author).setOnClickListener {
                listener.onItemClick(thumbnail, adapterPosition)
            }
        }
    }

    /**
     * Each position becomes its own view type, so RecyclerView reuses a holder only for that same
     * position; viewType itself is not read when holders are created.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (isGridLayout) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_grid_author, parent, false)
            // The layout's root must be a LinearLayout or this cast throws ClassCastException; the
            // list branch needs a RelativeLayout the same way.
            val linearLayout = v as LinearLayout
            holder = GridViewHolder(linearLayout)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_list_author, parent, false)
            val relativeLayout = v as RelativeLayout
            holder = ListViewHolder(relativeLayout)
        }
        return holder
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val item = mList[position]
        // The casts below hold because the same fixed flag picked the holder type in
        // onCreateViewHolder.
        if (isGridLayout) {
            (viewHolder as GridViewHolder).apply {
                name.text = item.name
                // An author with id 7 gets "author7", so each image carries a name tied to its
                // author.
                ViewCompat.setTransitionName(thumbnail, "author${item.id}")
                // Without a thumbnail, the placeholder is set so an earlier image never stays in
                // the view.
                ImageHelper.setAuthorImage(thumbnail, item.thumbnail)
            }
        } else {
            (viewHolder as ListViewHolder).apply {
                name.text = item.name
                ViewCompat.setTransitionName(thumbnail, "author${item.id}")
                ImageHelper.setAuthorImage(thumbnail, item.thumbnail)
            }
        }

    }

    override fun getItemCount(): Int {
        return mList.size
    }

    fun updateData(list: List<Author>) {
        // A copy is stored, so later changes to the caller's list do not reach the adapter; every
        // row is then rebound.
        mList = list.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the current list.
     */
    fun getItem(position: Int): Author {
        return mList[position]
    }
}
