package ai.spirits.bamboo.android.studytask

import android.view.View

import androidx.viewpager.widget.ViewPager

import kotlin.math.abs

// [Modify] to config the visibility of side pages
private const val MIN_SCALE = 0.85f
private const val MIN_ALPHA = 0.5f

/**
 * Pages within one page of the centre shrink as they move away; all other pages stay at MIN_SCALE.
 */
class ZoomOutPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(view: View, position: Float) {
        view.post {
            when {
                position > -1 && position < 1 -> {
                    // [Modify] the next line to config the visibility
                    val scale = MIN_SCALE.coerceAtLeast(1 - abs(position))
                    view.scaleY = scale
                    view.scaleX = scale
                  }
                else -> {
                    // [Modify] the next line to config the visibility
                    view.scaleY = MIN_SCALE
                    view.scaleX = MIN_SCALE

                }
            }
        }
    }
}
