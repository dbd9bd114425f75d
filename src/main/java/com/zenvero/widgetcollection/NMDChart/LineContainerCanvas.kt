/*
 * Draws a horizontally scrolling line chart: x-axis ticks with labels, then each series of points
 * joined by curved segments. On every draw the view moves itself with setX to a window that starts
 * a third of its width left of selfScrollX and spans one view width. Only ticks and points whose x
 * falls in that window are drawn, shifted into view coordinates by subtracting the window start
 * and adding contantInsetLeft. Tick styles come from dataSource, which must be assigned before any
 * draw with a positive xAxisInterval, or the lateinit read throws. Series come from lineDataArray,
 * and control1 and control2 supply the Bézier control points for each segment.
 */
package com.zenvero.widgetcollection.NMDChart

import ai.spirits.bamboo.android.expand.dp2px
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

class LineContainerCanvas : View {
    val TAG = "MilesDefiniensChart"

    lateinit var dataSource :LineContainerCanvasDataSource

    /**
     * One inner list per series; consecutive entries are joined in list order.
     */
    var lineDataArray = arrayListOf<ArrayList<DrawLineData> >()
    /**
     * Spacing in content pixels between ticks; zero or less skips the axis entirely.
     */
    var xAxisInterval = 0

    /**
     * Scroll offset in content coordinates that anchors the visible window.
     */
    var selfScrollX = 0
    /**
     * Added to every drawn x so content can start right of the view's left edge.
     */
    var contantInsetLeft = 0

    constructor(context: Context)  : super(context){}
    constructor(context: Context,attributeSet: AttributeSet) : super(context,attributeSet){}
    constructor(context: Context,attributeSet: AttributeSet,defStyleAttr:Int) : super(context,attributeSet,defStyleAttr){}

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        drawLine(canvas)
    }

    fun drawLine(canvas: Canvas){
        // Example: width 900 and selfScrollX 1200 give a window of 900..1800, so content a third
        // of a width left of the scroll point is also drawn.
        val juiceInset = width / 3//补水
        val leftJuice = selfScrollX - juiceInset
        val rightJuice = leftJuice + width
        val mLeftJuice = leftJuice.toFloat()
        // Placing the view at leftJuice while drawing at x - leftJuice keeps each content x at a
        // fixed spot in the parent as selfScrollX changes.
        setX(mLeftJuice)

        if(xAxisInterval > 0){
            //画坐标轴
            var i = 0
            var x = i * xAxisInterval
            // Ticks are walked from 0 even when off-screen, so i stays an absolute tick index;
            // with interval 100 and window 900..1800, only ticks 9 to 18 are drawn.
            while (x <= rightJuice) {
                if(x >= leftJuice){
                    // Zoom is always passed as 1f here.
                    var scale = dataSource.xAxisScale(1f, i, x)
                    var yA = scale.yZero
                    // The tick runs upward from yZero, since smaller y is higher on screen.
                    var yB = scale.yZero - scale.height
                    //画尺
                    canvas.drawLine(x - mLeftJuice + contantInsetLeft, yA.toFloat(), x - mLeftJuice + contantInsetLeft, yB.toFloat(), scale.paint)
                    //画刻度文字
                    var text = scale.label
                    var bounds = getTextBounds(text, scale.labelPaint)
                    // Shifts the label left by half its measured width to center it under the
                    // tick.
                    var textX = x - (bounds.width() / 2) - mLeftJuice + contantInsetLeft
                    var textY = (yA + bounds.height() + scale.labelOffset).toFloat()
                    canvas.drawText(text, textX, textY + dp2px(context, 2f), scale.labelPaint)
                }
                i++
                x = i * xAxisInterval
            }
        }

        //画线
        for(i in lineDataArray.indices){
            var dataArray = lineDataArray[i]
            // This is the last index, not the size, so series with fewer than two points are
            // skipped.
            var datasCount = dataArray.size-1

            if(datasCount < 1){
                continue
            }
            //从第二个点开始, 每个点与前一个点连线
            for(j in 1..datasCount){
                var currentData = dataArray[j]
                // A segment is kept or dropped by its end point alone, even if its start lies
                // inside the window.
                if(currentData.x < leftJuice || currentData.x > rightJuice){
                    continue
                }

                /**
                 * 贝塞尔曲线画法计算控制点
                 */
                var pre_preData: DrawLineData? = if(j > 1)dataArray[j-2] else null
                var preData = dataArray[j-1]
                var nextData: DrawLineData? = if(j < datasCount)dataArray[j+1] else null

                // Interior segments get a cubic curve, the last segment of a series a quadratic
                // using control1, the first a quadratic using control2, and a two-point series a
                // straight line.
                if(pre_preData != null && nextData != null) {
                    var controlPointOne = control1(pre_preData.Point, preData.Point, currentData.Point)
                    var controlPointTwo = control2(preData.Point, currentData.Point, nextData.Point)

                    var path = Path()
                    path.moveTo(preData.x - mLeftJuice + contantInsetLeft, preData.y.toFloat())
                    path.cubicTo(controlPointOne.x - mLeftJuice + contantInsetLeft, controlPointOne.y.toFloat(), controlPointTwo.x - mLeftJuice + contantInsetLeft, controlPointTwo.y.toFloat(), currentData.x - mLeftJuice + contantInsetLeft, currentData.y.toFloat())
                    // Each segment takes its paint from its end point, not its start.
                    canvas.drawPath(path, currentData.mPaint)
                }else if(pre_preData != null) {
                    var controlPointOne = control1(pre_preData.Point, preData.Point, currentData.Point)

                    var path = Path()
                    path.moveTo(preData.x - mLeftJuice + contantInsetLeft, preData.y.toFloat())
                    path.quadTo(controlPointOne.x - mLeftJuice + contantInsetLeft, controlPointOne.y.toFloat(), currentData.x - mLeftJuice + contantInsetLeft, currentData.y.toFloat())
                    canvas.drawPath(path, currentData.mPaint)
                }else if(nextData != null) {
                    var controlPointOne = control2(preData.Point, currentData.Point, nextData.Point)

                    var path = Path()
                    path.moveTo(preData.x - mLeftJuice + contantInsetLeft, preData.y.toFloat())
                    path.quadTo(controlPointOne.x - mLeftJuice + contantInsetLeft, controlPointOne.y.toFloat(), currentData.x - mLeftJuice + contantInsetLeft, currentData.y.toFloat())
                    canvas.drawPath(path, currentData.mPaint)
                }else{
                    canvas.drawLine((preData.x - mLeftJuice + contantInsetLeft).toFloat(), preData.y.toFloat(), (currentData.x - mLeftJuice + contantInsetLeft).toFloat(), currentData.y.toFloat(), currentData.mPaint)
                }
            }
        }
    }

    /**
     * Control point leaving p1 toward p2, a third of the way across the p1.RectWith(p2) width.
     */
    fun control1(p0:HandWritePoint, p1:HandWritePoint, p2:HandWritePoint):HandWritePoint {
        // The curve direction is taken as the midpoint between this angle and p2.angleWith(p1),
        // but only when y keeps moving the same way through p0, p1, p2.
        var  angle = p1.angleWith(p0)
        var controlRect = p1.RectWith(p2)
        controlRect.setWidth(controlRect.getWidth() / 3)        //设置控制区域的宽度为矩形的1/3

        if (p0.y < p1.y) {                                    //如果第一个点的y坐标小于第二个点的y坐标
            if (p1.y < p2.y) {                                //并且第二个点的y坐标也小于第三个点的y坐标
                var point = p1.PointByAngleAndPoint(angle + (p2.angleWith(p1) - angle) / 2, p1.x + controlRect.getWidth()) //取两个夹角的中间值作为第一控制点的角
                point.y = java.lang.Math.min(p2.y, point.y)        //如果上面计算出来的角度使第一控制点超出了第三点,那么就取Y轴坐标较小的.
                return point
            }else {
                // p1 is a turning point here, so the angle blend is skipped and a corner of the
                // shortened rectangle is used.
                return controlRect.rightBottom
            }
        }else if (p1.y > p2.y) {                                                           //跟上面一样,但是y坐标依次减小的情况下
            var point = p1.PointByAngleAndPoint(angle + (p2.angleWith(p1) - angle) / 2, p1.x + controlRect.getWidth())
            point.y = java.lang.Math.max(p2.y, point.y)
            return point
        }else {
            // Reached when y does not keep falling past p1 either, including flat runs.
            return controlRect.rightTop
        }
    }

    /**
     * Mirror of control1 for the control point arriving at p2, using p3 to decide whether p2 is a
     * turning point.
     */
    fun control2(p1:HandWritePoint, p2:HandWritePoint, p3:HandWritePoint):HandWritePoint {
        var angle = p2.angleWith(p3)
        var controlRect = p1.RectWith(p2)

        // Puts the control x two-thirds of the way from p1 to p2; p1.x 0 and p2.x 90 give 60.
        controlRect.left = p2.x - (p2.x - p1.x) / 3                    //两个点的x差的1/3,
        controlRect.setWidth(controlRect.getWidth() / 3)

        if (p2.y < p3.y) {
            if (p1.y < p2.y) {
                var point = p2.PointByAngleAndPoint(angle + (p1.angleWith(p2) - angle) / 2, controlRect.left)
                // With y rising through p1, p2, p3, the control point may not go above p1.
                point.y = java.lang.Math.max(p1.y, point.y)
                return point
            }else {
                // p2 is a turning point, so a rectangle corner replaces the angle blend.
                return controlRect.leftTop
            }
        }else if (p1.y > p2.y) {
            var point = p2.PointByAngleAndPoint(angle + (p1.angleWith(p2) - angle) / 2, controlRect.left)
            // Falling case: the control point may not go below p1.
            point.y = java.lang.Math.min(point.y, p1.y)
            return point
        }else {
            return controlRect.leftBottom
        }
    }

    /**
     * Measures the whole string into a fresh Rect, whose width and height are used to place tick
     * labels.
     */
    fun getTextBounds(text:String, paint:Paint):Rect {
        var bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        return bounds
    }
}
