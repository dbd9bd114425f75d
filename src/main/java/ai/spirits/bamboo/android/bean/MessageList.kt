package ai.spirits.bamboo.android.bean

/**
 * One entry of a child's study log.
 */
class MessageList {
    var msg: String? = null
    var createDate: String? = null
}
