/*
 * Lists collection names in a RecyclerView, one text row per item. The adapter sets no click
 * handling, getItem returns the Collection at a position, and updateData swaps the list and
 * rebinds all rows.
 */
package com.miretra.client.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.miretra.client.R
import com.miretra.client.data.model.Collection

class CollectionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mList = listOf<Collection>()

    inner class ListViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.txt_title_collection)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    /**
     * One view type per position means a holder is only reused for that same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        val v = LayoutInflater.from(parent.context).inflate(
            R.layout.item_list_collection,
            parent,
            false
        )
        // The inflated root must be a LinearLayout, or this cast throws ClassCastException.
        val view = v as LinearLayout
        holder = ListViewHolder(view)
        return holder
    }

    override fun onBindViewHolder(viewholder: RecyclerView.ViewHolder, position: Int) {
        val item = mList[position]

        (viewholder as ListViewHolder).apply {
            name.text = item.name
        }
    }

    fun updateData(list: List<Collection>) {
        // The list is stored as passed, not copied.
        mList = list
        notifyDataSetChanged()
    }

    /**
     * Out-of-range positions throw IndexOutOfBoundsException.
     */
    fun getItem(position: Int): Collection {
        return mList[position]
    }
}
