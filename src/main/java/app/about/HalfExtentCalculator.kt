/*
 * Supplies a Material CornerSize equal to half the larger side of the bounds; bounds of 100 by 40
 * give 50.
 */
package app.about

import android.graphics.RectF
import com.google.android.material.shape.CornerSize
import kotlin.math.max

internal object HalfExtentCalculator : CornerSize {
    override fun getCornerSize(bounds: RectF): Float {
        val width: Float = bounds.right - bounds.left
        val height: Float = bounds.bottom - bounds.top
        return max(width / 2f, height / 2f)
    }
}
