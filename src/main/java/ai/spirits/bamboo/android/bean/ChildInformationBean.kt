/*
 * Mutable Serializable record with non-null defaults: empty strings, and zero for hour and status.
 */
package ai.spirits.bamboo.android.bean

import java.io.Serializable

class ChildInformationBean: Serializable {
    var bobyName: String=""
    var birthday: String=""
    var sex: String=""
    var userId: String=""
    var production: String=""
    var consume: String=""
    var id: String=""
    var md5: String=""
    var createDate: String = ""
    /**
     * hour is an Int here, unlike the String hour in ChartList.
     */
    var hour: Int=0
    var bobyNo: String=""
    var educationDate: String=""
    var status: Int=0
    var familyId: String=""
    var photoImg: String=""
    var imageServerSite: String=""
}
