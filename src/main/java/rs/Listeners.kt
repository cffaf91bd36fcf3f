package rs

import android.media.MediaPlayer
import android.view.MotionEvent
import android.view.View
import com.evsanor.pressreader.android.view.BaseVideoView
import com.evsanor.pressreader.android.view.VideoView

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
    override fun onCompletion(mediaPlayer: MediaPlayer) = view.showPaused()
}

/** A tap shows or hides the controls. */
class VideoTouchListener(private val view: VideoView) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            view.controlPanel.visibility = if (view.controlPanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        return true
    }
}
