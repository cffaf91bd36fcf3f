/*
 * Turns article actions into calls on callback, and those calls do nothing while callback is null.
 * Dialogs are built on the constructor's context, which must be able to show an AlertDialog, such
 * as an activity's context.
 */
package com.evsanor.pressreader.android.reading.nativeflow

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import articlemodel.Comment
import articlemodel.PageSet
import articles.Article
import com.evsanor.pressreader.android.core.Service
import content.ServiceSource
import readingflow.FlowMode
import search.SearchParams
import stubs.ContentServer

/** Carries out the actions on articles; each reaches the router through callback. */
class ArticleActionsController(val context: Context) {
    /**
     * Must be set for any action to reach the host.
     */
    var callback: Callback? = null
    var service: Service? = null
    var serviceSource: ServiceSource? = null

    interface Callback {
        fun getFlowMode(): FlowMode?
        fun getDataProvider(): Any?
        fun onArticleSelected(article: Article?)
        fun onArticleUpdated(articleId: String)
        fun onArticleClick(article: Article)
        fun onSearch(searchParams: SearchParams)
        fun onArticleMenu(article: Article, anchor: View)
    }

    /** A link of the article searches for its name. */
    @Suppress("UNUSED_PARAMETER")
    fun openArticleLink(article: Article, name: String?, external: Boolean) {
        // A null name does nothing; any other name becomes the search query.
        name?.let { callback?.onSearch(SearchParams(it)) }
    }

    fun onArticleAction(article: Article) {
        callback?.onArticleClick(article)
    }

    @Suppress("UNUSED_PARAMETER")
    fun showArticleMenu(article: Article, x: Int, y: Int, anchor: View?, fromFlow: Boolean) {
        // Without an anchor, a new unattached View on the context stands in, so the callback gets
        // a non-null view.
        callback?.onArticleMenu(article, anchor ?: View(context))
    }

    /** Lists the page set's articles; picking one selects it. */
    @Suppress("UNUSED_PARAMETER")
    fun showPageSetMenu(pageSet: PageSet, anchor: View) {
        // Titles appear in list order, so which indexes pageSet.articles directly. For example,
        // tapping the second title selects articles[1].
        AlertDialog.Builder(context)
            .setItems(pageSet.articles.map { it.title }.toTypedArray()) { _, which -> callback?.onArticleSelected(pageSet.articles[which]) }
            .show()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun commentsFor(article: Article, parent: Comment?) = this

    /** Posts the comment to the content server; the article is then updated. */
    fun addComment(article: Article, comment: Comment) {
        // The comment is posted even when callback is null; only the update notice needs the
        // callback.
        ContentServer.postComment(article.id, comment)
        callback?.onArticleUpdated(article.id)
    }
}
