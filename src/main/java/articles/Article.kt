/*
 * An article with its page and optional issue. getIssueDate is null when there is no issue.
 */
package articles

class Article(
    val id: String,
    val title: String,
    val text: String,
    val language: String,
    val page: Page,
    val issue: Issue?
) {
    class Page(val number: Int)

    class Issue(private val cid: String, val date: String) {
        fun getCid() = cid
    }

    fun getIssueDate() = issue?.date
}
