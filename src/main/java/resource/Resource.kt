/*
 * A load's state: data, failure or still loading; dataOrNull gives the data only for Success.
 */
package resource

sealed class Resource<T> {
    class Success<T>(val data: T) : Resource<T>()
    class Error<T>(val error: Throwable) : Resource<T>()
    class Loading<T> : Resource<T>()

    fun dataOrNull() = (this as? Success)?.data
}
