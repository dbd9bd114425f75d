/*
 * Pairs a Paint with integer x, y coordinates, with data-class equality and copy.
 */
package com.zenvero.widgetcollection.NMDChart

import android.graphics.Paint

data class DrawLineData(var mPaint: Paint,var x:Int,var y:Int)
