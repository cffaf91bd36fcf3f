/*
 * Hands articles to flow adapters. getArticles returns the provider's own mutable list, so edits
 * through it change the provider. SectionDataProvider loads its collection once, at construction,
 * using the request id as a string.
 */
package dataprovider

import articles.Article
import collectionsapi.CollectionRequest
import com.evsanor.pressreader.android.core.Service
import stubs.ContentServer

open class FlowDataProvider(private val articles: MutableList<Article> = mutableListOf()) {
    fun getArticles() = articles
}

object DataProviders {
    fun create() = FlowDataProvider()
}

/** The articles of a section's collection. */
class SectionDataProvider(val service: Service?, private val request: CollectionRequest) :
    FlowDataProvider(ContentServer.collection(request.id.toString()).toMutableList()) {
    fun getTitle() = request.name
}
