package ai.spirits.bamboo.android.bean

/**
 * The backend's reply: code 0 is success, msg its message, data the payload as JSON text.
 * childId is set by the caller to the child the request was for.
 */
class BaseBean {
    var code: Int = 0
    var msg: String = ""
    var data: String? = null
    var childId: String = ""
}
