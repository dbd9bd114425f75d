package com.zenvero.widgetcollection.NMDChart

/**
 * A point on the chart in view pixels, y growing downward. Its helpers (angleWith, RectWith,
 * PointByAngleAndPoint, the Rect corners) are in HandWritePointKt.kt, so this file declares
 * nothing at top level.
 */
class HandWritePoint(var x: Int, var y: Int)
