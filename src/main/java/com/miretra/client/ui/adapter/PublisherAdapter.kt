/*
 * Binds publishers to item_list_publisher rows showing a name and a logo loaded through
 * ImageHelper; updateData replaces the list whole and redraws every row, and getItem maps a
 * position back to its publisher.
 */
package com.miretra.client.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.miretra.client.R
import com.miretra.client.data.model.Publisher
import com.miretra.client.ui.custom.ImageHelper

/**
 * Shows each publisher's name and logo; clicks are handled by the list's touch listener.
 */
class PublisherAdapter : RecyclerView.Adapter<PublisherAdapter.ListViewHolder>() {

    private var mList = listOf<Publisher>()

    /**
     * Looks the two views up once per holder, not on every bind.
     */
    class ListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.txt_name_publisher)
        val logo: ImageView = view.findViewById(R.id.img_logo_publisher)
    }

    override fun getItemCount(): Int = mList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder =
        ListViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_list_publisher, parent, false))

    override fun onBindViewHolder(viewHolder: ListViewHolder, position: Int) {
        val item = mList[position]
        viewHolder.name.text = item.name
        // Logos get the book-cover treatment: the book placeholder and rounded corners.
        ImageHelper.setBookCover(viewHolder.logo, item.logo)
    }

    fun updateData(list: List<Publisher>) {
        mList = list
        notifyDataSetChanged()
    }

    /**
     * A position outside the current list throws IndexOutOfBoundsException.
     */
    fun getItem(position: Int): Publisher = mList[position]
}
