/*
 * Stand-in for the newspaper and book reader, a renderer that is not rebuilt here: it only shows, in a
 * dialog, which issue or book was opened.
 */
package stubs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context

object Reader {
    fun open(context: Context, opened: String): Dialog =
        AlertDialog.Builder(context).setTitle("Reader").setMessage(opened).show()
}
