/*
 * Serializable mutable record; production is a Float here while consume stays a String.
 */
package ai.spirits.bamboo.android.bean

import java.io.Serializable

class ChildrenInDevData : Serializable {
    var production = 0f
    var birthday = ""
    var sex = ""
    var consume = ""
    var status = 0
    var bobyName = ""
    var img = ""
    var bobyId = ""
}
