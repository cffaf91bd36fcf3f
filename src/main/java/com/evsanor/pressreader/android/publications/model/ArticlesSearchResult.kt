/*
 * The blocks found for a search query; items may be null.
 */
package com.evsanor.pressreader.android.publications.model

import com.evsanor.pressreader.android.reading.nativeflow.blocks.Block

class ArticlesSearchResult(val query: String, val items: List<Block>?)
