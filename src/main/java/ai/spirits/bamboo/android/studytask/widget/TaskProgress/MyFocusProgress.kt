/*
 * A horizontal pill-shaped bar with three layers: a rounded track in the total colour, a focus
 * segment starting at the left padding, and a distraction segment right after it. The two segments
 * are clipped to the track's rounded shape, and a thin rounded border is drawn on top. setData
 * keeps the integer percents, turns them into pixel lengths of the track between the paddings, and
 * requests a redraw. onMeasure caches the view size and calls setData again with the last
 * percents, so the segments follow a size change.
 */
package ai.spirits.bamboo.android.studytask.widget.TaskProgress

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.expand.dp2px
import ai.spirits.bamboo.android.expand.measureSize

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

/**
 * Every constructor builds the four paints once in initPaint; onDraw only reads them.
 */
class MyFocusProgress : View {
    constructor(context: Context) : super(context) {
        this.mContext = context
        initPaint()
    }
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        this.mContext = context
        initPaint()
    }
    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(context, attributeSet, defStyle) {
        this.mContext = context
        initPaint()
    }

    // 进度条边框的paint
    lateinit var borderPaint: Paint
    // 进度的 paint
    lateinit var focusPaint: Paint
    // 分神进度的paint
    lateinit var distractPaint: Paint
    // 总进度的paint
    lateinit var totalPaint: Paint
    lateinit var mContext: Context
    // paddingLeft & paddingRight
    var fPadding: Float = dp2px(context, 5f)
        get() = field
        set(value) {
            field = value
        }
    // view的宽度
    var fViewWidth = 0f
    /**
     * The height from the last measure is also the bar thickness, and half of it is the corner
     * radius, so both ends of the track are semicircles.
     */
    var fViewHeight = 0f
    // 已经完成的进度条
    var fFocusPercent = 0f
        get() = field
        set(value) {
            // Despite the name, this holds a pixel length measured from the left padding, computed
            // by setData; setting it directly only stores the value and does not redraw.
            field = value
        }
    // 分神的进度条
    var fDistractPercent = 0f
        get() = field
        set(value) {
            // This is the pixel length of the distraction segment, which onDraw places directly
            // after the focus segment.
            field = value
        }
    // 初始化paint
    private fun initPaint() {
        // Stroke style makes only the outline of the rounded track get drawn, with round caps and
        // anti-aliasing.
        borderPaint = Paint().apply {
            style = Paint.Style.STROKE // 设置为空心
            strokeWidth = dp2px(context, 10f)
            isAntiAlias = true // 设置为抗锯齿
            strokeWidth = dp2px(context, 1f) // 设置笔的宽度
            strokeCap = Paint.Cap.ROUND
            color = ContextCompat.getColor(context, R.color.ProgressBorder) // 设置笔的颜色
        }
        // The focus, distraction and total paints keep the default fill style, so drawRect and
        // drawPath fill whole areas with their colours.
        this.focusPaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = fViewHeight
            strokeCap = Paint.Cap.ROUND
            color = ContextCompat.getColor(context, R.color.ProgressFocus)
        }
        this.distractPaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = fViewHeight
            strokeCap = Paint.Cap.ROUND
            color = ContextCompat.getColor(context, R.color.ProgressDistract)
        }
        this.totalPaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = fViewHeight
            strokeCap = Paint.Cap.ROUND
            color = ContextCompat.getColor(context, R.color.ProgressTotal)
        }
    }
    // 最近一次setData给的百分比
    private var iFocusPercent = 0
    /**
     * This pair is the only input onMeasure replays, so the percents survive any number of
     * re-measures.
     */
    private var iDistractPercent = 0
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Size is cached for onDraw and setData; the segments are worked out again from the
        // percents last given, so they follow a size change.
        this.fViewWidth = measureSize(widthMeasureSpec).toFloat()
        this.fViewHeight = measureSize(heightMeasureSpec).toFloat()
        setData(iFocusPercent, iDistractPercent)
    }

    override fun onDraw(canvas: Canvas) {
        // 画进度条
        val rect = RectF(this.fPadding, 0f,
            this.fViewWidth - this.fPadding, this.fViewHeight)
        // All eight radii are half the height, which gives a stadium shape spanning the track
        // between the paddings.
        val path = Path().apply {
            addRoundRect(
                rect, floatArrayOf(this@MyFocusProgress.fViewHeight / 2, this@MyFocusProgress.fViewHeight / 2,
                this@MyFocusProgress.fViewHeight / 2, this@MyFocusProgress.fViewHeight / 2,
                this@MyFocusProgress.fViewHeight / 2, this@MyFocusProgress.fViewHeight / 2,
                this@MyFocusProgress.fViewHeight / 2, this@MyFocusProgress.fViewHeight / 2),
                Path.Direction.CW)
        }
        // Clipping before any drawing trims the square ends of the segment rectangles to the
        // rounded track; the clip stays in force for the border drawn later in this pass.
        canvas.clipPath(path)

        // The track is drawn first so the two segments paint over it.
        canvas.drawPath(path, this.totalPaint)// 画总进度
        // 画已完成进度，起点是左边距
        canvas.drawRect(this.fPadding, 0f,
            this.fPadding + this.fFocusPercent,
            this.fViewHeight, this.focusPaint)
        // 画分神的进度条
        // 起点是已完成的结束点位置
        canvas.drawRect(
            this.fPadding + this.fFocusPercent,
            0f,
            this.fPadding + this.fFocusPercent + this.fDistractPercent,
            this.fViewHeight, this.distractPaint)
        // The border is drawn last so it sits above both segments.
        drawBorder(canvas)
    }
    private fun drawBorder(canvas: Canvas) {
        val rect = RectF(this.fPadding, 0f, this.fViewWidth.minus(this.fPadding).toFloat(), this.fViewHeight)
        val path = Path().apply {
            addRoundRect(
                rect, floatArrayOf(this@MyFocusProgress.fViewHeight / 2, this@MyFocusProgress.fViewHeight / 2,
                this@MyFocusProgress.fViewHeight / 2, this@MyFocusProgress.fViewHeight / 2,
                this@MyFocusProgress.fViewHeight / 2, this@MyFocusProgress.fViewHeight / 2,
                this@MyFocusProgress.fViewHeight / 2, this@MyFocusProgress.fViewHeight / 2),
                Path.Direction.CW)
        }
        canvas.drawPath(path, this.borderPaint)
    }
    /**
     * Percents are not clamped: focus 70 and distraction 50 push the distraction segment past the
     * track end, where the clip cuts it off.
     */
    fun setData (_fFocusPercent : Int, _fDistractPercent: Int) {
        this.iFocusPercent = _fFocusPercent
        this.iDistractPercent = _fDistractPercent
        // A width smaller than both paddings together yields 0 rather than a negative track.
        val temp = (this.fViewWidth - 2 * this.fPadding).coerceAtLeast(0f)
        // Percent of the track width between the paddings: a 300px width, 5px padding and 40 give 116px. Before the first
        // measure the width is 0, so both segments stay empty until onMeasure works them out.
        this.fFocusPercent = (temp * _fFocusPercent / 100f)
        this.fDistractPercent = (temp * _fDistractPercent / 100f)
        // Only a redraw is requested, since the view size does not depend on the percents.
        this.invalidate()
    }
}
