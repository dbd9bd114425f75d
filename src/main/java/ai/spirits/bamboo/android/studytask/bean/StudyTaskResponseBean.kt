/*
 * Mutable holder for one study task; besides the empty constructor, two constructors build
 * placeholder entries from a rest flag, where 1 gives a rest slot titled "休息".
 */
package ai.spirits.bamboo.android.studytask.bean

class StudyTaskResponseBean {
    var hour: Int = 0
    var offSet: Int = 0
    var planStatus: Int = 0
    var runTimes: Int = 0
    var score: Float = 0.0f
    var sorting: Int = 0
    var status: Int = 0
    var times: Int = 0
    var iOriYinScreen: Int = 0
    var bIsDrag: Boolean = false

    var bobyId: String = ""
    var bobyName: String = ""
    var createDate: String = ""
    var beginTime: String = ""
    var id: String = ""
    /**
     * Unlike the other counts, planTimes defaults to 5 rather than 0.
     */
    var planTimes: Int = 5
    var taskId: String = ""
    var title: String = ""
    var taskDate: String = ""
    var rest: Int = 0
    var bIsTemp: Boolean = false

    constructor()

    //rest=1  为休息
    constructor(iRest: Int) {
        rest = iRest
        if (iRest == 1) {
            title = "休息"
        }
        // The one-argument form always marks the entry temporary.
        bIsTemp = true
    }

    constructor(iRest: Int, bShowTime: Boolean) {
        rest = iRest
        if (iRest == 1) {
            title = "休息"
        }
        // bIsTemp is the inverse of bShowTime, e.g. (1, true) gives a "休息" entry with bIsTemp
        // false.
        bIsTemp = !bShowTime
    }
}
