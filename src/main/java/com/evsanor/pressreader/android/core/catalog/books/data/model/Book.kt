/*
 * A catalog book, known by its id and title.
 */
package com.evsanor.pressreader.android.core.catalog.books.data.model

class Book(val id: String, val title: String)
