/*
 * Article-list screens. The two flow fragments build their flow adapter in onCreate from a
 * content-server list wrapped in a FlowDataProvider, while the search screen hands its params to
 * its view model and shows that model's results view. CollectionFlowFragment stacks a toolbar
 * title, a content title and the base flow view in one vertical layout. It reads hasToolbar,
 * userId and collection, which newInstance sets before the fragment is attached, so onCreate and
 * onCreateView see them.
 */
package feeds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.viewModels
import articles.Article
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.flow.base.FlowFragment
import com.evsanor.pressreader.android.publications.view.SearchResultsArticlesView
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection
import dataprovider.FlowDataProvider
import fragments.BaseFragment
import readingflow.FlowMode
import screens.ScreenLifecycleOwner
import search.SearchParams
import search.SearchViewModel
import stubs.ContentServer

/** A collection's articles: the user's bookmarks when made with a collection, else the adapter it is given. */
class CollectionFlowFragment : FlowFragment() {
    /**
     * Read by updateToolbar; after changing it once the view exists, call updateToolbar again for
     * it to take effect.
     */
    var hasToolbar = false
    lateinit var mToolbarTitle: TextView
    private lateinit var contentTitle: TextView
    private var userId: String? = null
    /**
     * Null keeps whatever flowAdapter already holds and shows no content title.
     */
    private var collection: Collection? = null

    override fun getFlowMode() = FlowMode.Bookmarks

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ContentServer.bookmarks is called with userId even when it is null, and its result is
        // copied into a new mutable list for the provider.
        if (collection != null) flowAdapter = createAdapter(FlowDataProvider(ContentServer.bookmarks(userId).toMutableList()))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            mToolbarTitle = TextView(context).also(::addView)
            contentTitle = TextView(context).also(::addView)
            // The base view goes below both titles. updateToolbar can only run after this point,
            // once mToolbarTitle is assigned, since reading the lateinit field earlier throws.
            addView(super.onCreateView(inflater, container, savedInstanceState))
            updateToolbar()
            collection?.let { showTitle(it.title) }
        }

    fun updateToolbar() {
        mToolbarTitle.visibility = if (hasToolbar) View.VISIBLE else View.GONE
    }

    fun showTitle(title: String) {
        contentTitle.text = title
    }

    companion object {
        /**
         * list is ignored; hasToolbar false hides the toolbar title, and a null collection makes
         * no bookmarks adapter.
         */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(hasToolbar: Boolean, userId: String?, list: List<Article>?, collection: Collection?) =
            CollectionFlowFragment().also {
                it.hasToolbar = hasToolbar
                it.userId = userId
                it.collection = collection
            }
    }
}

/** A feed section of the home screen: the articles of its collection. */
class ListFlowFragment(private val section: HomeFeedSection) : FlowFragment() {
    /**
     * Renames the getter so it doesn't clash on the JVM with the getFlowMode override, which would
     * otherwise have the same signature.
     */
    @get:JvmName("listFlowMode")
    var flowMode = FlowMode.SmartFlow

    override fun getFlowMode() = flowMode

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The section's id names the content-server collection whose articles fill the list.
        flowAdapter = createAdapter(FlowDataProvider(ContentServer.collection(section.id).toMutableList()))
    }
}

/** The search screen: the results of a search for the params. */
class SearchFlowFragment(val service: Service?, private val searchParams: SearchParams) : BaseFragment(), ScreenLifecycleOwner {
    /**
     * viewModels() ties the model to this fragment's ViewModelStore and creates it on first
     * access.
     */
    val viewModel: SearchViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every onCreate starts a new search, dropping earlier article pages and loading the first
        // one.
        viewModel.search(searchParams)
    }

    /**
     * The fragment passes itself for both of the view's last two parameters.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        SearchResultsArticlesView(requireContext(), viewModel, this, this)
}
