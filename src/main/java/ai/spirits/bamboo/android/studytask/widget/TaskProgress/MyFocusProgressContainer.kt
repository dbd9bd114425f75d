/*
 * A FrameLayout inflates a layout holding two text views with the same title and a frame that
 * contains a MyFocusProgress. setTitle sets the text and the number of minutes that maps to the
 * full width. onMeasure caches this container's width, and setTimeData uses both values to size
 * the frame in proportion to a time value before passing the percents on to the bar.
 */
package ai.spirits.bamboo.android.studytask.widget.TaskProgress

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.expand.measureSize

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

/**
 * 标题与进度条整合的容器
 */
class MyFocusProgressContainer : FrameLayout {
    var flRoot : FrameLayout
    var tvTextBottom: TextView
    var tvTextFront: TextView
    var flFrameContainer : FrameLayout // progress放置的容器
    var progress: MyFocusProgress// 进度条
    lateinit var mContext: Context
    /**
     * The minutes that fill the full container width default to 120.
     */
    var fMaxLengthMinutes = 2f * 60
    var fViewWidth: Float = 0f // 容器的宽度
        get() = field

    /**
     * This init block runs before each secondary constructor body, so the child views are bound as
     * soon as construction finishes; each id must exist in the inflated layout.
     */
    init {
        View.inflate(context, R.layout.view_my_progress, this)
        this.tvTextBottom = findViewById(R.id.tvTextBottom)
        this.tvTextFront = findViewById(R.id.tvTextFront)
        this.flFrameContainer = findViewById(R.id.flFrameContainer)
        this.progress = findViewById(R.id.progress)
        this.flRoot = findViewById(R.id.flRoot)
    }

    constructor(context: Context) : super(context) {
        this.mContext = context
    }
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        this.mContext = context
    }
    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(context, attributeSet, defStyle) {
        this.mContext = context
    }

    fun setTitle (title : String, maxMinutes : Float) {
        this.tvTextBottom.text = title
        this.tvTextFront.text = title
        // The new maximum only takes effect on the next setTimeData call.
        this.fMaxLengthMinutes = maxMinutes
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // setTimeData reads this cached width, which stays 0 until the first measure.
        this.fViewWidth = measureSize(widthMeasureSpec).toFloat()
    }

    // 外部调用API 设置当前基本数据
    fun setTimeData (totalTime: Int, focusPercent: Int = 0, distractPercent: Int = 0) {
        // frame
        val layoutParamsRoot = this.flFrameContainer.layoutParams
        // Width is totalTime × container width ÷ max minutes: 60 on a 600px container with a
        // maximum of 120 gives 300px. With a width of 0 the divisor is infinite and the frame
        // width becomes 0.
        layoutParamsRoot.width = (totalTime / (this.fMaxLengthMinutes / this.fViewWidth)).toInt()//  设置长度
        // Reassigning layoutParams triggers a new layout at that width; when both percents are 0,
        // the bar keeps whatever data it had before.
        this.flFrameContainer.layoutParams = layoutParamsRoot
        // progress
        if (focusPercent != 0 || distractPercent != 0) this.progress.setData(focusPercent, distractPercent)
    }
}
