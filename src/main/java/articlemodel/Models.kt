/*
 * Plain holders for a comment's text and the articles of a page set.
 */
package articlemodel

import articles.Article

class Comment(val text: String)

class PageSet(val articles: List<Article>)
