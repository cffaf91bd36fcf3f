/*
 * Builds its view in code, with one text view per comment that the content server returns for the
 * article. The comments are fetched again each time the view is created.
 */
package articlecomments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import articles.Article
import com.evsanor.bakersfield.android.R
import com.evsanor.pressreader.android.reading.nativeflow.comments.AddCommentView
import fragments.BaseFragment
import stubs.ContentServer

/** The comments of an article, above the view that adds one. */
class CommentsFragment : BaseFragment() {
    /**
     * Must be set before the view is created, because reading it while unset throws.
     */
    lateinit var article: Article

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            ContentServer.comments(article.id).forEach { addView(TextView(context).apply { text = it.text }) }
            addView(AddCommentView(context).apply { id = R.id.add_comment_view })
        }
}
