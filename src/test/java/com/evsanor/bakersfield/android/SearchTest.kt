/*
 * Robolectric tests of the search results screen. Each test launches the app on JSON test data,
 * runs a search through the view model's article callback, and checks the rows the results adapter
 * holds: their layout, and what happens when they are clicked, scrolled, re-sorted or trimmed. The
 * search helper sets the view and adapter fields that every other helper and assertion reads, so
 * it must run first in each test. Rows are compared by short names, the article id for cards and
 * the block's class name otherwise, so expected lists read as plain strings.
 */
package com.evsanor.bakersfield.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.AnimatedVectorDrawable
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.publications.adapter.ArticleCardType
import com.evsanor.pressreader.android.publications.adapter.SearchResultsArticlesAdapter
import com.evsanor.pressreader.android.publications.view.SearchResultsArticlesView
import com.evsanor.pressreader.android.reading.nativeflow.blocks.ArticleCardView
import com.evsanor.pressreader.android.reading.nativeflow.blocks.HeaderBlock
import feeds.SearchFlowFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import search.SearchParams
import sorting.SortOrder
import viewholders.FlowViewHolder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * A local file URL, so the interest images load from disk rather than from the network.
     */
    private val image = "file://" + File("src/main/res/drawable/am_fullscreen_collapse.png").absolutePath
    /**
     * Eleven articles o1 to o11 each have "Oil" once in the title and no text, so they tie on
     * relevance and keep their order. Their dates rise with the number, so o11 is newest. The
     * extra "Rain" article never matches "oil".
     */
    private val articles = (1..11).joinToString(",") { article("o$it", "Oil $it", date = "2026-12-%02d".format(it)) } + "," + article("r", "Rain")
    /**
     * Two books and all 25 interests contain "oil", and so does the one publication cid.
     * Twenty-five interests is more than one page of the interests carousel.
     */
    private val sections = """"books":[{"id":"b1","title":"Oil and water"},{"id":"b2","title":"Oil fields"}],"publications":["oil-weekly"],
        "interests":[${(1..25).joinToString(",") { """{"id":"i$it","name":"Oil $it","image":"$image"}""" }}]"""

    /**
     * Set by search and replaced on every call, so after a second search these point at the new
     * screen.
     */
    private lateinit var view: SearchResultsArticlesView
    private lateinit var adapter: SearchResultsArticlesAdapter

    /** Starts the app on the data, searches from the start and lays the results out. */
    private fun search(query: String, withSections: Boolean = false, settle: Boolean = true): SearchFlowFragment {
        // start loads this JSON into the content server before the activity exists. Sections are
        // added only when asked, so flat-result tests see articles alone.
        val router = start("""{"articles":[$articles]${if (withSections) ",$sections" else ""}}""").getRootRouter()
        // The double bang throws if the view model has not set up its article callback by the time
        // start returns.
        router.viewModel.articleActions!!.callback!!.onSearch(SearchParams(query))
        // The search must have put a SearchFlowFragment on top of the root router; any other
        // fragment fails the cast.
        val screen = router.getTopBaseFragment() as SearchFlowFragment
        view = screen.requireView() as SearchResultsArticlesView
        adapter = view.adapter as SearchResultsArticlesAdapter
        // With settle false, the main looper is not run, so the placeholder rows shown while
        // loading are still in place.
        if (settle) idle()
        return screen
    }

    /**
     * Article cards give their article id; every other block gives its class simple name, such as
     * SortingItem, LoadStoriesItem, HeaderBlock or Block.
     */
    private fun rows() = adapter.mData.map { (it.block as? ArticleCardView)?.article?.id ?: it.block.javaClass.simpleName }

    /**
     * Returns null when no laid-out row holds a view with this id, for example before the row is
     * scrolled into view.
     */
    private fun <T : android.view.View> row(id: Int) = view.findViewById<T>(id)

    @Test
    fun resultsFollowTheHeaderWithFullWidthDefaultCardsOnAPhone() {
        search("oil")
        // The first page holds ten cards, o1 to o10, between the sorting row and the load row. The
        // sorting row is the single header.
        assertEquals(listOf("SortingItem") + (1..10).map { "o$it" } + "LoadStoriesItem", rows())
        assertEquals(1, adapter.headerCount)
        // On a phone every row, including the sorting and load rows, spans 2.
        assertTrue(adapter.mData.all { it.getSpanSize() == 2 })
        assertEquals(ArticleCardType.Default, (adapter.mData[1].block as ArticleCardView).cardType)

        // Position 11 is the load row: sorting row at 0 and cards at 1 to 10. Scrolling to it lays
        // it out so its view can be found and clicked.
        view.scrollToPosition(11)
        idle()
        row<TextView>(R.id.load_stories).performClick()
        idle()
        // The eleventh card replaces the load row, and no new load row appears once all 11 matches
        // are shown.
        assertEquals(listOf("SortingItem") + (1..11).map { "o$it" }, rows())

        // A new search restarts the app. "snow" matches nothing, so only the sorting row is left,
        // without cards or a load row.
        search("snow")
        assertEquals(listOf("SortingItem"), rows())
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletCardsTakeOneColumnAndKeepTheirType() {
        search("oil")
        // Under the sw600dp qualifier a card spans 1 column instead of 2 and keeps the Large card
        // type.
        assertEquals(1, adapter.mData[1].getSpanSize())
        assertEquals(ArticleCardType.Large, (adapter.mData[1].block as ArticleCardView).cardType)
    }

    @Test
    fun resultsOfAnEarlierQueryAreIgnored() {
        val screen = search("oil")
        assertEquals(10, adapter.getSearchItems().size)
        // The adapter is expected to drop the earlier query's results at once, without the looper
        // being run.
        screen.viewModel.searchParams = SearchParams("rain")
        assertEquals(0, adapter.getSearchItems().size)
    }

    @Test
    fun pickingTheOtherSortOrderSearchesAgainInIt() {
        val screen = search("oil")
        val spinner = row<Spinner>(R.id.publications_sorting_spinner)
        assertEquals(listOf("Most relevant", "Most recently published"), (0..1).map { spinner.adapter.getItem(it).toString() })
        assertEquals(0, spinner.selectedItemPosition)
        // The listener is called directly with position 1, as a user's pick would call it.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 1, 1)
        idle()
        assertEquals(SortOrder.Date, screen.viewModel.searchParams.sorting)
        // Sorting by date puts the newest article, o11, right after the sorting row.
        assertEquals("o11", rows()[1])
        val main = ContextCompat.getColor(view.context, R.color.pressreader_main_green)
        // Only the selected entry, the second, is drawn in the main green.
        assertEquals(main, (spinner.adapter.getView(1, null, spinner) as TextView).currentTextColor)
        assertFalse(main == (spinner.adapter.getView(0, null, spinner) as TextView).currentTextColor)
    }

    @Test
    fun nestedCarouselsShowThePublicationsBooksAndInterests() {
        val screen = search("oil", withSections = true)
        // Each header is followed by its section: publications as a plain Block, then books, then
        // interests. Article cards start at index 7.
        assertEquals(listOf("HeaderBlock", "Block", "HeaderBlock", "BooksCarouselItem", "HeaderBlock", "InterestsCarouselItem", "HeaderBlock", "o1"), rows().take(8))
        assertTrue("oil-weekly" in texts(view.findViewHolderForAdapterPosition(1)!!.itemView))

        val books = row<RecyclerView>(R.id.nested_books_carousel)
        // The gap between the first two book cells equals the books cell spacing dimension.
        assertEquals(view.resources.getDimensionPixelOffset(R.dimen.books_cell_spacing), books.getChildAt(1).left - books.getChildAt(0).right)
        books.getChildAt(1).performClick()
        assertEquals("b2", screen.viewModel.selectedBook.value!!.id)
        // Clicking a book selects it and opens the reader dialog with the book's title.
        assertEquals("Book: Oil fields", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        val interests = row<RecyclerView>(R.id.nested_interests_carousel)
        val first = interests.getChildAt(0) as TextView
        first.performClick()
        assertEquals("i1", screen.viewModel.selectedInterest.value!!.id)
        val settings = view.context.getSharedPreferences("user_settings", Context.MODE_PRIVATE)
        // Both flags are expected to be true here: the book click above set one and the interest
        // click the other.
        assertTrue(settings.getBoolean("interest_selected", false) && settings.getBoolean("book_selected", false))
        // Waits up to 100 times 20 ms for the first interest's top image to load, idling the main
        // looper after each sleep so the loaded image can be set.
        repeat(100) { if (first.compoundDrawables[1] == null) { Thread.sleep(20); idle() } }
        assertNotNull(first.compoundDrawables[1])
        // A page holds 20: with fewer than 20 left, the carousel's first scroll event loaded the rest.
        assertEquals(25, interests.adapter!!.itemCount)

        // Recycling the books carousel holder (position 3) and the publications holder (position
        // 1) is expected to save their scroll states under these keys.
        adapter.onViewRecycled(view.findViewHolderForAdapterPosition(3) as FlowViewHolder<*>)
        adapter.onViewRecycled(view.findViewHolderForAdapterPosition(1) as FlowViewHolder<*>)
        assertTrue(screen.viewModel.carouselStates.filterValues { it != null }.keys.containsAll(setOf("booksCarouseltrue", "publicationsCarousel")))
    }

    @Test
    fun nestedRowsAreTrimmedToTheirPreviewAndHeadersKeptInStep() {
        search("oil", withSections = true)
        val pairs = adapter.mData.take(6)
        // The first six rows are the three header and carousel pairs. The preview adds the seventh
        // row, the stories header.
        assertEquals(pairs + adapter.mData[6], adapter.getPreviewBlocks(true))
        assertFalse(adapter.hasAllSearchItems())
        // updateData(true) keeps 7 rows and updateData(false) keeps only the six pair rows. Every
        // one of those rows counts as a header.
        adapter.updateData(true)
        assertEquals(7, adapter.mData.size)
        adapter.updateData(false)
        assertEquals(pairs, adapter.mData)
        assertEquals(6, adapter.headerCount)
        // The first call adds one row, the SEARCH_STORIES header at index 6. The second call adds
        // nothing, so repeated calls do not duplicate it.
        assertEquals(1, adapter.addHeaderItems())
        assertEquals(0, adapter.addHeaderItems())
        assertEquals(HeaderBlock.Type.SEARCH_STORIES, (adapter.mData[6].block as HeaderBlock).type)
        assertEquals(7, adapter.headerCount)
        assertTrue(adapter.hasAllSearchItems())
        assertTrue(adapter.isPublicationsFirst())
    }

    @Test
    fun flatRowsKeepOnlyTheSortingRowOrNothing() {
        search("oil")
        // Without sections, updateData(true) keeps only the sorting row and updateData(false)
        // keeps nothing. headerCount follows the row count.
        adapter.updateData(true)
        assertEquals(listOf("SortingItem"), rows())
        assertEquals(1, adapter.headerCount)
        adapter.updateData(false)
        assertEquals(emptyList<String>(), rows())
        assertEquals(0, adapter.headerCount)
    }

    @Test
    fun placeholdersShowWhileLoadingAndAnimate() {
        search("oil", settle = false)
        // Before the looper runs, three placeholder Blocks follow the sorting row.
        assertEquals(listOf("SortingItem", "Block", "Block", "Block"), rows())
        val holder = adapter.onCreateViewHolder(FrameLayout(view.context), -5)
        // The view gets a size and is drawn once into a bitmap. After that, the test expects its
        // placeholder image's animated background to be running.
        holder.itemView.layout(0, 0, 100, 100)
        holder.itemView.draw(Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)))
        assertTrue((holder.itemView.findViewById<android.view.View>(R.id.article_placeholder_image).background as AnimatedVectorDrawable).isRunning)
    }
}
