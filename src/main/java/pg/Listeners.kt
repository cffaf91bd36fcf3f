package pg

import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.evsanor.bakersfield.android.R
import com.evsanor.pressreader.android.view.BaseVideoView
import com.evsanor.pressreader.android.view.VideoView
import util.DisplayUtils

class FloatPlayClickListener(private val player: BaseVideoView.Player, val case: Int) : View.OnClickListener {
    override fun onClick(v: View) = player.play()
}

/** Turns full screen on and off; in forced full screen it closes the player. */
class FullScreenClickListener(private val view: VideoView, val case: Int) : View.OnClickListener {
    override fun onClick(v: View) = with(view) {
        if (mForceFullScreen) {
            stopVideo(parent as ViewGroup)
            mOnCancelListener?.onCancel(this)
            return
        }
        mFullScreen = !mFullScreen
        val size = DisplayUtils.getScreenSize(context)
        layoutParams = if (mFullScreen) CoordinatorLayout.LayoutParams(size.x, size.y)
            else CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        fullScreenButton.setImageResource(if (mFullScreen) R.drawable.am_fullscreen_collapse else android.R.drawable.ic_menu_crop)
    }
}
