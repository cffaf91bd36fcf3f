/*
 * Creates the app-wide objects when the process starts. onCreate first stores the instance for
 * get(), then makes the analytics tracker, user settings, service manager, page controller and DI
 * component. Because instance is lateinit, calling get() before Application.onCreate has run
 * throws. UserSettings writes each flag to the private user_settings preferences with apply, which
 * commits in the background.
 */
package app

import analytics.AnalyticsTracker
import android.app.Application
import android.content.Context
import com.evsanor.pressreader.android.core.ServiceManager
import di.AppComponentImpl
import navigation.PageController

class AppContext : Application() {
    val context: Context get() = this
    lateinit var analyticsTracker: AnalyticsTracker
    lateinit var userSettings: UserSettings
    private lateinit var serviceManager: ServiceManager
    private lateinit var pageController: PageController

    override fun onCreate() {
        super.onCreate()
        instance = this
        analyticsTracker = AnalyticsTracker()
        userSettings = UserSettings(this)
        serviceManager = ServiceManager()
        pageController = PageController()
        di.AppComponent.Holder.component = AppComponentImpl()
    }

    fun serviceManager() = serviceManager

    fun pageController() = pageController

    companion object {
        private lateinit var instance: AppContext

        @JvmStatic
        fun get() = instance
    }
}

class UserSettings(context: Context) {
    private val preferences = context.getSharedPreferences("user_settings", Context.MODE_PRIVATE)

    fun setInterestSelected(selected: Boolean) = preferences.edit().putBoolean("interest_selected", selected).apply()

    fun setBookSelected(selected: Boolean) = preferences.edit().putBoolean("book_selected", selected).apply()
}
