/*
 * Opens screens from a caller's context or router. Home opens as an activity, an article as a
 * plain title-and-text dialog, and sections and articles as new fragments added to the given
 * router fragment.
 */
package navigation

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import articledetails.ArticleDetailsFragment
import articles.Article
import com.evsanor.bakersfield.android.MainActivity
import com.evsanor.pressreader.android.core.RouterFragment
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection
import dataprovider.FlowDataProvider
import feeds.ListFlowFragment
import languages.TranslationLanguages
import readingflow.FlowMode
import routing.MainRouter
import topnews.TopNewsFragment

class PageController {
    fun openHome(context: Context?) {
        // CLEAR_TOP finishes the activities above a MainActivity already in the task; a null
        // context does nothing.
        context?.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    fun showArticleDialog(context: Context, article: Article): AlertDialog =
        AlertDialog.Builder(context).setTitle(article.title).setMessage(article.text).show()

    /**
     * The key alone chooses the collection; the section is not used.
     */
    @Suppress("UNUSED_PARAMETER")
    fun openSection(router: RouterFragment, section: HomeFeedSection, key: String) = router.addFragment(TopNewsFragment(key))

    /**
     * Each call makes a new fragment for the section.
     */
    fun openFeedSection(router: RouterFragment, section: HomeFeedSection) = router.addFragment(ListFlowFragment(section))

    /**
     * Only article, language and from reach the details screen; the other arguments are ignored,
     * and a null router opens nothing.
     */
    @Suppress("UNUSED_PARAMETER")
    fun openArticle(
        router: RouterFragment?, language: TranslationLanguages.Language?, from: FlowMode?, textMode: Boolean,
        fromPageSet: Boolean, article: Article, origin: String?, list: FlowDataProvider
    ) {
        router?.addFragment(ArticleDetailsFragment(article, language, from))
    }

    companion object {
        /**
         * Null unless the context itself implements MainRouter; a wrapping context is not
         * unwrapped.
         */
        @JvmStatic
        fun getRouter(context: Context?) = context as? MainRouter
    }
}
