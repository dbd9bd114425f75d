/*
 * Serializable holder of seven payment strings; all are lateinit, so reading one before assignment
 * throws UninitializedPropertyAccessException.
 */
package ai.spirits.bamboo.android.bean

import java.io.Serializable

class WeixinPayBean : Serializable {
    lateinit var sign: String
    lateinit var timestamp: String
    lateinit var partnerid: String
    lateinit var prepayid: String
    lateinit var appid: String
    lateinit var noncestr: String
    lateinit var extdata: String
}
