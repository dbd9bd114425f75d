/*
 * Immutable record that bundles message and chart lists with plan fields and a total time.
 */
package ai.spirits.bamboo.android.bean

import com.zenvero.widgetcollection.NMDChart.ChartData

data class HomeData (val messageList:List<MessageList>,val planStatus:Int,val bobyId:String,val planTimes:String,val chatList:List<ChartData>,val totalTime:Int)
