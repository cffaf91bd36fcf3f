/*
 * Flow-list row holders. Each binds a model given the service, listener, options, preview layout
 * manager and mode, and onUnbind undoes what bind attached. The factory makes a padded TextView
 * and, by view type, either a card row that shows the title and opens the article on click, or a
 * header row that shows the block's type name. Other view types get null, which callers must
 * handle.
 */
package viewholders

import actions.ArticleListener
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import bindings.BindOptions
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.publications.adapter.ArticleCardType
import com.evsanor.pressreader.android.reading.nativeflow.blocks.ArticleCardView
import com.evsanor.pressreader.android.reading.nativeflow.blocks.HeaderBlock
import preview.ArticlePreviewLayoutManager
import readingflow.FlowMode

abstract class FlowViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Only the model and listener are used by the rows made below.
     */
    abstract fun bind(
        service: Service,
        model: T,
        listener: ArticleListener,
        bindOptions: BindOptions?,
        articlePreviewLayoutManager: ArticlePreviewLayoutManager,
        mode: FlowMode
    )

    abstract fun onUnbind()
}

/** A row with nothing to bind. */
open class PlaceholderViewHolder(view: View) : FlowViewHolder<Any>(view) {
    override fun bind(service: Service, model: Any, listener: ArticleListener, bindOptions: BindOptions?, articlePreviewLayoutManager: ArticlePreviewLayoutManager, mode: FlowMode) {}

    override fun onUnbind() {}
}

/** Makes the article-card (view type 0) and header (1) rows. */
class ViewHolderFactory(private val isTablet: Boolean) {
    fun create(parent: ViewGroup, viewType: Int): FlowViewHolder<*>? {
        // Padding is in pixels.
        val view = TextView(parent.context).apply { setPadding(24, 16, 24, 16) }
        return when (viewType) {
            0 -> object : FlowViewHolder<ArticleCardView>(view) {
                override fun bind(service: Service, model: ArticleCardView, listener: ArticleListener, bindOptions: BindOptions?, articlePreviewLayoutManager: ArticlePreviewLayoutManager, mode: FlowMode) {
                    view.text = model.article.title
                    // Default cards use 16sp; other card types use 24sp on tablets and 20sp on
                    // phones.
                    view.textSize = if (model.cardType == ArticleCardType.Default) 16f else if (isTablet) 24f else 20f
                    view.setOnClickListener { listener.onArticleClick(model.article) }
                }

                // Clears the click listener so a recycled row no longer opens the old article.
                override fun onUnbind() = view.setOnClickListener(null)
            }
            // Headers keep the empty onUnbind, since they set no listener.
            1 -> object : PlaceholderViewHolder(view) {
                override fun bind(service: Service, model: Any, listener: ArticleListener, bindOptions: BindOptions?, articlePreviewLayoutManager: ArticlePreviewLayoutManager, mode: FlowMode) {
                    // Uses the type name after its first underscore, lowercased with a capital
                    // first letter, so a type named HEADER_TOP_NEWS shows Top_news and a name with
                    // no underscore is used whole. The model must be a HeaderBlock or the cast
                    // throws.
                    view.text = (model as HeaderBlock).type.name.substringAfter('_').lowercase().replaceFirstChar { it.uppercase() }
                }
            }
            else -> null
        }
    }
}
