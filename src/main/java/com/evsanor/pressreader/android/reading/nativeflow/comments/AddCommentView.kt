/*
 * attachImage keeps the picked URI and displays it. A null URI clears both the kept image and the
 * picture shown.
 */
package com.evsanor.pressreader.android.reading.nativeflow.comments

import android.content.Context
import android.net.Uri
import android.widget.ImageView

/** Shows and keeps the image picked for a new comment. */
class AddCommentView(context: Context) : ImageView(context) {
    var image: Uri? = null

    fun attachImage(uri: Uri?) {
        image = uri
        setImageURI(uri)
    }
}
