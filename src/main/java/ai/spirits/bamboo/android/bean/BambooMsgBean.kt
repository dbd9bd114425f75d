/*
 * Mutable holder of six non-null String fields, each starting as an empty string.
 */
package ai.spirits.bamboo.android.bean

class BambooMsgBean{
    var code: String = ""
    var bobyId: String = ""
    var data: String = ""
    var message: String = ""
    var planStatus: String = ""
    var channel: String = ""
}
