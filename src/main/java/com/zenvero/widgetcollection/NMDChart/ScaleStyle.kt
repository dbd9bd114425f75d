/*
 * Style of one x-axis tick: its line rising from yZero by height, and its label drawn below.
 */
package com.zenvero.widgetcollection.NMDChart

import android.graphics.Paint

data class ScaleStyle(   //尺子的属性
        var yZero: Int,
        var height: Int,
        val paint: Paint,
        val label: String,
        val labelPaint: Paint,
        var labelOffset: Int = 0
)
