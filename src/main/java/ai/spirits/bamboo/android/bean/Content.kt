/*
 * Holds one plan record as mutable properties. Each field starts at null or zero until assigned,
 * and no logic or validation is applied.
 */
package ai.spirits.bamboo.android.bean

class Content {
    var planStatus: Int = 0
    //制定计划记录id
    var id: String? = null
    //玩具id
    var bobyId: String? = null
    //       实际执行计划的次数
    var status: Int = 0
    //       玩具名称
    var bobyName: String? = null
    //      具体执行时间
    var beginTime: String? = null
    //      具体执行哪一个小时
    var beginHour: Int = 0
    var endTime: String? = null
    //        制定计划次数
    var times: Int = 0
    var score: Float = 0f
    var deviceNo: String? = null
    /**
     * Stored as a plain Int. Nothing here applies or checks it.
     */
    var offSet: Int = 0
    var month: String? = null
}
