/*
 * Lets a context that implements it give out its root router fragment, which may be null.
 */
package routing

import com.evsanor.pressreader.android.core.RouterFragment

interface MainRouter {
    fun getRootRouter(): RouterFragment?
}
