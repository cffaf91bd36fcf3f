/*
 * Shared objects are reached through Holder. The implementation makes one repository and one
 * helper up front and returns those same instances on every call, while each factory request
 * builds a new NewInstanceFactory.
 */
package di

import androidx.lifecycle.ViewModelProvider
import books.OpenBookHelper
import javax.inject.Provider
import repository.BooksRepository

interface AppComponent {
    object Holder {
        /**
         * Must be assigned before get() is called; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var component: AppComponent

        fun get() = component
    }

    val viewModelFactoryProvider: Provider<ViewModelProvider.Factory>

    val booksRepository: Provider<BooksRepository>

    fun getOpenBookHelper(): OpenBookHelper
}

/** The app's single component, made once at application start. */
class AppComponentImpl : AppComponent {
    private val books = BooksRepository()
    private val openBookHelper = OpenBookHelper()

    override val viewModelFactoryProvider = Provider<ViewModelProvider.Factory> { ViewModelProvider.NewInstanceFactory() }

    override val booksRepository = Provider { books }

    override fun getOpenBookHelper() = openBookHelper
}
