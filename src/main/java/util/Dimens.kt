package util

import android.content.Context

/** Converts density-independent pixels to whole pixels for this context's display. */
fun Context.toPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

/** Converts density-independent pixels to pixels for this context's display. */
fun Context.toPxFloat(dp: Float): Float = dp * resources.displayMetrics.density
