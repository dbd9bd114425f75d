/*
 * Mutable, serializable record of six string fields, each starting empty, plus a derived t that
 * reformats a date string through TimeUtils.
 */
package ai.spirits.bamboo.android.bean

import ai.spirits.bamboo.android.utils.TimeUtils

import java.io.Serializable

class StudyDataTimelineBean : Serializable {
    var createDate = ""
    var time = ""
    var msg = ""
    var recordId = ""
    var childId = ""
    var type = ""

    // Formatted time, taken from createDate when set, otherwise from time
    val t:String
        get() = if(createDate.length>0){
            // Recomputed on every read, so later changes to either field show up.
            TimeUtils.stampToDataTime1(TimeUtils.dataToStamp(createDate))
        }else{
            TimeUtils.stampToDataTime1(TimeUtils.dataToStamp(time))
        }

}
