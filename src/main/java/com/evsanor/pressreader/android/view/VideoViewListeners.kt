/*
 * Wires a VideoView's controls. The play button pauses the inner videoView directly but resumes
 * through the Player, and both pausing and completion switch to the paused look. A tap toggles the
 * control panel. The full-screen button toggles the size, or closes the player when full screen is
 * forced.
 */
package com.evsanor.pressreader.android.view

import android.media.MediaPlayer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.evsanor.bakersfield.android.R
import util.DisplayUtils

/** Shows the play state. */
fun VideoView.showPaused() {
    playButton.setImageResource(android.R.drawable.ic_media_play)
    floatPlayButton.visibility = View.VISIBLE
}

/** Pauses, or resumes through the player. */
@Suppress("UNUSED_PARAMETER")
class PlayClickListener(mediaPlayer: MediaPlayer, private val view: VideoView, private val player: BaseVideoView.Player) : View.OnClickListener {
    override fun onClick(v: View) {
        if (view.videoView.isPlaying) {
            view.videoView.pause()
            view.showPaused()
        } else {
            player.play()
        }
    }
}

class CompletionListener(private val view: VideoView) : MediaPlayer.OnCompletionListener {
    /**
     * Playback reaching its end shows the same controls as a pause.
     */
    override fun onCompletion(mediaPlayer: MediaPlayer) = view.showPaused()
}

/** A tap shows or hides the controls. */
class VideoTouchListener(private val view: VideoView) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Only the lift toggles, so one tap toggles once. Returning true for every event keeps
        // ACTION_UP arriving after ACTION_DOWN.
        if (event.action == MotionEvent.ACTION_UP) {
            view.controlPanel.visibility = if (view.controlPanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        return true
    }
}

class FloatPlayClickListener(private val player: BaseVideoView.Player, val case: Int) : View.OnClickListener {
    override fun onClick(v: View) = player.play()
}

/** Turns full screen on and off; in forced full screen it closes the player. */
class FullScreenClickListener(private val view: VideoView, val case: Int) : View.OnClickListener {
    override fun onClick(v: View) = with(view) {
        if (mForceFullScreen) {
            // Requires the player's parent to be a ViewGroup. Cancel is reported only after
            // stopping.
            stopVideo(parent as ViewGroup)
            mOnCancelListener?.onCancel(this)
            return
        }
        mFullScreen = !mFullScreen
        val size = DisplayUtils.getScreenSize(context)
        // Full screen sets the width and height to the screen size from DisplayUtils. Leaving it
        // restores full width with a height that wraps the content. These are CoordinatorLayout
        // params, matching the layout MainActivity puts the player in.
        layoutParams = if (mFullScreen) CoordinatorLayout.LayoutParams(size.x, size.y)
            else CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        fullScreenButton.setImageResource(if (mFullScreen) R.drawable.am_fullscreen_collapse else android.R.drawable.ic_menu_crop)
    }
}
