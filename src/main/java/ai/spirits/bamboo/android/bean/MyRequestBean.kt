/*
 * Mutable holder for a status code and family, user, device, photo, id and creation-date strings.
 * None of them can be null.
 */
package ai.spirits.bamboo.android.bean

class MyRequestBean {
    var status: Int = 0
    var familyId: String = ""
    var photo: String = ""
    var id: String = ""
    var deviceNo: String = ""
    var userName: String = ""
    var userId: String = ""

    var createDate: String = ""

}
