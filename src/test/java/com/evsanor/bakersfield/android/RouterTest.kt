/*
 * Robolectric tests of the root router fragment. Each test starts the activity lazily on the JSON
 * data below, reaches the router and its flow listener, fires user events and checks the screens,
 * dialogs, toasts, back stack and content server that follow. The recorder turns router callbacks
 * into strings in calls. A test installs it with setListener just before the events it wants to
 * see, then compares calls filtered by prefix.
 */
package com.evsanor.bakersfield.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import articlecomments.CommentsFragment
import articledetails.ArticleDetailsFragment
import articlemodel.Comment
import articlemodel.PageSet
import articles.Article
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo
import com.evsanor.pressreader.android.reading.nativeflow.comments.AddCommentView
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection
import content.ServiceSource
import feeds.CollectionFlowFragment
import feeds.ListFlowFragment
import feeds.SearchFlowFragment
import flowparams.FlowParams
import languages.TranslationLanguages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import readingflow.FlowMode
import readingflow.FlowRouterListener
import stubs.ContentServer
import stubs.TranslationService
import topnews.TopNewsFragment

@RunWith(RobolectricTestRunner::class)
class RouterTest {
    /**
     * The article calls inside the string build each article's JSON. The data's user bookmarks a1
     * and a2, and the collections map the keys topnews, 42 and feed to article ids.
     */
    private val data = """{"user":"ann","articles":[${article("a1", "Oil")},${article("a2", "Parks")},${article("a3", "Rain", 2)},
        ${article("a4", "Wind", 3)}],"bookmarks":{"ann":["a1","a2"]},"collections":{"topnews":["a3"],"42":["a4"],"feed":["a2"]}}"""
    /**
     * JUnit makes a new instance per test, so each test starts its own activity on first use of
     * activity, router or flow.
     */
    private val activity by lazy { start(data) }
    private val router by lazy { activity.getRootRouter() }
    private val flow by lazy { router.viewModel.flowListener!! }
    /**
     * Filled by recorder; tests filter it by prefix because other callbacks may also land here.
     */
    private val calls = mutableListOf<String>()
    private val recorder = object : FlowRouterListener {
        override fun onRootReached() { calls += "root" }
        override fun onArticleSelected(article: Article?, fallbackToLastCheckedArticle: Boolean, resetHistory: Boolean) {
            calls += "selected ${article?.id} $resetHistory"
        }
        override fun onCommentRetry(article: Article, comment: Comment) { calls += "retry ${comment.text}" }
    }

    /**
     * Looks up the loaded article by id; a missing id throws NoSuchElementException.
     */
    private fun article(id: String) = ContentServer.articles.first { it.id == id }
    private fun top() = router.getTopBaseFragment()
    /**
     * Shadow of the most recent AlertDialog, which is how the reader, the menus and the article
     * dialog are checked.
     */
    private fun dialog() = shadowOf(ShadowAlertDialog.getLatestAlertDialog())

    @Test
    fun startShowsTheBookmarksOnceAndAppliesModes() {
        // The first screen is the bookmarks collection, showing the title All and the two
        // bookmarked headlines, and opening it writes an analytics log line.
        val bookmarks = top() as CollectionFlowFragment
        assertEquals(listOf("All", "Oil", "Parks"), texts(bookmarks.requireView()).filter { it.isNotEmpty() })
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.startsWith("collectionOpened all All") })
        // Applying Bookmarks again replaces the screen instead of stacking it: one back-stack
        // entry and a new fragment on top.
        router.applyMode(FlowMode.Bookmarks, FlowParams())
        assertEquals(1, router.getBackStackCount())
        assertNotSame(bookmarks, top())
        // The test expects TopNews with empty params to throw NullPointerException at this point.
        assertThrows(NullPointerException::class.java) { router.applyMode(FlowMode.TopNews, FlowParams()) }

        // A source in the params switches the router's service, and the article actions share that
        // same service object.
        router.applyMode(FlowMode.SmartFlow, FlowParams(ServiceSource("times")))
        assertEquals("times", router.service?.name)
        assertSame(router.service, router.viewModel.articleActions?.service)

        // Section 0 opens the top-news screen with collection topnews, which has one article.
        // After that collection gains a1, applying TopNews refreshes the same fragment to two
        // items.
        flow.onSectionClick(HomeFeedSection(0, "s", "Top news"))
        val topNews = top() as TopNewsFragment
        assertEquals(1, topNews.currentAdapter()!!.itemCount)
        ContentServer.collections["topnews"] = listOf("a1", "a3")
        router.applyMode(FlowMode.TopNews, FlowParams())
        assertEquals(2, topNews.currentAdapter()!!.itemCount)
    }

    @Test
    fun articleClickOpensHomeOrTheIssueOrClosesWithTheArticle() {
        router.setListener(recorder)
        val actions = router.viewModel.articleActions!!
        // By default an article action opens the article's issue in the reader dialog, with the
        // note that it goes to the article.
        actions.onArticleAction(article("a1"))
        assertEquals("Issue ca1 of 2026-12-01, at the article", dialog().message)
        // With openHomeOnArticleClick set, the same action starts MainActivity instead.
        router.viewModel.configuration.flow.openHomeOnArticleClick = true
        actions.onArticleAction(article("a1"))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        router.viewModel.configuration.flow.openHomeOnArticleClick = false
        // After comments are opened for a1, an action on a2 selects a2 with history reset and
        // leaves no back-stack entries.
        flow.onCommentsClick(article("a1"))
        actions.onArticleAction(article("a2"))
        assertEquals(listOf("selected a2 true"), calls.filter { it.startsWith("selected") })
        assertEquals(0, router.getBackStackCount())
    }

    @Test
    fun pageSetPickInSmartFlowSelectsTwiceWithTheLastArticle() {
        // The feed section opens a list screen in SmartFlow; opening a4 there and going back makes
        // a4 the last article.
        flow.onSectionClick(HomeFeedSection(6, "feed", "Feed"))
        assertEquals(FlowMode.SmartFlow, (top() as ListFlowFragment).getFlowMode())
        flow.onArticleOpen(article("a4"))
        flow.onBack()
        router.setListener(recorder)
        // Picking item 1 of the page-set menu for a1 and a3 selects a3 with history reset, then a4
        // without.
        flow.onPageSetMenu(PageSet(listOf(article("a1"), article("a3"))), activity.layout)
        dialog().clickOnItem(1)
        assertEquals(listOf("selected a3 true", "selected a4 false"), calls.filter { it.startsWith("selected") })
    }

    @Test
    fun openArticleInsertsItByPageAndShowsIt() {
        // This is the top list's own article list, so later insertions show up in it.
        val list = router.topFlowFragment!!.currentAdapter()!!.dataProvider!!.getArticles()
        flow.onArticleOpen(article("a4"))
        flow.onArticleOpen(article("a3"))
        // Neither article was bookmarked. The expected order puts a4 before the bookmarks and a3
        // after them, and the details screen shows the last one opened.
        assertEquals(listOf("a4", "a1", "a2", "a3"), list.map { it.id })
        val details = top() as ArticleDetailsFragment
        assertSame(article("a3"), details.articleDetailsView!!.boundArticle)

        // A new comment is stored on the content server, and the details text ends with the
        // updated count.
        router.addComment(article("a3"), Comment("Nice"))
        assertEquals("Nice", ContentServer.comments("a3").single().text)
        assertTrue(details.articleDetailsView!!.text.endsWith("Comments: 1"))
    }

    @Test
    fun linkSearchesAndMenuOffersTheOriginalLanguage() {
        // A link with no name keeps the collection screen on top; with a name it opens a search
        // for that name.
        flow.onArticleLink(article("a1"), null)
        assertTrue(top() is CollectionFlowFragment)
        flow.onArticleLink(article("a1"), "oil")
        assertEquals("oil", (top() as SearchFlowFragment).viewModel.searchParams.query)

        // Without a translation language the article menu offers only Comments; with one it first
        // offers the original language.
        router.openArticle(null, article("a1"), null, FlowMode.Bookmarks)
        flow.onArticleMenu(article("a1"), null)
        assertEquals(listOf("Comments"), dialog().items.map { it.toString() })
        router.openArticle(null, article("a1"), TranslationLanguages.Language("fr", "French"), FlowMode.Bookmarks)
        flow.onArticleMenu(article("a1"), null)
        assertEquals(listOf("English (Show original)", "Comments"), dialog().items.map { it.toString() })
        // Picking the original reopens the article with iso en, and picking item 1 opens the
        // comments screen for it.
        dialog().clickOnItem(0)
        assertEquals("en", (top() as ArticleDetailsFragment).getTranslatedLanguageIso())
        flow.onArticleMenu(article("a1"), null)
        dialog().clickOnItem(1)
        assertSame(article("a1"), (top() as CommentsFragment).article)
    }

    @Test
    fun sectionsHomeDialogAndNewspaperOpenTheirScreens() {
        // Section 5 adds one screen and section 4 opens a top-news screen. Section 7 with key
        // sport_42 opens a collection screen showing its title and a4's headline, the article of
        // collection 42.
        flow.onSectionClick(HomeFeedSection(5, "x", "Other"))
        assertEquals(1, router.getBackStackCount())
        flow.onSectionClick(HomeFeedSection(4, "x", "Readers"))
        assertTrue(top() is TopNewsFragment)
        flow.onSectionClick(HomeFeedSection(7, "sport_42", "Sport"))
        val collection = top() as CollectionFlowFragment
        // Lets the collection screen's list load before its texts are read.
        idle()
        assertEquals(listOf("Sport", "Wind"), texts(collection.requireView()).filter { it.isNotEmpty() })

        // Home starts MainActivity, and the article dialog is titled with the headline. A
        // newspaper with no date opens a reader titled Issue and its cid alone.
        flow.onHomeClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        flow.onArticleDialog(article("a2"))
        assertEquals("Parks", dialog().title)
        flow.onNewspaperClick(NewspaperInfo.fromCid("times"))
        assertEquals("Issue times", dialog().message)
    }

    @Test
    fun failedCommentAlwaysToastsAndRetriesOnlyWhenConnectedWithAComment() {
        // With a comment and a connection, the failed comment ends up on the server.
        flow.onCommentFailed(article("a1"), Comment("First"))
        assertEquals(activity.getString(R.string.error_problem_internet_connection), ShadowToast.getTextOfLatestToast())
        assertEquals("First", ContentServer.comments("a1").single().text)
        // With the recorder set, a null comment and then a lost connection bring no retry call,
        // though each of the three failures shows the connection-error toast.
        router.setListener(recorder)
        flow.onCommentFailed(article("a1"), null)
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        flow.onCommentFailed(article("a1"), Comment("Second"))
        assertEquals(3, ShadowToast.shownToastCount())
        assertEquals(emptyList<String>(), calls.filter { it.startsWith("retry") })
    }

    @Test
    fun commentImageIsAttachedOnlyForItsRequest() {
        // Only a result for request 30001 carrying data attaches the image to the add-comment
        // view; a result for 30002, or one without data, leaves it null.
        flow.onCommentsClick(article("a1"))
        val view = top()!!.requireView().findViewById<AddCommentView>(R.id.add_comment_view)
        val image = Uri.parse("file:///tmp/photo.png")
        router.onActivityResult(30002, Activity.RESULT_OK, Intent().setData(image))
        router.onActivityResult(30001, Activity.RESULT_OK, Intent())
        assertNull(view.image)
        router.onActivityResult(30001, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(image, view.image)
    }

    @Test
    fun backToTheFirstScreenReportsTheRoot() {
        // One back from the comments screen returns to the first screen, and the recorder's only
        // call is root.
        flow.onCommentsClick(article("a1"))
        router.setListener(recorder)
        flow.onBack()
        assertEquals(listOf("root"), calls)
    }

    @Test
    fun downloadAsksTheTranslationServiceThenRuns() {
        var ran = false
        // The request passes both iso codes to the translation service. The callback runs only
        // once idle runs pending work, not during the call.
        router.downloadArticle(TranslationLanguages.Language("en", "English"), TranslationLanguages.Language("fr", "French"), { ran = true })
        assertEquals("en" to "fr", TranslationService.requests.last())
        assertFalse(ran)
        idle()
        assertTrue(ran)
    }

    @Test
    fun destroyReleasesTheOpenerAndDisposes() {
        // Builds its own activity with setup so that destroy can be driven; destroying it
        // dismisses the open reader and disposes the router's disposables.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val router = controller.get().getRootRouter()
        router.viewModel.flowListener!!.onNewspaperClick(NewspaperInfo("times"))
        val reader = ShadowAlertDialog.getLatestAlertDialog()
        controller.destroy()
        assertFalse(reader.isShowing)
        assertTrue(router.disposables.isDisposed)
    }
}
