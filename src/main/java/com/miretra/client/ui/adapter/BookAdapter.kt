/*
 * Shows books in a RecyclerView, either as grid cells with only title and cover, or as list cards
 * that also show authors, rating and price. isGridLayout fixes the holder type for the adapter's
 * lifetime, and updateData replaces the list and rebinds every row. A click on a card or cell
 * hands the cover view and position to the listener, and getItem returns the book at that
 * position.
 */
package com.miretra.client.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.miretra.client.R
import com.miretra.client.data.model.Book
import com.miretra.client.ui.custom.ImageHelper
import com.miretra.client.ui.custom.RecyclerImageClickListener
import com.miretra.client.util.TextHelper

class BookAdapter(
    private val context: Context,
    private val listener: RecyclerImageClickListener,
    private val isGridLayout: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mList = listOf<Book>()

    inner class ListViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.txt_title_book_list)
        val author: TextView = view.findViewById(R.id.txt_authors_book)
        val price: TextView = view.findViewById(R.id.txt_price_book_list)
        val coverImage: ImageView = view.findViewById(R.id.img_book_list)
        val rateBar: AppCompatRatingBar = view.findViewById(R.id.rating_bar_list)
        val rateText: TextView = view.findViewById(R.id.txt_rating_list)

        init {
            view.findViewById<CardView>(R.id.container_book_list).setOnClickListener {
                // The position is read when the click happens, and the cover view handed over is
                // the one that carries the book's transition name.
                listener.onItemClick(coverImage, adapterPosition)
            }
        }
    }

    inner class GridViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.txt_title_grid_book)
        val coverImage: ImageView = view.findViewById(R.id.img_grid_book)

        init {
            view.findViewById<LinearLayout>(R.id.container_grid_book).setOnClickListener {
                listener.onItemClick(coverImage, adapterPosition)
            }
        }
    }

    /**
     * Each position is a separate view type, so holders are reused only for the same position;
     * viewType is not read below.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (isGridLayout) {
            val v = LayoutInflater.from(parent.context).inflate(
                R.layout.item_grid_book,
                parent,
                false
            )
            // The grid layout's root must be a LinearLayout and the list layout's root a CardView,
            // or these casts throw ClassCastException.
            val view = v as LinearLayout
            holder = GridViewHolder(view)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(
                R.layout.item_list_book,
                parent,
                false
            )
            val view = v as CardView
            holder = ListViewHolder(view)
        }
        return holder
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val item = mList[position]

        if (isGridLayout) {
            (viewHolder as GridViewHolder).apply {
                title.text = item.title

                ImageHelper.setBookCover(coverImage, item.thumbnail)

                // A book with id 12 gets "book12" on its cover view.
                ViewCompat.setTransitionName(coverImage, "book${item.id}")
            }

        } else {
            (viewHolder as ListViewHolder).apply {
                title.text = item.title
                // Names are joined with a comma, for example ["A", "B"] gives "A, B". When authors
                // is null or empty, the text is cleared.
                if (item.authors != null && item.authors.isNotEmpty()) {
                    author.text = item.authors.map { it.name }.joinToString(", ")
                } else {
                    author.text = ""
                }
                item.rating?.let {
                    // toInt truncates, so 4.7 passes as 4 and shows bar and text as 4.7, 5.9
                    // passes as 5, and 0.5 becomes 0 and hides both views. Every branch sets
                    // visibility because the holder may still show an earlier state.
                    if (it.toInt() in 1..5) {
                        rateBar.visibility = View.VISIBLE
                        rateText.visibility = View.VISIBLE
                        rateBar.rating = it
                        rateText.text = it.toString()
                    } else {
                        rateBar.visibility = View.GONE
                        rateText.visibility = View.GONE
                    }
                } ?: run {
                    rateBar.visibility = View.GONE
                    rateText.visibility = View.GONE
                }

                // Zero and negative prices both show the free string; positive ones get the
                // formatted amount, a space, then the sum string.
                price.text = if (item.price > 0) {
                    val sum = context.resources.getString(R.string.sum)
                    TextHelper.toMoneyFormat(item.price).plus(" $sum")
                } else {
                    context.resources.getString(R.string.free)
                }

                ImageHelper.setBookCover(coverImage, item.thumbnail)

                ViewCompat.setTransitionName(coverImage, "book${item.id}")
            }

        }

    }

    override fun getItemCount(): Int {
        return mList.size
    }

    fun updateData(list: List<Book>) {
        // The list is kept as passed, without copying, and notifyDataSetChanged rebinds every
        // visible row.
        mList = list
        notifyDataSetChanged()
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    fun getItem(position: Int): Book {
        return mList[position]
    }
}
