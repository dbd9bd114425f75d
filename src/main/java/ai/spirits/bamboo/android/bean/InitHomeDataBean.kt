/*
 * Mutable holder for device strings, three nullable lists and a plan time. Other classes can read
 * statusList but can change it only through setStatusListt.
 */
package ai.spirits.bamboo.android.bean

import com.zenvero.widgetcollection.NMDChart.ChartData

import java.util.ArrayList

class InitHomeDataBean {
    var deviceNo: String? = null
    var version: String? = null
    var deviceVersion: String? = null
    var bobyList: ArrayList<ChildInformationBean>? = null
    var messageList: ArrayList<StudyDataTimelineBean>? = null
    var statusList: ArrayList<ChartData>? = null
        private set
    var planTime=0

    // The public setter keeps this spelling
    fun setStatusListt(bobyList: ArrayList<ChartData>?) {
        // Stores the given list reference as is, including null.
        statusList = bobyList
    }
}
