/*
 * Holds one chart entry's score, plan status, type, id and date, plus an optional cached
 * DrawLineData.
 */
package com.zenvero.widgetcollection.NMDChart

import java.util.Date

class ChartData {
  var score:Float = 0f
  var planStatus:Int = 0
  var type:String = ""
  var bobyId:String = ""
  var createDate:Date = Date()
  var cache: DrawLineData? = null
  var isEmptyDateScore:Boolean = false
}
