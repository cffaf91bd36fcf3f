/*
 * Builds the search screen's lists. PublicationsSectionView inflates its list from getLayoutId
 * during construction and creates the carousel adapter on first access. SearchResultsArticlesView
 * observes the interest and article results and rebuilds all rows on every change. The rows are
 * header and carousel pairs for publications, books and interests, then the adapter's own header
 * items, then either loading placeholders or the article blocks with an optional load-more row.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import actions.ArticleListener
import com.evsanor.bakersfield.android.R
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.publications.adapter.SearchResultsArticlesAdapter
import com.evsanor.pressreader.android.reading.nativeflow.blocks.Block
import com.evsanor.pressreader.android.reading.nativeflow.blocks.HeaderBlock
import interests.Interest
import preview.ArticlePreviewLayoutManager
import publications.PublicationsCarouselAdapter
import resource.Resource
import screens.ScreenLifecycleOwner
import search.SearchViewModel
import viewflow.ViewFlowBlock

/**
 * Holds an optional listener that hears picked interests and loads images, answering with the
 * bitmap or null.
 */
class InterestsListenerHolder {
    var listener: Listener? = null

    interface Listener {
        fun onInterestSelected(interest: Interest)
        fun loadImage(url: String, pictureSize: Int, callback: (Bitmap?) -> Unit)
    }
}

/** A horizontal carousel of publications. */
open class PublicationsSectionView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * getLayoutId runs during construction, before a subclass's own properties are initialised, so
     * an override must not read them.
     */
    private val recycler = LayoutInflater.from(context).inflate(getLayoutId(), this, false) as RecyclerView

    /**
     * Reading this creates the adapter and attaches it to the list. Until then the carousel shows
     * nothing.
     */
    val carouselAdapter by lazy {
        val size = Point(
            resources.getDimensionPixelOffset(R.dimen.publications_publication_cell_width),
            resources.getDimensionPixelOffset(R.dimen.publications_publication_cell_height)
        )
        createAdapter("", size, NewspaperFilter.Mode.Search).also { recycler.adapter = it }
    }

    val recyclerState get() = recycler.layoutManager?.onSaveInstanceState()

    init {
        recycler.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        addView(recycler)
    }

    open fun createAdapter(baseUrl: String, pageSize: Point, mode: NewspaperFilter.Mode) = PublicationsCarouselAdapter(baseUrl, pageSize, mode)

    open fun getLayoutId() = R.layout.publications_viewpager2_nested_carousel_view
}

/**
 * The search results, in a two-column grid. Once the books, interests and publications are in, it makes
 * the adapter (nested carousels when any of them were found) and rebuilds the rows as results arrive.
 */
class SearchResultsArticlesView(
    context: Context,
    private val viewModel: SearchViewModel,
    private val owner: ScreenLifecycleOwner,
    private val listener: ArticleListener
) : RecyclerView(context) {
    class SortingItem : Block(20)
    class LoadStoriesItem : Block(22)
    class BooksCarouselItem : Block(27)
    class InterestsCarouselItem : Block(21)

    init {
        layoutManager = GridLayoutManager(context, 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Each row's ViewFlowBlock gives its width in grid columns: 2 spans the whole row
                // and 1 fills half.
                override fun getSpanSize(position: Int) = (adapter as SearchResultsArticlesAdapter).mData[position].getSpanSize()
            }
        }
        viewModel.interestsResults.observe(owner) { fill() }
        viewModel.articlesResults.observe(owner) { fill() }
    }

    private fun fill() {
        // Nothing is built until the interest results carry data.
        val sections = viewModel.interestsResults.value?.dataOrNull() ?: return
        // The adapter is made on the first fill with data and reused afterwards, so both flags
        // keep the values from that first fill.
        val results = adapter as? SearchResultsArticlesAdapter ?: SearchResultsArticlesAdapter(
            ArticlePreviewLayoutManager(), listener, viewModel, owner, sections.interestsResults.isNotEmpty(),
            sections.run { publicationsResults.isNotEmpty() || booksResults.isNotEmpty() || interestsResults.isNotEmpty() }
        ).also { adapter = it }
        with(results.mData) {
            clear()
            // A section adds its header and carousel only when it found something. For example,
            // books alone give two rows: a header, then a carousel.
            fun addPair(found: List<*>, header: HeaderBlock.Type, carousel: Block) {
                if (found.isNotEmpty()) addAll(listOf(ViewFlowBlock(HeaderBlock(header)), ViewFlowBlock(carousel)))
            }
            addPair(sections.publicationsResults, HeaderBlock.Type.SEARCH_PUBLICATIONS, Block(19))
            addPair(sections.booksResults, HeaderBlock.Type.SEARCH_BOOKS, BooksCarouselItem())
            addPair(sections.interestsResults, HeaderBlock.Type.SEARCH_INTERESTS, InterestsCarouselItem())
            // Counts only the section rows, taken before addHeaderItems adds its own.
            results.headerCount = size
            results.addHeaderItems()
            if (viewModel.articlesResults.value is Resource.Loading) {
                // Three rows of view type -5 fill the list while the articles load.
                repeat(3) { add(ViewFlowBlock(Block(-5))) }
            } else {
                addAll(results.convertToViewFlowBlocks(results.getSearchItems()))
                // Added only while the view model reports more articles.
                if (viewModel.hasMoreArticles) add(ViewFlowBlock(LoadStoriesItem()))
            }
        }
        results.notifyDataSetChanged()
    }
}
