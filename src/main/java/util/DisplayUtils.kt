/*
 * Tablet means a smallest width of 600dp or more; getScreenSize gives the display's pixels as x
 * and y.
 */
package util

import android.content.Context
import android.graphics.Point
import app.AppContext

object DisplayUtils {
    fun isTablet() = AppContext.get().resources.configuration.smallestScreenWidthDp >= 600

    fun getScreenSize(context: Context) = context.resources.displayMetrics.let { Point(it.widthPixels, it.heightPixels) }
}
