/*
 * Reading-flow modes, callbacks to the router's owner, and a query for a screen's translated
 * language iso, which may be null.
 */
package readingflow

import articlemodel.Comment
import articles.Article

enum class FlowMode { SmartFlow, TopNews, Bookmarks, TextView, Search }

interface FlowRouterListener {
    fun onRootReached()
    fun onArticleSelected(article: Article?, fallbackToLastCheckedArticle: Boolean, resetHistory: Boolean)
    fun onCommentRetry(article: Article, comment: Comment)
}

interface TranslatableFragment {
    fun getTranslatedLanguageIso(): String?
}
