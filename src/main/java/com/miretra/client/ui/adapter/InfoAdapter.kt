/*
 * Shows the titles of Info items in a RecyclerView, one LinearLayout row with a single text field
 * per item. Data enters only through updateData or clearData, and each replaces the whole list and
 * redraws all rows. There is no getItemViewType override, so all rows share one view type and
 * holders are recycled freely between positions.
 */
package com.miretra.client.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.miretra.client.R
import com.miretra.client.data.model.Info

class InfoAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mList: List<Info> = emptyList()

    inner class ListViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.txt_title_item)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    fun getItem(position: Int): Info {
        return mList[position]
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return ListViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_list_info, parent, false) as LinearLayout
        )
    }

    override fun onBindViewHolder(viewholder: RecyclerView.ViewHolder, position: Int) {
        val item = mList[position]
        // The cast always holds, because onCreateViewHolder only ever creates ListViewHolder.
        viewholder as ListViewHolder

        viewholder.name.text = item.title

    }

    /**
     * After this call getItemCount returns 0, so the list shows no rows.
     */
    fun clearData() {
        mList = emptyList()
        notifyDataSetChanged()
    }

    fun updateData(list: List<Info>) {
        mList = list
        notifyDataSetChanged()
    }

}
