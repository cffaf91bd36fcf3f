/*
 * A section screen fed by a small view model. onCreate observes the model's article list and then
 * sends Refresh. Every list that arrives replaces both the flowAdapter field and the recycler
 * view's adapter.
 */
package topnews

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import articles.Article
import com.evsanor.pressreader.android.flow.base.FlowFragment
import dataprovider.FlowDataProvider
import readingflow.FlowMode
import stubs.ContentServer

enum class TopNewsEvent { Refresh }

class TopNewsViewModel(private val key: String) {
    val articles = MutableLiveData<List<Article>>()

    fun onEvent(event: TopNewsEvent) {
        when (event) {
            // Loads the collection synchronously and sets value, so this must run on the main
            // thread; each Refresh reloads it.
            TopNewsEvent.Refresh -> articles.value = ContentServer.collection(key)
        }
    }
}

/** The top-news or readers'-choice section: the articles of the collection named by its key. */
class TopNewsFragment(key: String) : FlowFragment() {
    /**
     * A plain object rather than a ViewModel, so it lives exactly as long as this fragment
     * instance.
     */
    private val topNewsViewModel = TopNewsViewModel(key)

    fun getTopNewsViewModel() = topNewsViewModel

    override fun getFlowMode() = FlowMode.TopNews

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With the fragment as owner, the list is delivered only while the fragment is at least
        // started; recyclerView may still be null, and then only the field is updated.
        topNewsViewModel.articles.observe(this) {
            flowAdapter = createAdapter(FlowDataProvider(it.toMutableList()))
            recyclerView?.adapter = flowAdapter
        }
        // Loads the collection once per onCreate.
        topNewsViewModel.onEvent(TopNewsEvent.Refresh)
    }
}
