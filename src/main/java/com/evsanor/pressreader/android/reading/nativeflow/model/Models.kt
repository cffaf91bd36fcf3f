/*
 * A collection with empty defaults, and a home feed section.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model

class Collection {
    var id = ""
    var title = ""
    var type = 0
}

class HomeFeedSection(val type: Int, val id: String, val name: String)
