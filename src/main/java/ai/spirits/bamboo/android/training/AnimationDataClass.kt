/*
 * Builds property animations that move a view: a single random shift or rotation, and an endless
 * loop that steps the view through the paired offsets in xSet and ySet. getAniSet turns one table
 * index into a step that sets translationX and translationY together over lDuration.
 * setNStartAnimation chains these steps on the main thread, waiting lDuration between starts so
 * each step begins as the last one ends. The loop runs in a coroutine that is cancelled once the
 * view is detached from its window.
 */
package ai.spirits.bamboo.android.training

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.LinearInterpolator
import com.cyralor.core.utils.UIUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Offsets in dp, read in pairs with ySet at the same index; setNStartAnimation indexes both arrays
 * using xSet.size, so the two must stay the same length.
 */
val xSet = floatArrayOf(0f, -2.33f, -4.5f, -6.36f, -7.79f, -8.69f, -9f, -8.69f, -7.79f, -6.36f, -4.5f, -2.33f, -0f, 2.33f, 4.5f, 6.36f, 7.79f, 8.69f, 9f, 8.69f, 7.79f, 6.36f, 4.5f, 2.33f)

val ySet =
    floatArrayOf(-9f, -8.69f, -7.79f, -6.36f, -4.5f, -2.33f, -0f, 2.33f, 4.5f, 6.36f, 7.79f, 8.69f, 9f, 8.69f, 7.79f, 6.36f, 4.5f, 2.33f, 0f, -2.33f, -4.5f, -6.36f, -7.79f, -8.69f)

/**
 * Step length in milliseconds, used both as the animation duration and as the pause between loop
 * steps.
 */
val lDuration = 160L

/**
 * Values 0 to 5 each pick a shift or rotation; any other value gets the same move as 3. Each
 * animator is given only a target value, so it starts from the property's current value.
 */
fun ranAnimation(v: View, iValue: Int): ObjectAnimator {
    val temp: ObjectAnimator
    when (iValue) {
        0 -> {
            temp = ObjectAnimator.ofFloat(
                v,
                "translationY",
                UIUtils.dp2px((10..20).random().toFloat()) * -1f
            ).apply {
                // The range works out to -40..360 ms, so any draw from -40 to 0 becomes a zero
                // duration.
                duration = (lDuration - 200..lDuration + 200).random().coerceAtLeast(0L)
            }
        }
        1 -> {
            temp = ObjectAnimator.ofFloat(
                v,
                "translationX",
                UIUtils.dp2px((10..20).random().toFloat()) * -1f
            ).apply {
                duration = (lDuration - 200..lDuration + 200).random().coerceAtLeast(0L)
            }
        }
        2 -> {
            temp =  ObjectAnimator.ofFloat(
                v,
                "translationY",
                UIUtils.dp2px((10..20).random().toFloat())
            ).apply {
                duration = (lDuration - 200..lDuration + 200).random().coerceAtLeast(0L)
            }
        }
        3 -> {
            temp = ObjectAnimator.ofFloat(
                v,
                "translationX",
                UIUtils.dp2px((10..20).random().toFloat())
            ).apply {
                duration = (lDuration - 200..lDuration + 200).random().coerceAtLeast(0L)
            }
        }
        4 -> {
            temp = ObjectAnimator.ofFloat(
                v,
                "rotationY",
                UIUtils.dp2px((0..10).random().toFloat())
            ).apply {
                duration = (lDuration - 200..lDuration + 200).random().coerceAtLeast(0L)
            }
        }
        5 -> {
            temp = ObjectAnimator.ofFloat(
                v,
                "rotationY",
                UIUtils.dp2px((-10..0).random().toFloat())
            ).apply {
                duration = (lDuration - 200..lDuration + 200).random().coerceAtLeast(0L)
            }
        }
        else -> {
            temp = ObjectAnimator.ofFloat(
                v,
                "translationX",
                UIUtils.dp2px((10..20).random().toFloat())
            ).apply {
                duration = (lDuration - 200..lDuration + 200).random().coerceAtLeast(0L)
            }
        }
    }
    return temp
}

/**
 * index must lie in 0 until xSet.size; setNStartAnimation keeps it in range with a modulo.
 */
fun getAniSet(index: Int, v: View): AnimatorSet {
    return AnimatorSet().apply {
        playTogether(ObjectAnimator.ofFloat(
            v, "translationX", UIUtils.dp2px(
                xSet[index]
            )),
            ObjectAnimator.ofFloat(
                v,
                "translationY",
                UIUtils.dp2px(ySet[index])))
        duration = lDuration
        interpolator = LinearInterpolator()
    }
}

fun setNStartAnimation(v: View, startIndex: Int = 0) {
    val job = CoroutineScope(Dispatchers.Main).launch {
        // One extra step so the loop ends back at the starting position
        val sets = arrayOfNulls<AnimatorSet>(xSet.size + 1)
        for (index in sets.indices)
            // Example: startIndex 5 gives indices 5..23 and then 0..5, so sets[24] returns the
            // view to the start position; a negative startIndex gives a negative remainder and an
            // out-of-range index.
            sets[index] = getAniSet((startIndex + index) % xSet.size, v)
        sets[0]!!.start()
        delay(lDuration)

        // Later passes skip sets[0], since sets[24] already left the view at that position.
        while (true) {
            for (i in 1 until sets.size) {
                sets[i]?.start()
                delay(lDuration)
            }
        }
    }
    // The loop ends with its view: once the screen is gone, it holds nothing.
    v.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {}
        override fun onViewDetachedFromWindow(view: View) {
            job.cancel()
            view.removeOnAttachStateChangeListener(this)
        }
    })
}
