/*
 * Reports whether the app context's active network is connected; with no active network it reports
 * false.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import app.AppContext

object NetworkUtils {
    @Suppress("DEPRECATION")
    fun isConnected() =
        (AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
}
