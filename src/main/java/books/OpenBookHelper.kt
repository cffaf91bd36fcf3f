/*
 * Opens a book in the reader, labelled with the book's title.
 */
package books

import android.content.Context
import com.evsanor.pressreader.android.core.catalog.books.data.model.Book
import stubs.Reader

class OpenBookHelper {
    fun open(context: Context, book: Book) = Reader.open(context, "Book: ${book.title}")
}
