/*
 * Stand-in for the news content server, which can't be had here. It holds no data of its own: it keeps in
 * memory what its caller loads (see load) and answers the app's requests from it, with real filtering,
 * sorting and paging: bookmarks and collections, search of articles, books, interests and publications,
 * and comments.
 */
package stubs

import articlemodel.Comment
import articles.Article
import com.evsanor.pressreader.android.core.catalog.books.data.model.Book
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo
import interests.Interest
import org.json.JSONArray
import org.json.JSONObject

object ContentServer {
    /** The user signed in to the current service. */
    var userId: String? = null
    val articles = mutableListOf<Article>()
    val bookmarks = mutableMapOf<String, List<String>>()
    val collections = mutableMapOf<String, List<String>>()
    val books = mutableListOf<Book>()
    val interests = mutableListOf<Interest>()
    val publications = mutableListOf<NewspaperInfo>()
    val comments = mutableMapOf<String, MutableList<Comment>>()

    /**
     * Replaces the data with a JSON object: {"user": id, "articles": [{"id", "title", "text", "language",
     * "page", "cid", "date"}], "bookmarks": {user: [article id]}, "collections": {id: [article id]},
     * "books": [{"id", "title"}], "interests": [{"id", "name", "image"}], "publications": [cid]}.
     */
    fun load(json: String) {
        val data = JSONObject(json)
        userId = data.optString("user").ifEmpty { null }
        articles.clear()
        articles += objects(data, "articles").map {
            Article(it.getString("id"), it.getString("title"), it.optString("text"), it.optString("language", "en"),
                Article.Page(it.optInt("page", 1)), Article.Issue(it.optString("cid"), it.optString("date")))
        }
        bookmarks.clear()
        bookmarks += lists(data, "bookmarks")
        collections.clear()
        collections += lists(data, "collections")
        books.clear()
        books += objects(data, "books").map { Book(it.getString("id"), it.getString("title")) }
        interests.clear()
        interests += objects(data, "interests").map { Interest(it.getString("id"), it.getString("name"), it.optString("image")) }
        publications.clear()
        publications += strings(data.optJSONArray("publications")).map { NewspaperInfo(it) }
        comments.clear()
    }

    private fun objects(data: JSONObject, key: String) =
        data.optJSONArray(key)?.let { array -> List(array.length()) { array.getJSONObject(it) } }.orEmpty()

    private fun strings(array: JSONArray?) = array?.let { List(it.length()) { i -> it.getString(i) } }.orEmpty()

    private fun lists(data: JSONObject, key: String) =
        data.optJSONObject(key)?.let { map -> map.keys().asSequence().associateWith { strings(map.getJSONArray(it)) } }.orEmpty()

    private fun byIds(ids: List<String>?) = ids.orEmpty().mapNotNull { id -> articles.find { it.id == id } }

    fun bookmarks(userId: String?) = byIds(bookmarks[userId])

    fun collection(id: String) = byIds(collections[id])

    /** Articles whose title or text holds the query, most matches (a title match counting double) or newest first. */
    fun searchArticles(query: String, newestFirst: Boolean, offset: Int, count: Int): List<Article> {
        require(query.isNotBlank()) { "empty query" }
        fun matches(text: String) = text.windowed(query.length).count { it.equals(query, true) }
        val found = articles.filter { matches(it.title + " " + it.text) > 0 }
        val sorted = if (newestFirst) found.sortedByDescending { it.getIssueDate() }
            else found.sortedByDescending { 2 * matches(it.title) + matches(it.text) }
        return sorted.drop(offset).take(count)
    }

    fun searchBooks(query: String) = books.filter { it.title.contains(query, true) }

    fun searchInterests(query: String, offset: Int, count: Int) =
        interests.filter { it.name.contains(query, true) }.drop(offset).take(count)

    fun searchPublications(query: String) = publications.filter { it.cid.orEmpty().contains(query, true) }

    fun postComment(articleId: String, comment: Comment) {
        comments.getOrPut(articleId) { mutableListOf() } += comment
    }

    fun comments(articleId: String): List<Comment> = comments[articleId].orEmpty()
}
