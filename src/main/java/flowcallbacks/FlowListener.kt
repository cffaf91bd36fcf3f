/*
 * Events a flow screen passes up, each carrying the article, page set, section or issue it
 * concerns. Anchors are the views a menu opens from: onArticleMenu's may be null, onPageSetMenu's
 * may not, and onCommentFailed may get a null comment.
 */
package flowcallbacks

import android.view.View
import articlemodel.Comment
import articlemodel.PageSet
import articles.Article
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection

/** The user events of the flow screens, handled by their router. */
interface FlowListener {
    fun onArticleOpen(article: Article)
    fun onHomeClick()
    fun onCommentsClick(article: Article)
    fun onArticleDialog(article: Article)
    fun onArticleLink(article: Article, name: String?)
    fun onArticleAction(article: Article)
    fun onArticleMenu(article: Article, anchor: View?)
    fun onPageSetMenu(pageSet: PageSet, anchor: View)
    fun onBack()
    fun onClose(forceOpenHomeScreen: Boolean)
    fun onSectionClick(homeFeedSection: HomeFeedSection)
    fun onCommentFailed(article: Article, comment: Comment?)
    fun onNewspaperClick(newspaperInfo: NewspaperInfo)
    fun onRefresh()
}
