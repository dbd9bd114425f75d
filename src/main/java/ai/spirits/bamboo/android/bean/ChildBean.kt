/*
 * Holds one child record as mutable properties; string fields stay null and number fields stay
 * zero until assigned.
 */
package ai.spirits.bamboo.android.bean

import java.io.Serializable

/**
 * Implements Serializable so whole objects can be written with Java serialization.
 */
class ChildBean : Serializable{

    var id: String? = null
    var status: Int = 0
    var createDate: String? = null
    var familyId: String? = null
    var bobyName: String? = null
    var sex: String? = null
    var birthday: String? = null
    var photoImg: String? = null
    var hour: Int= 0
    var imageServerSite: String? = null
    var education: Int = 0
    var educationDate: String? = null
}
