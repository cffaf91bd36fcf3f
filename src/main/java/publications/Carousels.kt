/*
 * Horizontal list adapters whose cells are padded TextViews. The base class keeps the items and
 * redraws on replace, and each subclass only fills one view from one item. Publications get a
 * fixed cell size and show their cid; interests show their name, forward clicks and load a picture
 * through the holder's listener, which may be null.
 */
package publications

import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo
import com.evsanor.pressreader.android.publications.view.InterestsListenerHolder
import interests.Interest

/** A horizontal list whose cells are text views. */
abstract class CarouselAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: List<T> = emptyList()
        set(value) {
            field = value
            // Any new list redraws every cell; nothing is diffed.
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(16, 16, 16, 16) }) {}

    /**
     * Every holder's view is the TextView made above, so the cast holds.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bind(holder.itemView as TextView, items[position])

    abstract fun bind(view: TextView, item: T)
}

/** Publications, each in a cell of pageSize. */
@Suppress("UNUSED_PARAMETER")
open class PublicationsCarouselAdapter(baseUrl: String, private val pageSize: Point, mode: NewspaperFilter.Mode) : CarouselAdapter<NewspaperInfo>() {
    override fun bind(view: TextView, item: NewspaperInfo) {
        // Cell width and height come straight from pageSize, in pixels.
        view.layoutParams = RecyclerView.LayoutParams(pageSize.x, pageSize.y)
        view.text = item.cid
    }
}

/** Interests with their images; a click selects one. */
@Suppress("UNUSED_PARAMETER")
class InterestsCarouselAdapter(private val holder: InterestsListenerHolder, nested: Boolean) : CarouselAdapter<Interest>() {
    override fun bind(view: TextView, item: Interest) {
        view.text = item.name
        // A recycled cell may still show an earlier picture, so it is cleared before the new load.
        view.setCompoundDrawables(null, null, null, null)
        view.setOnClickListener { holder.listener?.onInterestSelected(item) }
        holder.listener?.loadImage(item.imageUrl, PICTURE_SIZE) { bitmap ->
            if (bitmap != null && view.text == item.name) view.setCompoundDrawablesWithIntrinsicBounds(null, BitmapDrawable(view.resources, bitmap), null, null)
        }
    }

    companion object {
        /**
         * Size passed to loadImage for every interest picture.
         */
        const val PICTURE_SIZE = 96
    }
}
