/*
 * State and callbacks around a flow router. A view model holds its listeners, adapter, last
 * article, origin and settings. A layout listener refreshes the top list when the width changes,
 * and a menu listener turns a pick into reopening or commenting on an article.
 */
package router

import adapters.ArticlesFlowAdapter
import android.view.View
import androidx.lifecycle.ViewModel
import articles.Article
import com.evsanor.pressreader.android.flow.base.FlowRouterFragment
import com.evsanor.pressreader.android.reading.nativeflow.ArticleActionsController
import flowcallbacks.FlowListener
import languages.TranslationLanguages
import menu.ArticleMenu
import readingflow.FlowRouterListener

class FlowRouterViewModel : ViewModel() {
    var listener: FlowRouterListener? = null
    var articleActions: ArticleActionsController? = null
    var flowListener: FlowListener? = null
    var flowAdapter: ArticlesFlowAdapter? = null
    var lastArticle: Article? = null
    var origin: String? = null
    val configuration = Configuration()

    class Configuration {
        val flow = Flow()

        class Flow {
            var openHomeOnArticleClick = false
        }
    }
}

/** Redraws the top list when the router's width changes. */
class RouterLayoutChangeListener(private val router: FlowRouterFragment) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Width alone matters: moving from 0..480 to 0..800 redraws, while a height-only change
        // does not; with no top fragment, list or adapter nothing happens.
        if (right - left != oldRight - oldLeft) router.topFlowFragment?.recyclerView?.adapter?.notifyDataSetChanged()
    }
}

class ArticleMenuListener(
    private val router: FlowRouterFragment,
    private val article: Article?,
    private val lang: TranslationLanguages.Language?
) : ArticleMenu.Listener {
    override fun onLanguageSelected(language: TranslationLanguages.Language) {
        // Reopens the article in the chosen language under the router's top mode.
        article?.let { router.openArticle(null, it, language, router.topMode) }
    }

    override fun onCommentsSelected() {
        // A null article makes both picks do nothing.
        article?.let { router.viewModel.flowListener?.onCommentsClick(it) }
    }
}
