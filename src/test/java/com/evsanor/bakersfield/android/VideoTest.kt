/*
 * Robolectric tests of the media player the app opens for a VIEW intent with a media URL. play
 * starts the app on empty data with that intent and finds the single VideoView in the activity's
 * layout. It can then prepare the player through a shadow MediaPlayer that reports a fixed
 * duration. The tests then check which controls are shown, the full-screen layout, the progress
 * text, playback toggling, and the analytics lines written to the log.
 */
package com.evsanor.bakersfield.android

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.evsanor.pressreader.android.view.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoTest {
    private val video = "https://example.org/clip.mp4"
    private lateinit var activity: MainActivity
    private lateinit var mediaPlayer: MediaPlayer

    /** Starts the app on a VIEW intent for the URL and returns its player, prepared when asked. */
    private fun play(url: String?, prepare: Boolean = true): VideoView? {
        // The publication and page extras reappear in the analytics log lines as "times" and 3. A
        // null URL gives an intent without data.
        activity = start("{}", Intent(Intent.ACTION_VIEW, url?.let(Uri::parse)).putExtra("publication", "times").putExtra("page", 3))
        // Returns before the URL is needed when no player opened, so play(null) yields null rather
        // than failing on url!!.
        val player = player() ?: return null
        if (prepare) prepare(player, url!!)
        return player
    }

    /**
     * Looks only at direct children of the activity's layout. singleOrNull gives null both when
     * there is no player and when there is more than one.
     */
    private fun player() = (0 until activity.layout.childCount).map(activity.layout::getChildAt).filterIsInstance<VideoView>().singleOrNull()

    private fun prepare(player: VideoView, url: String) {
        mediaPlayer = MediaPlayer()
        // Registers the URL with a duration of 3,800,000 ms and no preparation delay, so prepare
        // completes at once and reports that duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(3_800_000, 0))
        mediaPlayer.setDataSource(url)
        mediaPlayer.prepare()
        // Calls the listener the VideoView registered, handing it this prepared player; the seek
        // bar and controls are set up from it.
        shadowOf(player.videoView).onPreparedListener.onPrepared(mediaPlayer)
    }

    /**
     * True for each view that is VISIBLE; GONE and INVISIBLE both give false.
     */
    private fun shown(vararg views: View) = views.map { it.visibility == View.VISIBLE }

    @Test
    fun videoPlaysFullScreenAndRecordsItsFirstStart() {
        val player = play(video, prepare = false)!!
        assertEquals(video, shadowOf(player.videoView).videoPath)
        // Video starts playing before preparation, in full screen, and as wide as the display.
        assertTrue(player.videoView.isPlaying && player.isFullScreen)
        assertEquals(activity.resources.displayMetrics.widthPixels, player.layoutParams.width)
        prepare(player, video)
        // Once prepared, the loading indicator hides and the play button shows. The seek bar's max
        // is the reported duration.
        assertEquals(listOf(false, true), shown(player.loadingIndicator, player.playButton))
        assertEquals(3_800_000, player.progressSeekBar.max)
        // The first start is logged under the Analytics tag as kind, event, publication, a null
        // field, then page.
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg == "video firstStart times null 3" })
    }

    @Test
    fun audioShowsItsControlsAndHidesThePicture() {
        val player = play("https://example.org/talk.mp3", prepare = false)!!
        // An mp3 URL shows the control panel and audio logo while loading. Play and full-screen
        // buttons stay hidden, and the video surface is transparent rather than full screen.
        assertEquals(listOf(true, true, true, false, false), shown(player.controlPanel, player.audioLogo, player.loadingIndicator, player.playButton, player.fullScreenButton))
        assertEquals(0f, player.videoView.alpha)
        assertFalse(player.isFullScreen)

        // A second play restarts the app and prepares the player. player() then finds the new
        // activity's player, not the one from the first launch.
        play("https://example.org/talk.mp3")!!.fullScreenButton.performClick()
        val full = player()!!
        assertTrue(full.isFullScreen)
        assertEquals(activity.resources.displayMetrics.heightPixels, full.layoutParams.height)
        full.fullScreenButton.performClick()
        assertFalse(full.isFullScreen)
        // Leaving full screen restores a MATCH_PARENT width after the height was the full display
        // height.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, full.layoutParams.width)
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg == "audio firstStart times null 3" })
    }

    @Test
    fun progressShowsMinutesAndSecondsEverySecond() {
        val player = play(video)!!
        player.videoView.seekTo(125_000)
        // One second of looper time lets the progress update run once. 125,000 ms is 125 s, shown
        // as "2:05".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("2:05", player.progressText.text.toString())
        assertEquals(125_000, player.progressSeekBar.progress)
        player.videoView.seekTo(3_723_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // 3,723,000 ms is 3,723 s, or 62 min 3 s. Minutes keep counting past 60 instead of rolling
        // into hours.
        assertEquals("62:03", player.progressText.text.toString())
    }

    @Test
    fun controlsPauseResumeSeekAndToggle() {
        val player = play(video)!!
        // The play button toggles pause and resume. The floating play button shows only while
        // paused, and also resumes playback.
        player.playButton.performClick()
        assertFalse(player.videoView.isPlaying)
        assertEquals(listOf(true), shown(player.floatPlayButton))
        player.playButton.performClick()
        assertTrue(player.videoView.isPlaying)
        assertEquals(listOf(false), shown(player.floatPlayButton))
        player.playButton.performClick()
        player.floatPlayButton.performClick()
        assertTrue(player.videoView.isPlaying)

        val seekBar = player.progressSeekBar
        // A user-made change to 5000 on the seek bar seeks the player there once the looper runs.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 5000, true)
        idle()
        assertEquals(5000, mediaPlayer.currentPosition)
        // Hiding the floating button first shows that the completion listener, not an earlier
        // pause, makes it visible again.
        player.floatPlayButton.visibility = View.GONE
        shadowOf(mediaPlayer).invokeCompletionListener()
        assertEquals(listOf(true), shown(player.floatPlayButton))

        // Each ACTION_UP on the player toggles the control panel: the first hides it, the second
        // shows it again.
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertEquals(listOf(false), shown(player.controlPanel))
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertEquals(listOf(true), shown(player.controlPanel))
    }

    @Test
    fun collapseInForcedFullScreenClosesThePlayer() {
        val player = play(video)!!
        // The video opened in forced full screen, so leaving full screen stops playback and
        // removes the player from the layout.
        player.fullScreenButton.performClick()
        assertFalse(player.videoView.isPlaying)
        assertEquals(null, player())
    }

    @Test
    fun onlyAMediaUrlOpensAPlayer() {
        // Neither a missing URL nor a non-media page opens a player.
        assertEquals(null, play(null))
        assertEquals(null, play("https://example.org/page.html"))
    }
}
