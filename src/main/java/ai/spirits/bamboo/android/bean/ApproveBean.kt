/*
 * Mutable holder whose fields start empty, zero, false or null; only createDate may hold null.
 */
package ai.spirits.bamboo.android.bean

import java.util.Date

class ApproveBean {
    var bIsSelected: Boolean = false
    var createDate: Date? = null
    var status: Int = 0
    var familyId: String = ""
    var id: String = ""
    var deviceNo: String = ""
    var userName: String = ""
    var userId: String = ""
    var photo: String = ""
}
