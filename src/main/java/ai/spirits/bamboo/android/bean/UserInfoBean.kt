/*
 * Mutable user-details holder built with no arguments; integer fields start at 0 and text fields
 * at empty strings, so reading any field before it is set yields that default rather than an
 * error.
 */
package ai.spirits.bamboo.android.bean

class UserInfoBean {
    var bobyFlag: Int = 0
    var deviceFlag: Int = 0
    var infoFlag: Int = 0
    var integral: Int = 0
    var signIn: Int = 0
    var userLevel: Int = 0
    var id: String = ""
    var mobile: String = ""
    var bobyNum: String = ""
    var memberName: String = ""
    var provinceCode: String = ""
    var provinceName: String = ""
    var cityCode: String = ""
    var cityName: String = ""
    var areaCode: String = ""
    var areaName: String = ""
    var userName: String = ""
    var photo: String = ""
    var userAccount: String = ""

}
