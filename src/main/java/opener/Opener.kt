/*
 * Holds the options for opening an issue and opens one in a reader dialog. The last dialog is kept
 * so that release can dismiss it and forget it.
 */
package opener

import android.app.Dialog
import android.content.Context
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo
import routing.MainRouter
import stubs.Reader

class OpenRequest {
    class Builder(val info: NewspaperInfo) {
        var autoOpen = false
        var showProgress = false
        var scrollToArticle = false
        var fromFlow = false
    }
}

/** Opens issues in the reader; release closes what it opened. */
object NewspaperOpener {
    private var reader: Dialog? = null

    fun open(router: MainRouter, request: OpenRequest.Builder, done: Runnable?) {
        val info = request.info
        // The router must also be a Context. The text is Issue and the cid, then "of" and the date
        // when known, then the article note if scrollToArticle is set, so a cid with neither gives
        // just Issue and the cid.
        reader = Reader.open(router as Context, "Issue ${info.cid}" + (info.issueDate?.let { " of $it" } ?: "") + if (request.scrollToArticle) ", at the article" else "")
        // done runs right after the reader is shown.
        done?.run()
    }

    fun release() {
        reader?.dismiss()
        reader = null
    }
}
