/*
 * Runs searches against ContentServer and publishes each kind of result as a Resource in LiveData.
 * search has to come first, since it sets the lateinit searchParams the other calls read. It
 * clears the loaded articles, fills books, publications and interests, and loads the first article
 * page. searchArticles then appends pages using the count already loaded as the offset, and
 * loadMoreInterests extends the interests the same way.
 */
package search

import android.os.Parcelable
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.books.data.model.Book
import com.evsanor.pressreader.android.publications.adapter.BooksSearchResults
import com.evsanor.pressreader.android.publications.adapter.SearchPublicationsResults
import com.evsanor.pressreader.android.publications.model.ArticlesSearchResult
import com.evsanor.pressreader.android.reading.nativeflow.blocks.ArticleCardView
import com.evsanor.pressreader.android.reading.nativeflow.blocks.Block
import interests.Interest
import resource.Resource
import sorting.SortOrder
import stubs.ContentServer

/**
 * sorting may change between calls; searchArticles reads it for each page, and only Date asks for
 * date order.
 */
class SearchParams(val query: String, val filter: NewspaperFilter? = null, var sorting: SortOrder = SortOrder.Relevance)

/** Searches the content server for searchParams: articles a page at a time, and the books, interests and publications. */
class SearchViewModel : ViewModel() {
    /**
     * Set by search; searchArticles and loadMoreInterests read it, so calling either one first
     * throws.
     */
    lateinit var searchParams: SearchParams
    val showBooks = true
    val articlesResults = MutableLiveData<Resource<ArticlesSearchResult?>>()
    val booksSearchResults = MutableLiveData<Resource<BooksSearchResults?>>()
    val interestsResults = MutableLiveData<Resource<SearchPublicationsResults?>>()
    val publicationsResults = MutableLiveData<Resource<SearchPublicationsResults?>>()
    val loadingState = MutableLiveData<Boolean>()
    /**
     * Keeps a Parcelable per key for callers; nothing here reads or writes it.
     */
    val carouselStates = mutableMapOf<String, Parcelable?>()
    val selectedBook = MutableLiveData<Book>()
    val selectedInterest = MutableLiveData<Interest>()
    /**
     * True when the last page came back full, so a final page of exactly ARTICLES_PAGE items still
     * reports more until an empty page follows.
     */
    var hasMoreArticles = false
        private set
    /**
     * All article blocks loaded since the last search; its size is the next page's offset.
     */
    private var articles = listOf<Block>()

    /** Starts again from the first page. */
    fun search(params: SearchParams = searchParams) {
        searchParams = params
        // Clearing first makes searchArticles start at offset 0.
        articles = emptyList()
        val query = params.query
        val books = ContentServer.searchBooks(query)
        booksSearchResults.value = Resource.Success(BooksSearchResults(books))
        // One result object, holding the first INTERESTS_PAGE interests from offset 0, feeds both
        // the publications LiveData and the interests LiveData.
        val sections = SearchPublicationsResults(ContentServer.searchInterests(query, 0, INTERESTS_PAGE), books, ContentServer.searchPublications(query))
        publicationsResults.value = Resource.Success(sections)
        interestsResults.value = Resource.Success(sections)
        searchArticles()
    }

    /** Loads the next page of articles; the result arrives on the main thread. */
    fun searchArticles() {
        // These use value, so searchArticles must run on the main thread; the results below use
        // postValue.
        articlesResults.value = Resource.Loading()
        loadingState.value = true
        val params = searchParams
        // A throwing server call becomes Resource.Error and leaves articles and hasMoreArticles
        // unchanged.
        articlesResults.postValue(runCatching {
            // After two full pages the offset is 20, which asks for items 20 to 29.
            val page = ContentServer.searchArticles(params.query, params.sorting == SortOrder.Date, articles.size, ARTICLES_PAGE)
            hasMoreArticles = page.size == ARTICLES_PAGE
            // The result carries the whole accumulated list, not just the new page.
            articles = articles + page.map { ArticleCardView(it) }
            Resource.Success<ArticlesSearchResult?>(ArticlesSearchResult(params.query, articles))
        }.getOrElse { Resource.Error(it) })
        // This is posted, so observers see false on a later main-loop pass, not during this call.
        loadingState.postValue(false)
    }

    fun selectInterest(interest: Interest) {
        selectedInterest.value = interest
    }

    /** Adds the next page of interests, if there is one; the result arrives on the main thread. */
    fun loadMoreInterests() {
        // Does nothing until search has published a Success.
        val sections = interestsResults.value?.dataOrNull() ?: return
        // The offset is the number of interests already held: 20 after the first page, which asks
        // for 20 to 39.
        val more = ContentServer.searchInterests(searchParams.query, sections.interestsResults.size, INTERESTS_PAGE)
        // copy keeps books and publications and adds the new interests. An empty page posts
        // nothing, and publicationsResults keeps the older object.
        if (more.isNotEmpty()) interestsResults.postValue(Resource.Success(sections.copy(interestsResults = sections.interestsResults + more)))
    }

    companion object {
        /**
         * A page shorter than this ends the article paging.
         */
        const val ARTICLES_PAGE = 10
        const val INTERESTS_PAGE = 20
    }
}
