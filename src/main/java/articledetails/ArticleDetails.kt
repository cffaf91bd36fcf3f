/*
 * Shows one article as text. Creating the fragment's view makes an ArticleDetailsView and keeps it
 * in articleDetailsView. When a router exists, it also records the article as the router view
 * model's lastArticle and binds the view with the router's service, source and flow listener plus
 * this fragment's mode.
 */
package articledetails

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import articles.Article
import bindings.BindOptions
import com.evsanor.bakersfield.android.R
import com.evsanor.pressreader.android.core.Service
import content.ServiceSource
import flowcallbacks.FlowListener
import fragments.BaseFragment
import languages.TranslationLanguages
import readingflow.FlowMode
import readingflow.TranslatableFragment
import stubs.ContentServer

/** One article, in the language it was opened in. */
class ArticleDetailsFragment(
    private val article: Article,
    private val language: TranslationLanguages.Language?,
    private val mode: FlowMode?
) : BaseFragment(), TranslatableFragment {
    var articleDetailsView: ArticleDetailsView? = null

    fun getFlowMode() = mode

    /**
     * Null when the fragment was given no language.
     */
    override fun getTranslatedLanguageIso() = language?.iso

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        ArticleDetailsView(requireContext()).also { view ->
            articleDetailsView = view
            // Without a router the view is returned empty and lastArticle is left unchanged.
            router?.let {
                it.viewModel.lastArticle = article
                view.bind(article, it.service, it.serviceSource, mode, it.viewModel.flowListener, null)
            }
        }
}

/** Shows the article it was last bound to, with its comment count; a click opens the comments, a long click the menu. */
class ArticleDetailsView(context: Context) : TextView(context) {
    var boundArticle: Article? = null
    var boundService: Service? = null
    var boundSource: ServiceSource? = null
    var boundMode: FlowMode? = null
    var boundListener: FlowListener? = null
    var boundOptions: BindOptions? = null

    /**
     * Stores every argument first, so the bound fields are updated even by a call with a null
     * article.
     */
    fun bind(article: Article?, service: Service?, source: ServiceSource?, mode: FlowMode?, listener: FlowListener?, options: BindOptions?) {
        boundArticle = article
        boundService = service
        boundSource = source
        boundMode = mode
        boundListener = listener
        boundOptions = options
        // A null article stops here, so text and click handlers from an earlier bind stay in
        // place.
        article ?: return
        // The comment count is fetched from the content server on every bind.
        text = "${article.title}\n\n${article.text}\n\n${context.getString(R.string.comments)}: ${ContentServer.comments(article.id).size}"
        setOnClickListener { listener?.onCommentsClick(article) }
        setOnLongClickListener { listener?.onArticleMenu(article, it); true }
    }
}
