/*
 * Stand-in for the translation service, which can't be had here: it answers each request on the main
 * thread, as the real service's reply would arrive, and keeps the requests it got.
 */
package stubs

import android.os.Handler
import android.os.Looper

object TranslationService {
    val requests = mutableListOf<Pair<String?, String?>>()

    fun request(from: String?, to: String?, reply: () -> Unit) {
        requests += from to to
        Handler(Looper.getMainLooper()).post(reply)
    }
}
