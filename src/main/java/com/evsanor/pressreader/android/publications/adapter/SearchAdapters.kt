/*
 * Provides the search screen's adapters and image target. BooksAdapter gives each cell the
 * configured size and, on a click, notifies its listener and then opens the book.
 * ImageLoadCallback is a square Glide target whose single callback receives either the bitmap or
 * null. SortingSpinnerAdapter colours each row by comparing its position with a shared selection
 * holder, read whenever a row is drawn.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import books.OpenBookHelper
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.books.data.model.Book
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo
import interests.Interest
import kotlin.jvm.internal.Ref
import publications.CarouselAdapter
import publications.PublicationsCarouselAdapter
import repository.BooksRepository
import subscriptions.SubscriptionBag

enum class ArticleCardType { Default, Large }

class BooksSearchResults(val books: List<Book>)

/**
 * Data-class equality compares all three result lists.
 */
data class SearchPublicationsResults(
    val interestsResults: List<Interest>,
    val booksResults: List<Book>,
    val publicationsResults: List<NewspaperInfo>
)

/**
 * Passes the base URL, page size and mode straight to the publications carousel.
 */
@Suppress("UNUSED_PARAMETER")
class SearchPublicationsAdapter(baseUrl: String, pageSize: Point, mode: NewspaperFilter.Mode, subscription: SubscriptionBag) :
    PublicationsCarouselAdapter(baseUrl, pageSize, mode)

/** Books in cells of the given size; picking one tells the listener and opens it. */
@Suppress("UNUSED_PARAMETER")
class BooksAdapter(
    private val dimensions: Point,
    private val listener: Listener,
    subscription: SubscriptionBag,
    private val openBookHelper: OpenBookHelper,
    booksRepository: BooksRepository
) : CarouselAdapter<Book>() {
    interface Listener {
        fun onBookSelected(book: Book)
        fun onRangeChanged(start: Int, range: Int)
    }

    override fun bind(view: TextView, item: Book) {
        // Every bind sets RecyclerView layout params, so each cell is dimensions.x by dimensions.y
        // pixels, for example 300 by 450.
        view.layoutParams = RecyclerView.LayoutParams(dimensions.x, dimensions.y)
        view.text = item.title
        // The listener learns of the pick before the book is opened.
        view.setOnClickListener {
            listener.onBookSelected(item)
            openBookHelper.open(view.context, item)
        }
    }
}

/** A Glide target that hands the loaded bitmap, or null when it failed, to the callback. */
class ImageLoadCallback(pictureSize: Int, private val callback: (Bitmap?) -> Unit) : CustomTarget<Bitmap>(pictureSize, pictureSize) {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) = callback(resource)

    /**
     * A failure reaches the same callback with null, so the callback must accept a missing bitmap.
     */
    override fun onLoadFailed(errorDrawable: Drawable?) = callback(null)

    /**
     * Clearing the load does not call the callback.
     */
    override fun onLoadCleared(placeholder: Drawable?) {}
}

/** The sort options, the selected one in the main colour and the others in the secondary one. */
class SortingSpinnerAdapter(
    options: List<SearchResultsArticlesAdapter.SortOption>,
    private val selection: Ref.IntRef,
    private val mainColor: Int,
    private val secondaryColor: Int,
    context: Context
) : ArrayAdapter<SearchResultsArticlesAdapter.SortOption>(context, android.R.layout.simple_spinner_item, options) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup) = color(super.getView(position, convertView, parent), position)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup) =
        color(super.getDropDownView(position, convertView, parent), position)

    /**
     * The selection is read at draw time. For example, with selection.element at 2 only row 2 gets
     * mainColor. Rows already drawn keep their colour until they are redrawn, such as after
     * notifyDataSetChanged.
     */
    private fun color(view: View, position: Int) =
        view.also { (it as TextView).setTextColor(if (position == selection.element) mainColor else secondaryColor) }
}
