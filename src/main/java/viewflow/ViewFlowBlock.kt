/*
 * Pairs a block with a span that starts full width; setSpanSize accepts any value without a range
 * check.
 */
package viewflow

import com.evsanor.pressreader.android.reading.nativeflow.blocks.Block

class ViewFlowBlock(val block: Block) {
    // Columns of the screen's two-column grid that this row takes.
    private var span = 2

    fun setSpanSize(size: Int) {
        span = size
    }

    fun getSpanSize() = span
}
