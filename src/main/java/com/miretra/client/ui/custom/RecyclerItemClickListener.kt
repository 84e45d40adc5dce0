/*
 * Turns touches on a RecyclerView into item callbacks. Each event over a row goes through a
 * GestureDetector, and a completed single tap reports that row. A long press finds its own row
 * under the press point. Both paths pass the row view and its adapter position to the
 * OnItemClickListener. Interception is always declined, so the list and its rows still receive
 * every event.
 */
package com.miretra.client.ui.custom

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Turns taps and long presses on a list's rows into item clicks with the row's adapter position.
 */
class RecyclerItemClickListener(
    context: Context,
    recyclerView: RecyclerView,
    private val listener: OnItemClickListener
) : RecyclerView.OnItemTouchListener {

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
        fun onLongItemClick(view: View?, position: Int)
    }

    /**
     * onSingleTapUp returning true makes onTouchEvent return true for the release of a tap, which
     * is what fires onItemClick.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent) = true

        override fun onLongPress(e: MotionEvent) {
            // A long press over padding or empty space finds no child and is dropped. The position
            // can be RecyclerView.NO_POSITION (-1) for a row that is leaving the adapter.
            val child = recyclerView.findChildViewUnder(e.x, e.y) ?: return
            listener.onLongItemClick(child, recyclerView.getChildAdapterPosition(child))
        }
    })

    /**
     * Events that start away from any row never reach the detector. Returning false leaves
     * scrolling and the rows' own click handling working.
     */
    override fun onInterceptTouchEvent(view: RecyclerView, e: MotionEvent): Boolean {
        val child = view.findChildViewUnder(e.x, e.y)
        if (child != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, view.getChildAdapterPosition(child))
        }
        return false
    }

    override fun onTouchEvent(view: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
