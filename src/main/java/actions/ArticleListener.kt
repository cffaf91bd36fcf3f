/*
 * A callback that receives the article whose row was clicked.
 */
package actions

import articles.Article

/** The row listener that the flow adapters hand their view holders. */
interface ArticleListener {
    fun onArticleClick(article: Article)
}
