/*
 * Row models for flow lists. Headers carry view type 1 and article cards carry 0, and a card's
 * type is Large unless another is given.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks

import articles.Article
import com.evsanor.pressreader.android.publications.adapter.ArticleCardType

/** A row of a flow list; viewType picks its view holder. */
open class Block(val viewType: Int)

class HeaderBlock(val type: Type) : Block(1) {
    enum class Type { SEARCH_STORIES, SEARCH_BOOKS, SEARCH_INTERESTS, SEARCH_PUBLICATIONS }
}

class ArticleCardView(val article: Article, var cardType: ArticleCardType = ArticleCardType.Large) : Block(0)
