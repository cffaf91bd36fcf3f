/*
 * Drives one run of the app under Robolectric with native graphics, in a fixed order. It starts
 * the activity on the data, searches if asked, and lets pending work run. It then lays the window
 * out at 480 by 800 pixels, prints its texts and draws it.
 */
package com.evsanor.bakersfield.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import search.SearchParams
import java.io.File

/**
 * Starts the app on the user's data: -Ddata=FILE (JSON for the content stand-in), and -Dquery=WORDS to
 * search, or -Durl=MEDIA_URL to play. Prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Example {
    @Test
    fun run() {
        // Without -Ddata the data is an empty JSON object.
        val data = System.getProperty("data")?.let { File(it).readText() } ?: "{}"
        val intent = System.getProperty("url")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        val activity = start(data, intent)
        // The search goes through the root router's article actions callback; both must exist or
        // this throws.
        System.getProperty("query")?.let { activity.getRootRouter().viewModel.articleActions!!.callback!!.onSearch(SearchParams(it)) }
        // Lets posted results, such as the search's postValue calls, reach the views before they
        // are read.
        idle()
        val root = activity.window.decorView
        // EXACTLY forces the 480 by 800 size whatever the emulated device is, so the output has
        // the same size on every run.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        // Blank texts are dropped, and the output starts with a --- screen --- line.
        println(texts(root).filter { it.isNotBlank() }.joinToString("\n", "--- screen ---\n"))
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG ignores the quality of 100; the target directory must exist or opening the file
        // throws.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
