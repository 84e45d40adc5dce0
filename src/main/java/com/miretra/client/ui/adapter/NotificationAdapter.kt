/*
 * Shows notifications as cards with a date, a title, HTML content and an optional image. At most
 * one card is expanded at a time; mExpandedPosition records which one. Tapping a card's expand
 * button changes that field, rotates the button, and redraws every row, so the card that was open
 * before collapses. Images load through Picasso, first from the cache and then from the network.
 * The rotation angle is a single value shared by all rows, not stored per card.
 */
package com.miretra.client.ui.adapter

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.miretra.client.R
import com.miretra.client.data.model.Notification
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Date

class NotificationAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mList: List<Notification> = emptyList()
    /**
     * -1 means no card is expanded; any other value is the index of the one expanded card.
     */
    private var mExpandedPosition = -1

    inner class ListViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val date: TextView = view.findViewById(R.id.txt_date_notification)
        val title: TextView = view.findViewById(R.id.txt_title_notification)
        val image: ImageView = view.findViewById(R.id.img_notification)
        val content: TextView = view.findViewById(R.id.txt_content_notification)
        val progressBar: ProgressBar = view.findViewById(R.id.progress_bar_notification)
        val btnExpand: ImageView = view.findViewById(R.id.action_expand)

        init {
            content.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * The angle alternates between 0 and 180 for the whole adapter, so each tap's animation starts
     * from wherever the last tap on any row left it.
     */
    private var rotationAngle = 0f

    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    fun getItem(position: Int): Notification {
        return mList[position]
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return ListViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_list_notification, parent, false) as CardView
        )
    }

    /**
     * The lint warning is suppressed because the formatter uses the default locale.
     */
    @SuppressLint("SimpleDateFormat")
    override fun onBindViewHolder(viewholder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = viewholder as ListViewHolder
        val item = mList[position]
        // item.date is in seconds and Date needs milliseconds; for example, 60 becomes 60000 ms,
        // one minute after the epoch.
        val netDate = Date(item.date * 1000)
        // The pattern has two spaces between date and time, and the result uses the device's
        // default time zone.
        val sdf = SimpleDateFormat("dd.MM.yyyy  HH:mm")
        val isExpanded = position == mExpandedPosition

        viewHolder.title.text = item.title
        viewHolder.date.text = sdf.format(netDate)
        // On API 24 and later the flags overload is called with 0; older versions use the
        // one-argument form.
        val content = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(item.content, 0)
        } else {
            Html.fromHtml(item.content)
        }
        // With empty content, the text is cleared and the line limit kept from its last bind.
        if(content.isNotEmpty()) {
            // An expanded card shows up to 100 lines and a collapsed card shows 3.
            viewHolder.content.maxLines = if (isExpanded) 100 else 3
            // Trimming removes leading and trailing whitespace from the converted text.
            viewHolder.content.text = content.trim()
        } else {
            viewHolder.content.text = ""
        }

        // With no image URL, both the image and its progress bar are hidden.
        if(item.img == null) {
            viewHolder.image.visibility = View.GONE
            viewHolder.progressBar.visibility = View.GONE
        } else {
            // Try the cached copy first, fall back to the network on failure
            Picasso.get().load(item.img).networkPolicy(NetworkPolicy.OFFLINE)
                .into(viewHolder.image, object : Callback {
                    override fun onSuccess() {
                        viewHolder.progressBar.visibility = View.GONE
                        viewHolder.image.visibility = View.VISIBLE
                    }

                    override fun onError(e: Exception) {
                        viewHolder.progressBar.visibility = View.GONE
                        // The retry uses Picasso's default network policy, so it may fetch the
                        // image from the server.
                        Picasso.get().load(item.img).into(viewHolder.image, object : Callback {
                            override fun onSuccess() {
                                viewHolder.progressBar.visibility = View.GONE
                                viewHolder.image.visibility = View.VISIBLE
                            }

                            // When both the cache and the network fail, the image is hidden.
                            override fun onError(e: Exception) {
                                viewHolder.progressBar.visibility = View.GONE
                                viewHolder.image.visibility = View.GONE
                            }
                        })
                    }
                })
        }

        // The expand state and button are set for every row.
            viewHolder.itemView.isActivated = isExpanded
            // The listener captures this bind's isExpanded and position; these stay correct
            // because every tap ends with a full rebind that sets up new listeners.
            viewHolder.btnExpand.setOnClickListener {
                // Tapping the open card closes it (-1); tapping another card opens that card
                // instead, which collapses the previous one.
                mExpandedPosition = if (isExpanded) -1 else position
                ObjectAnimator.ofFloat(viewHolder.btnExpand, "rotation",
                    rotationAngle, rotationAngle + 180f).apply {
                    duration = 300
                    start()
                }
                // Worked example: from 0 the angle becomes 180, which stays 180 after the modulo;
                // the next tap gives 360, which the modulo turns into 0.
                rotationAngle += 180f
                rotationAngle %= 360

                // A full redraw is needed because up to two rows change: the card that was open
                // and the one that opens now.
                notifyDataSetChanged()
            }
    }

    /**
     * mExpandedPosition is not reset here, so the card at the same index stays expanded in the new
     * list.
     */
    fun updateData(list: List<Notification>) {
        mList = list
        notifyDataSetChanged()
    }

}
