/*
 * Adds one rotation helper that can be used on any view.
 */
package ai.spirits.bamboo.android

import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

// 旋转视图：围绕自身中心从 fromDegree 匀速转到 toDegree，动画结束后保持终点角度
fun View.rotateDegree(fromDegree: Float, toDegree: Float, duration: Long) {
    val rotateAnimation = RotateAnimation(fromDegree, toDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
    rotateAnimation.fillAfter = true
    rotateAnimation.duration = duration
    rotateAnimation.interpolator = LinearInterpolator()
    // Starting this replaces any animation already on the view; as a view animation, it turns only
    // the drawing, not the view's rotation property.
    startAnimation(rotateAnimation)
}
