/*
 * Moves a caller-supplied view around a closed loop of 24 offset points by chaining short linear
 * translation animations over an inflated background. setNStartAnimation runs the chain from a
 * Main-thread coroutine and stores the view and start index, so onAttachedToWindow can resume a
 * loop that onDetachedFromWindow cancelled.
 */
package ai.spirits.bamboo.android.widget.SpaceBg

import ai.spirits.bamboo.android.R

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import androidx.constraintlayout.widget.ConstraintLayout

import com.cyralor.core.utils.UIUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 우주 배경 생성
 *
 * @param context It is context
 * @param attributeSet It is attributeSet
 * @param defStyleAttr It is defStyleAttr ,default is 0
 */
class SpaceView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context,attributeSet,defStyleAttr) {
    init {
        inflate(context, R.layout.view_space, this)
    }

    // 애니메이션 진행 시간 기본
    val lDuration = 160L

    private var aniJob: Job? = null
    private var aniView: View? = null
    private var aniStartIndex = 0

    /**
     * Resumes only when a view was set earlier and no loop is running, so an attach never starts a
     * second one.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val view = aniView
        if (view != null && aniJob == null) setNStartAnimation(view, aniStartIndex)
    }

    /**
     * The coroutine scope is not tied to this view, so only this cancel stops the endless loop.
     */
    override fun onDetachedFromWindow() {
        aniJob?.cancel()
        aniJob = null
        super.onDetachedFromWindow()
    }

    // 조금 더 역동적으로 만들기 위한 랜덤 애니메이션 리스트
    fun ranAnimation(v:View, iValue : Int) = when(iValue){
        0 -> ObjectAnimator.ofFloat(v, "translationY", -(UIUtils.dp2px((10..20).random().toFloat()))).apply { duration = (lDuration - 200..lDuration + 200).random().coerceAtLeast(0L) }
        1 -> ObjectAnimator.ofFloat(v, "translationX", -(UIUtils.dp2px((10..20).random().toFloat()))).apply { duration = (lDuration - 200..lDuration + 200).random().coerceAtLeast(0L) }
        2 -> ObjectAnimator.ofFloat(v, "translationY", UIUtils.dp2px((10..20).random().toFloat())).apply { duration = (lDuration - 200..lDuration + 200).random().coerceAtLeast(0L) }
        3 -> ObjectAnimator.ofFloat(v, "translationX", UIUtils.dp2px((10..20).random().toFloat())).apply { duration = (lDuration - 200..lDuration + 200).random().coerceAtLeast(0L) }
        4 -> ObjectAnimator.ofFloat(v, "rotationY", UIUtils.dp2px((0..10).random().toFloat())).apply { duration = (lDuration - 200..lDuration + 200).random().coerceAtLeast(0L) }
        5 -> ObjectAnimator.ofFloat(v, "rotationY", UIUtils.dp2px((-10..0).random().toFloat())).apply { duration = (lDuration - 200..lDuration + 200).random().coerceAtLeast(0L) }
        else -> ObjectAnimator.ofFloat(v, "translationX", (UIUtils.dp2px((10..20).random().toFloat()))).apply { duration = (lDuration - 200..lDuration + 200).random().coerceAtLeast(0L) }
    }

    // 배경 이동 애니메이션에 위치 차등 적용을 위한 x,y 좌표값
    val xSet = floatArrayOf(0f,-2.33f,-4.5f,-6.36f,-7.79f,-8.69f,-9f,-8.69f,-7.79f,-6.36f,-4.5f,-2.33f,-0f,2.33f,4.5f,6.36f,7.79f,8.69f,9f,8.69f,7.79f,6.36f,4.5f,2.33f)
    /**
     * getAniSet reads both arrays with one index, so their lengths must match; pair 6 is (-9, 0)
     * dp.
     */
    val ySet = floatArrayOf(-9f,-8.69f,-7.79f,-6.36f,-4.5f,-2.33f,-0f,2.33f,4.5f,6.36f,7.79f,8.69f,9f,8.69f,7.79f,6.36f,4.5f,2.33f,0f,-2.33f,-4.5f,-6.36f,-7.79f,-8.69f)

    // 2단계 분리된 애니메이션 등록,스타트 진행 할 animation object
    fun getAniSet(index : Int, v: View) : AnimatorSet{
        val aniSetMove : AnimatorSet = AnimatorSet()
        val aniX = ObjectAnimator.ofFloat(v, "translationX",UIUtils.dp2px(xSet[index]))
        val aniY = ObjectAnimator.ofFloat(v, "translationY",UIUtils.dp2px(ySet[index]))
        aniSetMove.playTogether(aniX,aniY)
        aniSetMove.duration = lDuration
        aniSetMove.interpolator = LinearInterpolator()
        return aniSetMove
    }

    fun setNStartAnimation(v: View,startIndex : Int = 0){
        aniJob?.cancel()
        aniView = v
        aniStartIndex = startIndex
        aniJob = CoroutineScope(Dispatchers.Main).launch {
            // Builds 25 sets: with startIndex 3, elements 0 and 24 both target point 3, and
            // elements 1..23 cover 4..23 then 0..2; startIndex must not be negative.
            val aniSetArr : Array<AnimatorSet> = Array(xSet.count()+1) { index ->
                getAniSet((startIndex+index) % xSet.count(), v)
            }

            // Runs once to reach the start point; the loop starts at 1 because element 24 also
            // ends there.
            aniSetArr[0].start()
            delay(lDuration)

            while (true){
                for (it in 1 until aniSetArr.size){
                    aniSetArr[it].start()
                    // Waiting each set's 160 ms duration chains the moves end to end, so one lap
                    // takes 3840 ms.
                    delay(lDuration)
                }
            }
        }
    }
}
