/*
 * Turns a DrawLineData's x and y into a new HandWritePoint, dropping the paint.
 */
@file:JvmName("DrawLineDataKt")

package com.zenvero.widgetcollection.NMDChart

val DrawLineData.Point:HandWritePoint
  get() {
    return HandWritePoint(this.x,this.y)
  }
