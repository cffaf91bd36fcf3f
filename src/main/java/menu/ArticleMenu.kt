/*
 * Builds and shows a list dialog for one article. Set theme, article and listener before show();
 * the listener is read at click time, when each pick is sent to it.
 */
package menu

import android.app.AlertDialog
import android.content.Context
import articles.Article
import com.evsanor.bakersfield.android.R
import content.ServiceSource
import languages.TranslationLanguages
import readingflow.FlowMode

/** A dialog of the article's actions: its language entry when given, and its comments. */
class ArticleMenu(private val context: Context?, private val lang: TranslationLanguages.Language?) {
    /**
     * 0 makes AlertDialog.Builder use the context's default alert dialog theme.
     */
    var theme = 0
    var article: Article? = null
    var mode: FlowMode? = null
    var source: ServiceSource? = null
    var listener: Listener? = null

    interface Listener {
        fun onLanguageSelected(language: TranslationLanguages.Language)
        fun onCommentsSelected()
    }

    fun show(): AlertDialog {
        // listOfNotNull drops a missing language, which makes Comments item 0; context must not be
        // null or this throws.
        val items = listOfNotNull(lang?.title, context!!.getString(R.string.comments))
        return AlertDialog.Builder(context, theme)
            .setTitle(article?.title)
            .setItems(items.toTypedArray()) { _, which ->
                if (lang != null && which == 0) listener?.onLanguageSelected(lang) else listener?.onCommentsSelected()
            }
            .show()
    }
}
