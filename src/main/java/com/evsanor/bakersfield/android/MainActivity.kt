/*
 * Hosts everything in one coordinator layout. onCreate adds the root router synchronously, makes
 * itself the router's listener and applies default flow params, then checks the launch intent for
 * media. Back goes to the router's flow listener while the router holds more than one screen, and
 * to the default handling otherwise. A closed player is removed from the layout, and a retried
 * comment is added through the router.
 */
package com.evsanor.bakersfield.android

import analytics.AnalyticsData
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.MimeTypeMap
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import articlemodel.Comment
import articles.Article
import com.evsanor.pressreader.android.flow.base.FlowRouterFragment
import com.evsanor.pressreader.android.view.BaseVideoView
import com.evsanor.pressreader.android.view.VideoView
import flowparams.FlowParams
import readingflow.FlowMode
import readingflow.FlowRouterListener
import routing.MainRouter

/**
 * The start: the root reading-flow router in bookmarks mode and, for a VIEW intent with a video or audio
 * URL, a player on it (extras "publication", "issue" and "page" describe it to analytics).
 */
class MainActivity : FragmentActivity(), MainRouter, FlowRouterListener, BaseVideoView.Listener {
    lateinit var layout: CoordinatorLayout
    private val rootRouter = FlowRouterFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layout = CoordinatorLayout(this).apply { id = View.generateViewId() }
        setContentView(layout)
        // commitNow attaches the router before setListener and applyMode run on it.
        supportFragmentManager.beginTransaction().add(layout.id, rootRouter).commitNow()
        rootRouter.setListener(this)
        rootRouter.applyMode(FlowMode.Bookmarks, FlowParams())

        val url = intent.dataString
        // Without an explicit MIME type the URL's file extension decides. For example, a URL
        // ending in .mp3 gives audio/mpeg and one ending in .mp4 gives video/mp4.
        val type = intent.type ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url))
        if (intent.action == Intent.ACTION_VIEW && url != null && type != null && (type.startsWith("video/") || type.startsWith("audio/"))) {
            val audio = type.startsWith("audio/")
            // A missing page extra counts as page 0.
            val data = AnalyticsData(intent.getStringExtra("publication"), intent.getStringExtra("issue"), intent.getIntExtra("page", 0))
            val player = VideoView(this, !audio, audio, this, data)
            player.startVideo(url)
            // Added after the router, so the player is drawn above it in the same layout.
            layout.addView(player)
        }
    }

    override fun getRootRouter() = rootRouter

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (rootRouter.getBackStackCount() > 1) rootRouter.viewModel.flowListener?.onBack() else super.onBackPressed()
    }

    override fun onRootReached() {}

    override fun onArticleSelected(article: Article?, fallbackToLastCheckedArticle: Boolean, resetHistory: Boolean) {}

    override fun onCommentRetry(article: Article, comment: Comment) = rootRouter.addComment(article, comment)

    override fun onCancel(view: BaseVideoView) = layout.removeView(view)
}
