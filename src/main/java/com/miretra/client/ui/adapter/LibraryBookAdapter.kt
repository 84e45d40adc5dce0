/*
 * Shows the books in a library as grid cells, each with a cover, a cloud icon and a scrim. Taps
 * and long taps on the cover are passed to the listener together with the holder's current
 * position, and the caller can turn that position back into an entity with getItem. Binding picks
 * the cover source and decides whether the cloud icon and scrim are shown. The scrim shows unless
 * the entity is marked downloaded and MainActivity also reports that its file exists. updateData
 * replaces the list as a whole.
 */
package com.miretra.client.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.miretra.client.R
import com.miretra.client.data.local.database.entity.LibraryEntity
import com.miretra.client.ui.activity.MainActivity
import com.miretra.client.ui.custom.ImageHelper
import com.miretra.client.ui.custom.RecyclerImageClickListener

import java.io.File

class LibraryBookAdapter(
    private val mainActivity: MainActivity,
    private val context: Context,
    private val listener: RecyclerImageClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mList: List<LibraryEntity> = emptyList()

    inner class GridViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val coverImage: ImageView = view.findViewById(R.id.img_book_grid)
        val cloudImage: ImageView = view.findViewById(R.id.img_cloud_book_grid)
        val foreground: View = view.findViewById(R.id.foreground_scrim_book_grid)

        init {
            coverImage.setOnClickListener {
                // The position is read when the click happens, not when the row is bound, so it
                // follows the row's current place in the list.
                listener.onItemClick(coverImage, adapterPosition)
            }

            coverImage.setOnLongClickListener {
                listener.onItemLongClick(coverImage, adapterPosition)
                // Returning true consumes the long press, so the plain click listener does not
                // also fire.
                true
            }
        }
    }

    /**
     * Each position gets its own view type, so a holder is only reused for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    fun getItem(position: Int): LibraryEntity {
        return mList[position]
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return GridViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_grid_book_library, parent, false) as RelativeLayout
        )
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val item = mList[position]
        viewHolder as GridViewHolder

        // The cover path is resolved against the app's private files directory; for example, a
        // cover value of "a.jpg" becomes <filesDir>/a.jpg.
        val cover: File? = if(item.cover != null)
            File(context.filesDir, item.cover!!)
        else
            null

        // The transition name depends only on the book id, for example "book42" for book_id 42, so
        // a shared-element transition can find this cover again.
        ViewCompat.setTransitionName(viewHolder.coverImage, "book" + item.book_id)
        // A local cover file that exists wins over the thumbnail; with neither, the placeholder
        // shows.
        if(cover != null && cover.exists()) {
            ImageHelper.setBookCoverFromFile(viewHolder.coverImage, cover)
        } else {
            ImageHelper.setBookCover(viewHolder.coverImage, item.thumbnail)
        }

        // The flag alone is not enough: the downloaded file must also exist. Otherwise the cloud
        // icon and scrim mark the book as not available offline.
        if (item.is_downloaded && mainActivity.isFileExists(item.book_id)) {
            viewHolder.cloudImage.visibility = View.GONE
            viewHolder.foreground.visibility = View.GONE
        } else {
            viewHolder.cloudImage.visibility = View.VISIBLE
            viewHolder.foreground.visibility = View.VISIBLE
        }
    }

    /**
     * Keeps the caller's list reference and redraws all rows.
     */
    fun updateData(list: List<LibraryEntity>) {
        mList = list
        notifyDataSetChanged()
    }

}
