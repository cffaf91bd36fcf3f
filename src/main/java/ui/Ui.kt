/*
 * Small RecyclerView helpers: an inflater from a parent's context, and the count of items past the
 * last visible one.
 */
package ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

fun layoutInflater(parent: ViewGroup): LayoutInflater = LayoutInflater.from(parent.context)

/** Items after the last visible one, or -1 when that is not known. */
fun remainingItemCount(recyclerView: RecyclerView): Int {
    val last = (recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: return -1
    // With 10 items and position 6 last visible, this gives 3. The adapter must be set once a
    // position is known, or this throws.
    return if (last < 0) -1 else recyclerView.adapter!!.itemCount - 1 - last
}
