/*
 * Asks the translation service to translate between the two languages' iso codes, either of which
 * may be null, and passes the callback on; context and feature are not used.
 */
package translation

import analytics.FeatureTracker
import android.content.Context
import languages.TranslationLanguages
import stubs.TranslationService

class TranslationRequester {
    class Request(val from: TranslationLanguages.Language?, val to: TranslationLanguages.Language?)

    @Suppress("UNUSED_PARAMETER")
    fun request(context: Context, request: Request, feature: FeatureTracker.Feature, callback: () -> Unit) =
        TranslationService.request(request.from?.iso, request.to?.iso, callback)
}
