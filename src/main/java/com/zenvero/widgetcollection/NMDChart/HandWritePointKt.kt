/*
 * Point and Rect geometry helpers: angles between points, points along an angle, bounding Rects
 * and corners.
 */
@file:JvmName("HandWritePointKt")

package com.zenvero.widgetcollection.NMDChart

import android.graphics.Rect
import kotlin.math.atan
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan

/**
 * Gives the direction from point to this in degrees, with y up; e.g. from (1,0) to (0,0) gives
 * atan(0)+180 = 180, and results fall in (0, 360].
 */
fun HandWritePoint.angleWith(point:HandWritePoint): Double {
    val dx = point.x - this.x
    //纵坐标取反，向上为正
    val dy = this.y - point.y
    var angle = atan(dy.toDouble().div(dx.toDouble())) * 180 / Math.PI
    when (dx >= 0) {
        true  -> angle += 180
        false -> if (dy >= 0) angle += 360
    }
    return angle
}

/**
 * Taking min and max per axis keeps left <= right and top <= bottom.
 */
fun HandWritePoint.RectWith(p1:HandWritePoint): Rect {
    val left = min(this.x, p1.x)
    val top = min(this.y, p1.y)
    val right = max(this.x, p1.x)
    val bottom = max(this.y, p1.y)
    return Rect(left, top, right, bottom)
}

/**
 * Finds the point at x = dx on the line through this at angle degrees; e.g. (0,10), 45 and dx 4
 * give (4,6).
 */
fun HandWritePoint.PointByAngleAndPoint(angle:Double,dx:Int): HandWritePoint {

    val y = tan(angle * Math.PI / 180) * (dx - this.x)
    return HandWritePoint(dx, this.y - y.toInt())
}

/**
 * Moves only right, so left stays fixed.
 */
fun Rect.setWidth(width:Int){
    right = this.left + width
}

fun Rect.getWidth():Int{
    return this.right - this.left
}

val Rect.rightBottom:HandWritePoint
    get() {
        return HandWritePoint(this.right,this.bottom)
    }

val Rect.rightTop:HandWritePoint
    get() {
        return HandWritePoint(this.right,this.top)
    }

val Rect.leftTop: HandWritePoint
    get() {
        return HandWritePoint(this.left,this.top)
    }
val Rect.leftBottom: HandWritePoint
    get() {
        return HandWritePoint(this.left,this.bottom)
    }
