/*
 * Shared helpers for the Robolectric tests. They build article JSON, load test data into the
 * content server before launching MainActivity, run pending main-looper work, and collect the
 * texts shown under a view.
 */
package com.evsanor.bakersfield.android

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.ContentServer

/** An article of the test data, as JSON. */
fun article(id: String, title: String, page: Int = 1, date: String = "2026-12-01", text: String = "") =
    """{"id":"$id","title":"$title","text":"$text","language":"en","page":$page,"cid":"c$id","date":"$date"}"""

/** Loads the content server with the data, then starts the app as its launcher does. */
fun start(data: String, intent: Intent? = null): MainActivity {
    // Loading comes first, so the activity's first requests are answered from this data. Each load
    // replaces all earlier data.
    ContentServer.load(data)
    // setup takes the activity through create, start and resume. Idling afterwards runs the work
    // it posted to the main looper before the caller asserts.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
}

/**
 * Runs the tasks due now on the main looper. Tasks posted with a delay stay queued.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The texts of the text views under the view, in order. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
