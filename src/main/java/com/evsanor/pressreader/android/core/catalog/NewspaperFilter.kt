/*
 * A catalog filter with one of two modes, All or Search.
 */
package com.evsanor.pressreader.android.core.catalog

class NewspaperFilter(val mode: Mode) {
    enum class Mode { All, Search }
}
