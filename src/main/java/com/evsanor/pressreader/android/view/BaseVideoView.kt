/*
 * Declares what a player view must do: start from a URL, follow a view rect, report full screen
 * and stop inside a parent. The click listeners read and change its public flags, and
 * mForceFullScreen turns the full-screen button into a close button.
 */
package com.evsanor.pressreader.android.view

import android.content.Context
import android.graphics.RectF
import android.media.MediaPlayer
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar

/** A media player view: its layout is inflated into it. */
abstract class BaseVideoView(context: Context) : FrameLayout(context) {
    var mForceFullScreen = false
    var mOnCancelListener: Listener? = null
    var mFullScreen = false
    var attached = false

    abstract fun startVideo(videoUrl: String)

    abstract fun updateViewRect(viewRect: RectF)

    abstract val isFullScreen: Boolean

    abstract fun stopVideo(parentView: ViewGroup)

    interface Listener {
        /** The player was closed. */
        fun onCancel(view: BaseVideoView)
    }

    /** What resumes playback. */
    interface Player {
        fun play()
    }
}

/** Moving the seek bar moves playback. */
class SeekBarListener(private val mediaPlayer: MediaPlayer) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only user drags seek, so progress set from code does not move playback.
        if (fromUser) mediaPlayer.seekTo(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
