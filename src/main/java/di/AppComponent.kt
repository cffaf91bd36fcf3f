package di

import androidx.lifecycle.ViewModelProvider
import books.OpenBookHelper
import javax.inject.Provider
import repository.BooksRepository

interface AppComponent {
    object Holder {
        lateinit var component: AppComponent

        fun get() = component
    }
}

/** The app's single component, made once at application start. */
class AppComponentImpl : AppComponent, app.AppComponent {
    private val books = BooksRepository()
    private val openBookHelper = OpenBookHelper()

    val viewModelFactoryProvider = Provider<ViewModelProvider.Factory> { ViewModelProvider.NewInstanceFactory() }

    override val booksRepository = Provider { books }

    override fun getOpenBookHelper() = openBookHelper
}
