/*
 * Writes each event as an info line under the tag Analytics. A collection opening logs its id, its
 * title and the activity's class name. A media event logs its type, name, publication, issue and
 * page.
 */
package analytics

import android.app.Activity
import android.util.Log
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection

class FeatureTracker {
    enum class Feature { DOWNLOADED_ARTICLE }
}

/** Records each event in the log: there is no analytics server. */
class AnalyticsTracker {
    fun trackCollectionOpened(activity: Activity, collection: Collection) =
        Log.i(TAG, "collectionOpened ${collection.id} ${collection.title} in ${activity.localClassName}")

    fun sendEvent(type: MediaType, name: String, publication: String?, issue: String?, page: Int) =
        Log.i(TAG, "$type $name $publication $issue $page")

    companion object {
        const val TAG = "Analytics"
    }
}
