/*
 * Drives the search results list: the article feed inherited from ArticlesFlowAdapter plus rows
 * for a publications section, books and interests carousels, a stories header or sorting spinner,
 * a load-stories button and an animated placeholder. While attached to a RecyclerView it observes
 * the view model's result LiveData, and the observers act only while loadingPending is set,
 * trimming mData to its leading preview rows, dropping header pairs or requesting more articles.
 * Row removals are paired with RecyclerView notifications, and headerCount is lowered as header
 * rows go. Books and interests carousels save scroll state into the view model's carouselStates
 * when recycled and restore it on bind.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.AnimatedVectorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.evsanor.bakersfield.android.R
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.books.data.model.Book
import com.evsanor.pressreader.android.publications.model.ArticlesSearchResult
import com.evsanor.pressreader.android.publications.view.InterestsListenerHolder
import com.evsanor.pressreader.android.publications.view.PublicationsSectionView
import com.evsanor.pressreader.android.publications.view.SearchResultsArticlesView
import com.evsanor.pressreader.android.reading.nativeflow.blocks.ArticleCardView
import com.evsanor.pressreader.android.reading.nativeflow.blocks.Block
import com.evsanor.pressreader.android.reading.nativeflow.blocks.HeaderBlock

import java.lang.ref.WeakReference

import actions.ArticleListener

import adapters.ArticlesFlowAdapter

import app.AppContext

import bindings.BindOptions

import books.OpenBookHelper

import decorations.SpacingItemDecoration

import di.AppComponent

import readingflow.FlowMode

import interests.Interest

import kotlin.jvm.internal.Ref

import preview.ArticlePreviewLayoutManager

import publications.InterestsCarouselAdapter
import publications.PublicationsCarouselAdapter

import repository.BooksRepository

import resource.Resource

import screens.ScreenLifecycleOwner

import search.SearchViewModel

import services.ServiceHolder

import sorting.SortOrder

import subscriptions.SubscriptionBag

import ui.layoutInflater
import ui.remainingItemCount

import util.DisplayUtils

import viewflow.ViewFlowBlock

import viewholders.FlowViewHolder
import viewholders.PlaceholderViewHolder
import viewholders.ViewHolderFactory

/**
 * Runs the inherited flow in FlowMode.Search for the current service. useNestedCarousels decides
 * which LiveData are observed and how updateData trims rows, and hasInterests decides whether
 * publications results are observed.
 */
class SearchResultsArticlesAdapter(
    articlePreviewLayoutManager: ArticlePreviewLayoutManager,
    listener: ArticleListener,
    viewModel: SearchViewModel,
    lifecycleOwner: ScreenLifecycleOwner,
    private val hasInterests: Boolean,
    private val useNestedCarousels: Boolean,
) :
    ArticlesFlowAdapter(
        ServiceHolder(AppContext.get().serviceManager().getCurrentService()),
        ViewHolderFactory(DisplayUtils.isTablet()),
        listener,
        null,
        articlePreviewLayoutManager,
        FlowMode.Search,
        false,
        {},
        {},
        null
    ) {
    // Count of header rows in mData. addHeaderItems raises it by the rows it appends, and the
    // remove methods and updateData lower it by the header rows they drop.
    var headerCount = 0

    // Gate for the result observers: articles, interests and publications emissions are ignored
    // while it is false.
    private var loadingPending: Boolean = false

    var onRefresh: (() -> Unit)? = null

    // Read once when the adapter is built, so later changes on the view model do not change which
    // observers register or how interests emptiness is judged.
    private val showBooks = viewModel.showBooks

    // Held weakly so the adapter does not keep the view model or screen reachable; every use goes
    // through get() and skips its work once the referent is cleared.
    private val viewModelRef = WeakReference(viewModel)
    private val lifecycleOwnerRef = WeakReference(lifecycleOwner)
    // Shared by the publications and books carousel adapters created in onCreateViewHolder, and
    // cleared in removeBooksBlock.
    private val subscription = SubscriptionBag()

    private lateinit var openBookHelper: OpenBookHelper
    private lateinit var booksRepository: BooksRepository

    // Filled during construction, so both are set before onCreateViewHolder hands them to a
    // BooksAdapter.
    init {
        AppComponent.Holder.get().also {
            openBookHelper = it.getOpenBookHelper()
            booksRepository = it.booksRepository.get()
        }
    }

    private val loadingObserver = Observer<Boolean> {}

    // A Success with null items drops the load-stories row and, when mData holds no rows beyond
    // its preview blocks, asks for another article search. A Success with items ends the pending
    // state and runs onSearchLoaded. An Error ends the pending state and drops the loading row. A
    // Loading emission adds the loading row.
    private val articlesObserver = Observer<Resource<ArticlesSearchResult?>> { result ->
        if (loadingPending) {
            when (result) {
                is Resource.Success -> if (result.data?.items == null) {
                    removeLoadingItem()
                    // For example mData of [publications header, publications section, stories
                    // header] gives three preview blocks, so 3 <= 3 holds and the search is
                    // requested.
                    if (hasAllSearchItems()) {
                        viewModelRef.get()?.searchArticles()
                    }
                } else {
                    loadingPending = false
                    onSearchLoaded()
                }
                is Resource.Error -> {
                    loadingPending = false
                    removeLoadingItem()
                }
                is Resource.Loading -> {
                    loadingPending = true
                    addLoadingItem()
                }
                else -> Unit
            }
        }
    }

    // While pending, a books carousel in the last row trims mData to its preview blocks in nested
    // mode, without the stories header. Any other last row ends the pending state and runs
    // onSearchLoaded.
    private val booksObserver = Observer<Resource<BooksSearchResults?>> {
        if (loadingPending) {
            if (isBooksCarousel(mData.lastOrNull())) {
                if (useNestedCarousels) {
                    updateData(false)
                }
            } else {
                loadingPending = false
                onSearchLoaded()
            }
        } else if (it !is Resource.Loading) {
            loadingPending = false
        }
    }

    // Reacts only to Success. The interests rows are removed when the interests list is empty or
    // null; when showBooks is set, books results must also be non-empty. Otherwise a leading
    // publications header trims mData keeping the stories header, and anything else ends the
    // pending state.
    private val interestsObserver = Observer<Resource<SearchPublicationsResults?>> {
        if (loadingPending) {
            (it as? Resource.Success<SearchPublicationsResults?>)?.run {
                val updateNeeded = isPublicationsFirst()
                val interestsNotEmpty = data?.interestsResults?.isNotEmpty()
                when {
                    // The if-expression picks the removal rule. For example, with showBooks set,
                    // empty interests and empty books give false here, so the publications check
                    // decides next.
                    if (!showBooks) interestsNotEmpty != true else interestsNotEmpty != true && data?.booksResults?.isNotEmpty() == true -> {
                        removeInterestsBlock()
                    }
                    updateNeeded -> {
                        updateData(true)
                    }
                    else -> {
                        loadingPending = false
                        onSearchLoaded()
                    }
                }
            }
        }
    }

    // Reacts only to Success. If either publications or interests results are null or empty, the
    // interests rows go and nested mode trims to preview blocks without the stories header. When
    // both have entries, nested mode trims while keeping the stories header.
    private val publicationsObserver = Observer<Resource<SearchPublicationsResults?>> {
        if (loadingPending) {
            (it as? Resource.Success<SearchPublicationsResults?>)?.run {
                if (data?.publicationsResults?.isNotEmpty() != true ||
                        data?.interestsResults?.isNotEmpty() != true) {
                    removeInterestsBlock()
                    if (useNestedCarousels) {
                        updateData(false)
                    }
                } else if (useNestedCarousels) {
                    updateData(true)
                }
            }
        }
    }

    // Acts only when nothing is pending and the view model's current articles value is a Success
    // with items for the current query. It then disables the story selector, starts another
    // article search and refreshes the rows.
    override fun onSearchLoaded() {
        if (!loadingPending) {
            viewModelRef.get()?.let {
                (it.articlesResults.value as? Resource.Success<*>)?.run {
                    val items = (data as ArticlesSearchResult).items
                    if (!items.isNullOrEmpty() && isCurrentQuery(data as ArticlesSearchResult)) {
                        isStorySelectorDisabled = true
                        it.searchArticles()
                        refreshItems()
                    }
                }
            }
        }
    }

    // Also false when the view model is gone and the result carries a non-null query, because the
    // comparison is then made against null.
    private fun isCurrentQuery(result: ArticlesSearchResult): Boolean {
        return result.query == viewModelRef.get()?.searchParams?.query
    }

    // These predicates identify a row by its block class, or by HeaderBlock type; a null row never
    // matches.
    private fun isSearchStories(item: ViewFlowBlock?): Boolean {
        return (item?.block as? HeaderBlock)?.type == HeaderBlock.Type.SEARCH_STORIES
    }

    private fun isSortingItem(item: ViewFlowBlock?): Boolean {
        return item?.block is SearchResultsArticlesView.SortingItem
    }

    private fun isBooksCarousel(item: ViewFlowBlock?): Boolean {
        return item?.block is SearchResultsArticlesView.BooksCarouselItem
    }

    private fun isSearchBooks(item: ViewFlowBlock?): Boolean {
        return (item?.block as? HeaderBlock)?.type == HeaderBlock.Type.SEARCH_BOOKS
    }

    private fun isInterestsCarousel(item: ViewFlowBlock?): Boolean {
        return item?.block is SearchResultsArticlesView.InterestsCarouselItem
    }

    private fun isInterestsHeader(item: ViewFlowBlock?): Boolean {
        return (item?.block as? HeaderBlock)?.type == HeaderBlock.Type.SEARCH_INTERESTS
    }

    // True when mData has no rows beyond the blocks getPreviewBlocks(true) would keep, meaning
    // only header and carousel rows are present.
    fun hasAllSearchItems(): Boolean {
        return mData.size <= getPreviewBlocks(true).size
    }

    // The callers getPreviewBlocks and removePublicationsBlock treat the row right after this
    // header as the publications section.
    fun isPublicationsFirst(): Boolean {
        return (mData.firstOrNull()?.block as? HeaderBlock)?.type == HeaderBlock.Type.SEARCH_PUBLICATIONS
    }

    // Converts with the view model's current query and filter, then applies this adapter's span
    // sizing through processBlocks.
    fun convertToViewFlowBlocks(blocks: List<Block>?): List<ViewFlowBlock> {
        val list = convertToViewFlowBlocks(
                blocks,
            viewModelRef.get()?.searchParams?.query.orEmpty(),
            viewModelRef.get()?.searchParams?.filter
            )
        return processBlocks(list)
    }

    // Registers against the screen's lifecycle. Articles are always observed; books, interests,
    // publications and loading state only in nested mode, interests only with showBooks and
    // publications only with hasInterests. All three flags are fixed at construction, so
    // onDetachedFromRecyclerView can mirror these conditions exactly.
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        lifecycleOwnerRef.get()?.let { owner ->
            viewModelRef.get()?.articlesResults?.observe(
                owner,
                articlesObserver
            )
        }

        if (useNestedCarousels) {
            lifecycleOwnerRef.get()?.let { owner ->
                viewModelRef.get()?.booksSearchResults?.observe(owner, booksObserver)
            }

            if (showBooks) {
                lifecycleOwnerRef.get()?.let { owner ->
                    viewModelRef.get()?.interestsResults?.observe(owner, interestsObserver)
                }
            }

            if (hasInterests) {
                lifecycleOwnerRef.get()?.let { owner ->
                    viewModelRef.get()?.publicationsResults?.observe(owner, publicationsObserver)
                }
            }

            lifecycleOwnerRef.get()?.let { owner ->
                viewModelRef.get()?.loadingState?.observe(owner, loadingObserver)
            }
        }
    }

    // Uses the same flag checks as registration so each observer that was added is removed.
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        viewModelRef.get()?.articlesResults?.removeObserver(articlesObserver)

        if (useNestedCarousels) {
            viewModelRef.get()?.booksSearchResults?.removeObserver(booksObserver)

            if (showBooks) {
                viewModelRef.get()?.interestsResults?.removeObserver(interestsObserver)
            }

            if (hasInterests) {
                viewModelRef.get()?.publicationsResults?.removeObserver(publicationsObserver)
            }

            viewModelRef.get()?.loadingState?.removeObserver(loadingObserver)
        }
    }

    // Saving on recycle lets a carousel row bound again later return to its previous scroll
    // position.
    override fun onViewRecycled(holder: FlowViewHolder<*>) {
        super.onViewRecycled(holder)
        saveCarouselState(holder)
    }

    // Keys include useNestedCarousels, so the two layouts keep separate states; in nested mode the
    // books key is "booksCarouseltrue".
    private fun saveCarouselState(holder: FlowViewHolder<*>) {
        when(holder.itemViewType) {
            // The cast relies on onCreateViewHolder building a PublicationsSectionView for this
            // view type.
            19 -> {
                (holder.itemView as PublicationsSectionView).run {
                    viewModelRef.get()?.carouselStates?.also {
                        it["publicationsCarousel"] = recyclerState
                    }
                }
            }
            // Reads the same R.id.nested_books_carousel list that onCreateViewHolder sets up for
            // this view type.
            27 -> {
                holder.itemView.findViewById<RecyclerView>(R.id.nested_books_carousel).also { recyclerView ->
                    viewModelRef.get()?.carouselStates?.also {
                        it["booksCarousel${useNestedCarousels}"] = recyclerView.layoutManager?.onSaveInstanceState()
                    }
                }
            }
            21 -> {
                holder.itemView.findViewById<RecyclerView>(R.id.nested_interests_carousel).also { recyclerView ->
                    viewModelRef.get()?.carouselStates?.also {
                        it["interestsCarousel${useNestedCarousels}"] = recyclerView.layoutManager?.onSaveInstanceState()
                    }
                }
            }
        }
    }

    // Builds the holders for rows this adapter adds; any other view type falls to the shared
    // ViewHolderFactory, and the !! throws if it returns null.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlowViewHolder<*> {
        return when (viewType) {
            -5 -> {
                val itemView = layoutInflater(parent).inflate(R.layout.article_placeholder, parent, false)
                (itemView.findViewById<View>(R.id.article_placeholder_image).background as AnimatedVectorDrawable).start()
                PlaceholderViewHolder(itemView)
            }
            22 -> {
                val itemView = layoutInflater(parent).inflate(R.layout.search_load_stories, parent, false)
                LoadStoriesViewHolder(itemView, this)
            }
            19 -> {
                // The anonymous section supplies a SearchPublicationsAdapter that shares this
                // adapter's subscription bag, and a nested-carousel layout.
                val view = object : PublicationsSectionView(parent.context, null) {
                    override fun createAdapter(
                        baseUrl: String,
                        pageSize: Point,
                        mode: NewspaperFilter.Mode
                    ): PublicationsCarouselAdapter {
                        return SearchPublicationsAdapter(baseUrl, pageSize, mode, subscription)
                    }

                    override fun getLayoutId(): Int {
                        return R.layout.publications_viewpager2_nested_carousel_view
                    }
                }
                PublicationsViewHolder(view, this)
            }
            21 -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewpager2_nested_interests, parent, false)
                val recyclerView =
                    itemView.findViewById<RecyclerView>(R.id.nested_interests_carousel)

                val layoutManager = LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false)
                recyclerView.layoutManager = layoutManager

                // Choosing an interest passes it to the view model and records the choice in user
                // settings. Images load through Glide into an ImageLoadCallback that receives the
                // requested picture size.
                val listener = object : InterestsListenerHolder.Listener {
                    override fun onInterestSelected(interest: Interest) {
                        viewModelRef.get()?.selectInterest(interest)
                        AppContext.get().userSettings.setInterestSelected(true)
                    }

                    override fun loadImage(url: String, pictureSize: Int, callback: (Bitmap?) -> Unit) {
                        Glide.with(parent.context).asBitmap().load(url).into(
                            ImageLoadCallback(
                                pictureSize,
                                callback
                            )
                        )
                    }
                }
                val adapter = InterestsCarouselAdapter(InterestsListenerHolder().apply { this.listener = listener }, true)
                recyclerView.setAdapter(adapter)

                itemView.isNestedScrollingEnabled = false

                // A negative remaining count is ignored. Below 20 the view model is asked for more
                // interests; for example a count of 14 triggers a load. This runs on every scroll
                // event under the threshold, so loadMoreInterests can be called repeatedly.
                recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        val remaining = remainingItemCount(recyclerView)
                        if (remaining < 0) {
                            return
                        }

                        if (remaining < 20) {
                            viewModelRef.get()?.loadMoreInterests()
                        }
                    }
                })

                InterestsViewHolder(itemView, this, recyclerView, adapter)
            }
            27 -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewpager2_nested_books, parent, false)
                val recyclerView =
                    itemView.findViewById<RecyclerView>(R.id.nested_books_carousel)


                // Horizontal list with spacing between book cells taken from
                // R.dimen.books_cell_spacing.
                recyclerView.layoutManager =
                    LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false)
                val spanHorizontal = parent.context.resources.getDimensionPixelOffset(R.dimen.books_cell_spacing)
                recyclerView.addItemDecoration(SpacingItemDecoration(spanHorizontal))

                // Selecting a book posts it to the view model's selectedBook with setValue, which
                // must run on the main thread where click callbacks arrive, and records the choice
                // in user settings. Range changes are ignored.
                val listener = object : BooksAdapter.Listener {
                    override fun onBookSelected(book: Book) {
                        viewModelRef.get()?.let {
                            it.selectedBook.setValue(book)
                            AppContext.get().userSettings.setBookSelected(true)
                        }
                    }
                    override fun onRangeChanged(start: Int, range: Int) = Unit
                }

                // Book cells use the publication cell width and height.
                val cellHeight =
                    parent.context.resources.getDimensionPixelOffset(R.dimen.publications_publication_cell_height)
                val cellWidth =
                    parent.context.resources.getDimensionPixelOffset(R.dimen.publications_publication_cell_width)
                val dimensions = Point(cellWidth, cellHeight)
                val booksAdapter = BooksAdapter(
                    dimensions,
                    listener,
                    subscription,
                    openBookHelper,
                    booksRepository
                )
                recyclerView.setAdapter(booksAdapter)

                BooksViewHolder(itemView, this, recyclerView, booksAdapter)
            }
            20 -> {
                val sortingView = layoutInflater(parent).inflate(R.layout.sorting_item_for_articles, parent, false)
                SortingViewHolder(sortingView, this)
            }
            else -> {
                viewHolderFactory.create(parent, viewType)!!
            }
        }
    }

    // Mutates the given blocks in place and returns the same list. On tablets every block gets
    // span 1; on phones every block gets span 2 and article cards are reset to the default card
    // type.
    override fun processBlocks(result: List<ViewFlowBlock>): List<ViewFlowBlock> {
        if (DisplayUtils.isTablet()) {
            for (block in result) {
                block.setSpanSize(1)
            }
        } else {
            result.forEach {
                if (it.block is ArticleCardView) {
                    it.block.cardType = ArticleCardType.Default
                }
                it.setSpanSize(2)
            }
        }

        return result
    }

    // Appends at most one row: in nested mode a stories header if none exists, otherwise a sorting
    // row if none exists. The count is added to headerCount and returned. No change notification
    // is sent, so the caller must send one.
    fun addHeaderItems(): Int {
        val itemsAdded = when {
            useNestedCarousels -> if (!mData.any { isSearchStories(it) }) {
                mData.add(ViewFlowBlock(HeaderBlock(HeaderBlock.Type.SEARCH_STORIES)))
                1
            } else 0
            !mData.any { isSortingItem(it) } -> {
                mData.add(ViewFlowBlock(SearchResultsArticlesView.SortingItem()))
                1
            }
            else -> 0
        }

        headerCount += itemsAdded
        return itemsAdded
    }

    // Removes the interests header and carousel rows wherever they sit, notifying RecyclerView and
    // lowering headerCount once per removed row.
    private fun removeInterestsBlock() {
        val interestsHeaderIndex = mData.indexOfFirst { isInterestsHeader(it) }
        val interestsIndex = mData.indexOfFirst { isInterestsCarousel(it) }
        when {
            // When the interests carousel sits right after its header, the higher index is removed
            // first so interestsHeaderIndex stays valid, and one range notification covers both rows.
            interestsHeaderIndex >= 0 && interestsIndex == interestsHeaderIndex + 1 -> {
                // For example, a header at 3 and carousel at 4 removes index 4, then 3, and
                // notifies the range (3, 2).
                mData.removeAt(interestsIndex)
                mData.removeAt(interestsHeaderIndex)
                headerCount -= 2
                notifyItemRangeRemoved(interestsHeaderIndex, 2)
            }
            else -> {
                if (interestsHeaderIndex >= 0) {
                    mData.removeAt(interestsHeaderIndex)
                    headerCount -= 1
                    notifyItemRemoved(interestsHeaderIndex)
                }
                // Removing the interests header shifts every later item down by one, so the
                // interests position is looked up again instead of reusing interestsIndex.
                val index = mData.indexOfFirst { isInterestsCarousel(it) }
                if (index >= 0) {
                    mData.removeAt(index)
                    headerCount -= 1
                    notifyItemRemoved(index)
                }
            }
        }
    }

    // Same removal pattern for the books header and carousel, then clears the shared subscription
    // bag used by the carousel adapters.
    private fun removeBooksBlock() {
        val booksIndex = mData.indexOfFirst { isSearchBooks(it) }
        val booksCarouselIndex = mData.indexOfFirst { isBooksCarousel(it) }
        when {
            booksIndex >= 0 && booksCarouselIndex == booksIndex + 1 -> {
                mData.removeAt(booksCarouselIndex)
                mData.removeAt(booksIndex)
                headerCount -= 2
                notifyItemRangeRemoved(booksIndex, 2)
            }
            else -> {
                if (booksIndex >= 0) {
                    mData.removeAt(booksIndex)
                    headerCount -= 1
                    notifyItemRemoved(booksIndex)
                }
                val index = mData.indexOfFirst { isBooksCarousel(it) }
                if (index >= 0) {
                    mData.removeAt(index)
                    headerCount -= 1
                    notifyItemRemoved(index)
                }
            }
        }
        subscription.clear()
    }

    // Removes the first two rows only when the first is the publications header; the second is
    // taken to be the section that follows it.
    private fun removePublicationsBlock() {
        if (isPublicationsFirst()) {
            mData.removeAt(0)
            mData.removeAt(0)
            headerCount -= 2
            notifyItemRangeRemoved(0, 2)
        }
    }

    // Only in nested mode. Adds one load-stories row at the end while articles are loading, or
    // while the current Success belongs to another query. A null articles value matches neither
    // case, so nothing is added.
    private fun addLoadingItem() {
        if (useNestedCarousels) {
            val articlesLoading = viewModelRef.get()?.articlesResults?.value.run {
                this is Resource.Loading ||
                        (this is Resource.Success && !isCurrentQuery(data as ArticlesSearchResult))
            }
            if (articlesLoading && !mData.any { it?.block is SearchResultsArticlesView.LoadStoriesItem }) {
                mData.add(ViewFlowBlock(SearchResultsArticlesView.LoadStoriesItem()))
                notifyItemInserted(mData.size - 1)
            }
        }
    }

    // Removes the first load-stories row, if any, and notifies its position.
    private fun removeLoadingItem() {
        val index = mData.indexOfFirst { it?.block is SearchResultsArticlesView.LoadStoriesItem }
        if (index != -1) {
            mData.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    // Returns the current article blocks only when the stored Success matches the current query.
    // Otherwise it returns a new empty list, as it does when there is no view model, no data or no
    // items.
    fun getSearchItems(): List<Block> {
        return viewModelRef.get()?.articlesResults?.value?.dataOrNull()?.let {
            if (!isCurrentQuery(it)) {
                ArrayList()
            } else {
                it.items?: ArrayList()
            }
        } ?: ArrayList()
    }

    // Collects the rows to keep, in order: the publications header and section when first, the
    // books pair, the interests pair, and optionally the stories header. For example, [pubHeader,
    // pubSection, booksHeader, booksCarousel, storiesHeader, a1, a2] yields five blocks with
    // showAllStories set.
    fun getPreviewBlocks(showAllStories: Boolean): List<ViewFlowBlock> {
        var blockIndex = 0
        val previewBlocks = ArrayList<ViewFlowBlock>()

        if (isPublicationsFirst()) {
            previewBlocks.add(mData[0])
            previewBlocks.add(mData[1])
            blockIndex = 2
        }

        // Each pair is searched only when at least two rows remain past the blocks already taken.
        // The pair members are found anywhere in mData, though the stories check below assumes
        // they lead the list.
        if (mData.size > blockIndex + 1) {
            val booksBlock = mData.firstOrNull { isSearchBooks(it) }
            val booksCarouselBlock = mData.firstOrNull { isBooksCarousel(it) }
            if (booksBlock != null && booksCarouselBlock != null) {
                previewBlocks.add(booksBlock)
                previewBlocks.add(booksCarouselBlock)
                blockIndex += 2
            }
        }

        if (mData.size > blockIndex + 1) {
            val interestsHeaderBlock = mData.firstOrNull { isInterestsHeader(it) }
            val interestsBlock = mData.firstOrNull { isInterestsCarousel(it) }
            if (interestsHeaderBlock != null && interestsBlock != null) {
                previewBlocks.add(interestsHeaderBlock)
                previewBlocks.add(interestsBlock)
                blockIndex += 2
            }
        }

        // The stories header is kept only when it sits exactly at the position after the pairs
        // found.
        if (showAllStories && mData.size > blockIndex) {
            val storiesBlock = mData[blockIndex]
            if (isSearchStories(storiesBlock)) {
                previewBlocks.add(storiesBlock)
            }
        }

        return previewBlocks
    }

    // In nested mode mData becomes its preview blocks, and the stories header is kept only when
    // the argument is true. Otherwise headerCount drops for each stories header, since those rows
    // go. The notification treats kept rows as the leading ones: for 7 rows with 5 kept,
    // notifyItemRangeRemoved(5, 2) is sent.
    fun updateData(onlyPublicationsAndInterests: Boolean) {
        if (useNestedCarousels) {
            val previewBlocks = getPreviewBlocks(onlyPublicationsAndInterests)
            if (!onlyPublicationsAndInterests) {
                mData.forEach {
                    if (isSearchStories(it)) {
                        headerCount--
                    }
                }
            }
            val itemsRemoved = mData.size - previewBlocks.size
            mData.clear()
            mData.addAll(previewBlocks)
            if (itemsRemoved > 0) {
                notifyItemRangeRemoved(previewBlocks.size, itemsRemoved)
            }
        } else {
            // Outside nested mode, true keeps only sorting rows. False clears everything, lowers
            // headerCount for a present sorting row and redraws the whole list.
            if (onlyPublicationsAndInterests) {
                val pageHead = ArrayList<ViewFlowBlock>().apply {
                    addAll(mData.filter { isSortingItem(it) })
                }

                val itemsRemoved = mData.size - pageHead.size

                mData.clear()
                mData.addAll(pageHead)
                if (itemsRemoved > 0) {
                    notifyItemRangeRemoved(pageHead.size, itemsRemoved)
                }
            } else {
                if (mData.any { isSortingItem(it) }) {
                    headerCount--
                }
                mData.clear()
                notifyDataSetChanged()
            }
        }
    }

    // toString returns the description text.
    class SortOption(val sorting: SortOrder, val description: String) {
        override fun toString(): String {
            return description
        }
    }

    // Rebuilds the sort spinner on each bind from the view model's current sort order.
    class SortingViewHolder(private val sortingView: View, private val adapter: SearchResultsArticlesAdapter) : FlowViewHolder<SearchResultsArticlesView.SortingItem>(sortingView) {
        override fun onUnbind() {
            // no implementation
        }

        override fun bind(
            service: Service,
            model: SearchResultsArticlesView.SortingItem,
            listener: ArticleListener,
            bindOptions: BindOptions?,
            articlePreviewLayoutManager: ArticlePreviewLayoutManager,
            mode: FlowMode
        ) {
            adapter.viewModelRef.get()?.also { viewModel ->
                val sorting = viewModel.searchParams.sorting

                val mainColor = ContextCompat.getColor(itemView.context, R.color.pressreader_main_green)
                val secondaryColor = ContextCompat.getColor(itemView.context, R.color.colorSecondary)
                val options = listOf(
                    SortOption(SortOrder.Relevance, sortingView.context.getString(R.string.most_relevant)),
                    SortOption(SortOrder.Date, sortingView.context.getString(R.string.most_recently_published))
                )
                // The index is shared by the spinner adapter and the selection listener so both
                // see the same choice. An unlisted sort order falls back to index 0; for example,
                // Date gives index 1.
                val selection = Ref.IntRef().apply {
                    element = options.indexOfFirst { it.sorting == sorting }
                    if (element < 0) element = 0
                }
                val sortingSpinnerAdapter = SortingSpinnerAdapter(options, selection, mainColor, secondaryColor, itemView.context)
                sortingSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                val sortingSpinner = itemView.findViewById<Spinner>(R.id.publications_sorting_spinner)
                sortingSpinner.adapter = sortingSpinnerAdapter
                // The selection is set without animation before the listener is attached.
                sortingSpinner.setSelection(selection.element, false)
                sortingSpinner.onItemSelectedListener = SortingSelectedListener(
                    sortingSpinnerAdapter,
                    selection,
                    adapter
                )
            }
        }
    }

    class LoadStoriesViewHolder(view: View, private val adapter: SearchResultsArticlesAdapter) : FlowViewHolder<SearchResultsArticlesView.LoadStoriesItem>(view) {
        override fun onUnbind() {
            // no implementation
        }

        override fun bind(
            service: Service,
            model: SearchResultsArticlesView.LoadStoriesItem,
            listener: ArticleListener,
            bindOptions: BindOptions?,
            articlePreviewLayoutManager: ArticlePreviewLayoutManager,
            mode: FlowMode
        ) {
            // Each tap starts another article search on the view model.
            itemView.findViewById<TextView>(R.id.load_stories).also { loadStories ->
                loadStories.setOnClickListener {
                    adapter.viewModelRef.get()?.searchArticles()
                }
            }
        }

        companion object {
            const val UNSET = 0
        }
    }

    // Picking another option sets the search's sort order and searches again.
    class SortingSelectedListener(
        private val spinnerAdapter: SortingSpinnerAdapter,
        private val selection: Ref.IntRef,
        private val adapter: SearchResultsArticlesAdapter
    ) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Re-reports of the current position, such as the callback a Spinner issues after its
            // selection is set, return here without starting a search.
            if (position == selection.element) return
            selection.element = position
            // The spinner adapter reads the shared index, so it is told to redraw with the new
            // choice.
            spinnerAdapter.notifyDataSetChanged()
            adapter.viewModelRef.get()?.run {
                searchParams.sorting = spinnerAdapter.getItem(position)!!.sorting
                search()
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    }

    // The carousel rows show the view model's current results; each restores the scroll state saved when
    // it was recycled.
    class PublicationsViewHolder(private val view: PublicationsSectionView, private val adapter: SearchResultsArticlesAdapter) : FlowViewHolder<Block>(view) {
        override fun onUnbind() = Unit

        override fun bind(service: Service, model: Block, listener: ArticleListener, bindOptions: BindOptions?, articlePreviewLayoutManager: ArticlePreviewLayoutManager, mode: FlowMode) {
            // Items come from the view model's publications Success, or an empty list when there
            // is none.
            adapter.viewModelRef.get()?.also { viewModel ->
                view.carouselAdapter.items = viewModel.publicationsResults.value?.dataOrNull()?.publicationsResults.orEmpty()
            }
        }
    }

    class BooksViewHolder(view: View, private val adapter: SearchResultsArticlesAdapter, private val recyclerView: RecyclerView, private val booksAdapter: BooksAdapter) :
        FlowViewHolder<SearchResultsArticlesView.BooksCarouselItem>(view) {
        override fun onUnbind() = Unit

        override fun bind(service: Service, model: SearchResultsArticlesView.BooksCarouselItem, listener: ArticleListener, bindOptions: BindOptions?, articlePreviewLayoutManager: ArticlePreviewLayoutManager, mode: FlowMode) {
            adapter.viewModelRef.get()?.also { viewModel ->
                booksAdapter.items = viewModel.booksSearchResults.value?.dataOrNull()?.books.orEmpty()
                // Uses the same key saveCarouselState writes, so nested and non-nested layouts
                // restore their own state.
                recyclerView.layoutManager?.onRestoreInstanceState(viewModel.carouselStates["booksCarousel${adapter.useNestedCarousels}"])
            }
        }
    }

    class InterestsViewHolder(view: View, private val adapter: SearchResultsArticlesAdapter, private val recyclerView: RecyclerView, private val interestsAdapter: InterestsCarouselAdapter) :
        FlowViewHolder<SearchResultsArticlesView.InterestsCarouselItem>(view) {
        override fun onUnbind() = Unit

        override fun bind(service: Service, model: SearchResultsArticlesView.InterestsCarouselItem, listener: ArticleListener, bindOptions: BindOptions?, articlePreviewLayoutManager: ArticlePreviewLayoutManager, mode: FlowMode) {
            adapter.viewModelRef.get()?.also { viewModel ->
                interestsAdapter.items = viewModel.interestsResults.value?.dataOrNull()?.interestsResults.orEmpty()
                // Uses the interests key written in saveCarouselState, keyed by the same
                // useNestedCarousels flag.
                recyclerView.layoutManager?.onRestoreInstanceState(viewModel.carouselStates["interestsCarousel${adapter.useNestedCarousels}"])
            }
        }
    }
}
