/*
 * Plays a URL through the platform VideoView inside an inflated layout that has a control panel,
 * seek bar, elapsed-time text and play, floating-play and full-screen buttons. startVideo starts
 * playback at once, but the click, seek and completion listeners are attached only when the player
 * reports it is prepared. At that point the seek bar range is taken from the duration and a
 * self-reposting progress task begins. In audio-only mode a logo is shown, and the video surface
 * is made transparent unless full screen is forced. stopVideo stops playback and cancels the
 * progress task.
 */
package com.evsanor.pressreader.android.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.RectF
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.evsanor.bakersfield.android.R

import app.AppContext

import util.DisplayUtils

import analytics.AnalyticsData
import analytics.MediaType

@SuppressLint("ViewConstructor")
class VideoView(context: Context, forceFullScreen: Boolean, val audioOnly: Boolean, listener: BaseVideoView.Listener, val analyticsData: AnalyticsData) : BaseVideoView(context)  {

    companion object {
        const val defaultState = 0
    }

    val analyticsTracker = AppContext.get().analyticsTracker
    val viewListener = ViewListener(this, 1)
    lateinit var videoView: android.widget.VideoView
    lateinit var controlPanel: LinearLayout
    lateinit var progressText: TextView
    lateinit var progressSeekBar: SeekBar
    lateinit var playButton: ImageView
    lateinit var fullScreenButton: ImageView
    lateinit var floatPlayButton: ImageView
    lateinit var audioLogo: ImageView
    lateinit var loadingIndicator: View

    /**
     * The layout must be inflated into this view before any findViewById call, or the lateinit
     * fields would stay unset.
     */
    init {
        mForceFullScreen = forceFullScreen
        mOnCancelListener = listener
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.video_view, this)
        videoView = findViewById(R.id.video_view)
        controlPanel = findViewById(R.id.control_panel)
        progressText = findViewById(R.id.progress_text)
        progressSeekBar = findViewById(R.id.progress_seekbar)
        playButton = findViewById(R.id.play)
        fullScreenButton = findViewById(R.id.full_screen)
        floatPlayButton = findViewById(R.id.float_play)
        audioLogo = findViewById(R.id.logo)
        loadingIndicator = findViewById(R.id.loading_indicator)
        // MULTIPLY tints the seek bar's progress drawable with grey_3.
        progressSeekBar.progressDrawable.setColorFilter(resources.getColor(R.color.grey_3), PorterDuff.Mode.MULTIPLY)
    }

    override fun startVideo(videoUrl: String) {
        videoView.setVideoPath(videoUrl)
        videoView.requestFocus()
        videoView.start()
        floatPlayButton.visibility = GONE
        playButton.setImageResource(android.R.drawable.ic_media_pause)
        // In audio-only mode the spinner shows and the play button is hidden until onPrepared
        // shows it again. The full-screen button stays hidden.
        if (audioOnly) {
            controlPanel.visibility = VISIBLE
            loadingIndicator.visibility = VISIBLE
            playButton.visibility = GONE
            fullScreenButton.visibility = GONE
            audioLogo.visibility = VISIBLE
            // Zero alpha hides the video surface but keeps it in the layout.
            if(!mForceFullScreen) videoView.alpha = 0f
        }
        // The object serves both as the prepared callback and as the Player given to the click
        // listeners, so they can resume through play().
        videoView.setOnPreparedListener(object : MediaPlayer.OnPreparedListener, Player {
            // Resumes playback and hides the floating play button.
            override fun play() {
                playButton.setImageResource(android.R.drawable.ic_media_pause)
                videoView.start()
                floatPlayButton.visibility = GONE
            }

            // The listeners are wired here because they need the prepared MediaPlayer.
            override fun onPrepared(mediaPlayer: MediaPlayer) {
                loadingIndicator.visibility = GONE
                playButton.visibility = VISIBLE
                setOnTouchListener(VideoTouchListener(this@VideoView))
                // The duration is in milliseconds, as is currentPosition, so progress maps
                // directly: a 90000 ms clip gives a 0..90000 range.
                progressSeekBar.max = mediaPlayer.duration
                progressSeekBar.postDelayed(progressUpdater, 1000)
                playButton.setOnClickListener(PlayClickListener(mediaPlayer, this@VideoView, this))
                floatPlayButton.setOnClickListener(FloatPlayClickListener(this, 4))
                fullScreenButton.setOnClickListener(FullScreenClickListener(this@VideoView, 2))
                progressSeekBar.setOnSeekBarChangeListener(SeekBarListener(mediaPlayer))
                mediaPlayer.setOnCompletionListener(CompletionListener(this@VideoView))
                // The event type comes from audioOnly, and the event carries the publication,
                // issue and page from analyticsData.
                analyticsTracker.sendEvent(if (audioOnly) MediaType.audio else MediaType.video, "firstStart", analyticsData.publication, analyticsData.issue, analyticsData.page)
            }
        })
        if (mForceFullScreen) {
            fullScreenButton.setImageResource(R.drawable.am_fullscreen_collapse)
            mFullScreen = true
            val size = DisplayUtils.getScreenSize(context)
            // Forced full screen sizes the view to the full screen size, which expects
            // CoordinatorLayout parameters from the parent.
            val layoutParams = CoordinatorLayout.LayoutParams(size.x, size.y)
            layoutParams.leftMargin = 0
            layoutParams.topMargin = 0
            this.layoutParams = layoutParams
        }
        attached = true
    }

    /**
     * This view ignores rectangle updates.
     */
    override fun updateViewRect(viewRect: RectF) {}

    override val isFullScreen: Boolean
        get() = mForceFullScreen || mFullScreen

    override fun stopVideo(parentView: ViewGroup) {
        videoView.stopPlayback()
        // Without this removal, progressUpdater would keep re-posting itself after playback stops.
        progressSeekBar.removeCallbacks(progressUpdater)
    }

    // Refreshes the elapsed time and the seek bar once a second.
    val progressUpdater: Runnable = object : Runnable {
        override fun run() {
            val curTime = videoView.currentPosition
            // 125500 ms gives 125500 / 60000 = 2 minutes and 125500 / 1000 % 60 = 5 seconds, so it
            // shows "2:05". Minutes are not wrapped into hours, so 3725000 ms shows "62:05".
            progressText.text = String.format("%d:%02d", curTime / 60000, curTime / 1000 % 60)
            progressSeekBar.progress = videoView.currentPosition
            // Re-posts itself, so once started it keeps running every 1000 ms until stopVideo.
            progressSeekBar.postDelayed(this, 1000)
        }
    }

}
