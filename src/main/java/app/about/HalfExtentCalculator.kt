package app.about

import android.graphics.RectF
import b2.c_2
import kotlin.math.max

internal object HalfExtentCalculator : c_2 {
    override fun a(bounds: RectF): Float {
        val width: Float = bounds.right - bounds.left
        val h: Float = bounds.bottom - bounds.top
        // A 40x10 rect gives max(20, 5) = 20.
        return max(width / 2f, h / 2f)
    }
}
