/*
 * Lets a screen hosted in a FlowRouterFragment reach it. Article clicks go to the router view
 * model's flow listener, and articlesAdapter builds an adapter for the current service and
 * registers it with that view model.
 */
package fragments

import actions.ArticleListener
import adapters.ArticlesFlowAdapter
import app.AppContext
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import articles.Article
import com.evsanor.pressreader.android.flow.base.FlowRouterFragment
import dataprovider.FlowDataProvider
import preview.ArticlePreviewLayoutManager
import readingflow.FlowMode
import services.ServiceHolder
import util.DisplayUtils
import viewholders.ViewHolderFactory

/** A screen of a router; a click on one of its article rows opens the article. */
open class BaseFragment : Fragment(), ArticleListener {
    /**
     * Null when there is no parent fragment or it is not a FlowRouterFragment; clicks and adapter
     * registration then silently do nothing.
     */
    val router get() = parentFragment as? FlowRouterFragment

    override fun onArticleClick(article: Article) {
        router?.viewModel?.flowListener?.onArticleOpen(article)
    }

    /**
     * View holders use tablet sizes when the app's smallest screen width is 600dp or more; the
     * false flag, two no-op callbacks and null last argument are fixed here.
     */
    fun articlesAdapter(provider: FlowDataProvider, mode: FlowMode) = ArticlesFlowAdapter(
        ServiceHolder(AppContext.get().serviceManager().getCurrentService()), ViewHolderFactory(DisplayUtils.isTablet()), this, provider,
        ArticlePreviewLayoutManager(), mode, false, {}, {}, null
    ).apply {
        refreshItems()
        // refreshItems runs before the adapter is registered, and registering replaces whatever
        // adapter the view model held.
        router?.viewModel?.flowAdapter = this
    }

    /**
     * Builds a vertical list; a null adapter leaves it empty.
     */
    fun listView(adapter: RecyclerView.Adapter<*>?) = RecyclerView(requireContext()).apply {
        layoutManager = LinearLayoutManager(context)
        this.adapter = adapter
    }
}
