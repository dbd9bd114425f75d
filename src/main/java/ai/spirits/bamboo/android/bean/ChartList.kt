/*
 * Mutable record whose fields default to zero or empty strings, never null.
 */
package ai.spirits.bamboo.android.bean

class ChartList {
    var score = 0f
    var status = 0
    var id = ""
    var bobyId = ""
    var bobyName = ""
    var times = ""
    var type = ""
    var deviceNo = ""
    var recordId = ""
    var createDate = ""
    var hour = ""
}
