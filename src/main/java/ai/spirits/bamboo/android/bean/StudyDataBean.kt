/*
 * Mutable study record: a float score plus bobyId, time and type strings.
 */
package ai.spirits.bamboo.android.bean

class StudyDataBean {
    var score: Float = 0.0f
    var bobyId: String = ""
    var time: String = ""
    var type: String = ""
}
