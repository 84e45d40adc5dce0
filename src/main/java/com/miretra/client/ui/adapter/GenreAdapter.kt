/*
 * Shows a list of genres in a RecyclerView, either as grid cards or as list rows, chosen once by
 * the constructor flag. updateData swaps the whole list and redraws it. onCreateViewHolder
 * inflates the layout that matches the flag, and onBindViewHolder casts the holder back to that
 * same type, so the flag must stay the same between creating and binding. Each row gets the genre
 * name and its image through ImageHelper.
 */
package com.miretra.client.ui.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.miretra.client.R
import com.miretra.client.data.model.Genre
import com.miretra.client.ui.custom.ImageHelper

class GenreAdapter(private val isGridLayout: Boolean = false) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mList: List<Genre> = emptyList()

    inner class GridViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.txt_name_genre_grid)
        val thumbnail: ImageView = view.findViewById(R.id.img_grid_genre)
    }

    inner class ListViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.txt_name_list_genre)
        val thumbnail: ImageView = view.findViewById(R.id.img_list_genre)
    }

    /**
     * Returning the position makes every position its own view type, so RecyclerView reuses a
     * holder only for the position it was created for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    /**
     * Uses plain list indexing, so a position outside 0 until getItemCount() throws.
     */
    fun getItem(position: Int): Genre {
        return mList[position]
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return if(isGridLayout) {
            GridViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_grid_genre, parent, false) as CardView
            )
        } else {
            ListViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_list_genre, parent, false) as ConstraintLayout
            )
        }
    }

    override fun onBindViewHolder(viewholder: RecyclerView.ViewHolder, position: Int) {
        val item = mList[position]
        if(isGridLayout) {
            viewholder as GridViewHolder

            viewholder.name.text = item.name
            ImageHelper.setBookCover(viewholder.thumbnail, item.image)
            // With no image, binding stops after the name and the placeholder.
            if(item.image == null) {
                return
            }
            // The background is made transparent only when an image exists, so a row with a null
            // image keeps the background it had before.
            viewholder.thumbnail.setBackgroundColor(Color.TRANSPARENT)
        } else {
            viewholder as ListViewHolder

            viewholder.name.text = item.name
            ImageHelper.setBookCover(viewholder.thumbnail, item.image)
            if(item.image == null) {
                return
            }
            viewholder.thumbnail.setBackgroundColor(Color.TRANSPARENT)
        }

    }

    /**
     * Stores the caller's list reference as given, then rebinds every visible row.
     */
    fun updateData(list: List<Genre>) {
        mList = list
        notifyDataSetChanged()
    }

}
