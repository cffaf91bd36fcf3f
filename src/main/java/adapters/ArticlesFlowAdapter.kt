/*
 * Fills mData with ViewFlowBlocks and shows them through holders made by the factory, chosen by
 * each block's viewType. refreshItems wraps every provider article in an ArticleCardView and then
 * a ViewFlowBlock, passes the list through processBlocks and redraws everything. Binding gives the
 * holder the service, block, listener, bind options, preview layout manager and mode, and
 * recycling a holder unbinds it.
 */
package adapters

import actions.ArticleListener
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import bindings.BindOptions
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.reading.nativeflow.blocks.ArticleCardView
import com.evsanor.pressreader.android.reading.nativeflow.blocks.Block
import dataprovider.FlowDataProvider
import preview.ArticlePreviewLayoutManager
import readingflow.FlowMode
import services.ServiceHolder
import viewflow.ViewFlowBlock
import viewholders.FlowViewHolder
import viewholders.ViewHolderFactory

/** The rows of a flow list (mData); each block's viewType picks its holder, made by the factory. */
@Suppress("UNUSED_PARAMETER")
open class ArticlesFlowAdapter(
    private val serviceHolder: ServiceHolder,
    val viewHolderFactory: ViewHolderFactory,
    private val listener: ArticleListener,
    val dataProvider: FlowDataProvider?,
    private val articlePreviewLayoutManager: ArticlePreviewLayoutManager,
    private val mode: FlowMode,
    var isStorySelectorDisabled: Boolean,
    refresh: () -> Unit,
    loadMore: () -> Unit,
    private val bindOptions: BindOptions?
) : RecyclerView.Adapter<FlowViewHolder<*>>() {
    /**
     * getItemCount and binding read this list directly, so code that changes it from outside must
     * call a notify method afterwards.
     */
    val mData: MutableList<ViewFlowBlock> = ArrayList()

    open fun onSearchLoaded() {}

    /** Rebuilds the rows from the data provider, if there is one. */
    fun refreshItems() {
        dataProvider?.let {
            mData.clear()
            mData.addAll(processBlocks(convertToViewFlowBlocks(it.getArticles().map(::ArticleCardView), "", null)))
        }
        // Runs even without a provider, which redraws the rows already held.
        notifyDataSetChanged()
    }

    /**
     * A null list gives no rows, and query and filter do not change the result.
     */
    fun convertToViewFlowBlocks(blocks: List<Block>?, query: String, filter: NewspaperFilter?) = blocks.orEmpty().map(::ViewFlowBlock)

    /**
     * Subclasses can reorder, add or drop rows here. By default the list passes through unchanged.
     */
    open fun processBlocks(result: List<ViewFlowBlock>) = result

    override fun getItemCount() = mData.size

    override fun getItemViewType(position: Int) = mData[position].block.viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlowViewHolder<*> = viewHolderFactory.create(parent, viewType)!!

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: FlowViewHolder<*>, position: Int) =
        (holder as FlowViewHolder<Block>).bind(serviceHolder.service, mData[position].block, listener, bindOptions, articlePreviewLayoutManager, mode)

    override fun onViewRecycled(holder: FlowViewHolder<*>) = holder.onUnbind()
}
