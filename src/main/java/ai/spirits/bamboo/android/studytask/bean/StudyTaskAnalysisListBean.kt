/*
 * Mutable data holders for a study-task analysis record: a parent with ids, device, user, status
 * and time strings, plus a list of per-task TaskAnalyseResult entries with counts, score and
 * ordering. Every field starts at a non-null default: zero, an empty string or an empty list.
 */
package ai.spirits.bamboo.android.studytask.bean

class StudyTaskAnalysisListBean {
    var planStatus: Int = 0
    var status: Int = 0
    var type: Int = 0
    var bobyName: String = ""
    var deviceNo: String = ""
    var userId: String = ""
    /**
     * The default is a mutable list but the declared type is read-only List, so callers replace
     * the list rather than add to it.
     */
    var result: List<TaskAnalyseResult> = mutableListOf()
    var bobyId: String = ""
    var id: String = ""
    var beginTime: String = ""
    var endTime: String = ""
    var createDate: String = ""

    /**
     * Nested, not inner, so an entry holds no reference to a parent bean.
     */
    class TaskAnalyseResult {
        var absorbedTimes: Int = 0
        var absorbedTimes2: Int = 0
        var hour: Int = 0
        var offSet: Int = 0
        var planStatus: Int = 0
        var planTimes: Int = 0
        var rest: Int = 0
        var runTimes: Int = 0
        var score: Int = 0
        var sorting: Int = 0
        var status: Int = 0
        var times: Int = 0
        var bobyName: String = ""
        var deviceNo: String = ""
        var title: String = ""
        var bobyId: String = ""
        var id: String = ""
        var beginTime: String = ""
        var endTime: String = ""
        var taskId: String = ""
        var createDate: String = ""
    }
}
