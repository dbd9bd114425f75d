/*
 * Holds one device's state within a family, such as volume, battery, online and admin flags,
 * version and child data, as Serializable mutable properties with non-null defaults. Several
 * properties rename their JVM accessors with @JvmName, so Java callers use names like getVolume
 * rather than the Kotlin-derived ones.
 */
package ai.spirits.bamboo.android.bean

import java.io.Serializable

/**
 * description：家庭成员数据
 */
class DeviceInFamilyBean : Serializable {
    /**
     * Only the accessor names change. The backing field keeps the Kotlin name iVolume.
     */
    @get:JvmName("getVolume")
    @set:JvmName("setVolume")
    var iVolume: String = ""
    @get:JvmName("getBettary")
    @set:JvmName("setBettary")
    var iBettary: String = ""
    /**
     * For a Boolean named isOnLine, Kotlin would emit isOnLine(). The annotation forces
     * getIsOnLine() instead.
     */
    @get:JvmName("getIsOnLine")
    @set:JvmName("setIsOnLine")
    var isOnLine: Boolean = false
    var id: String = ""
    var userId: String = ""
    var familyId: String = ""
    var status: String = ""
    var activate: Int = 0
    var step: String = ""
    @get:JvmName("getIsAdmin")
    @set:JvmName("setIsAdmin")
    var isAdmin: String = ""
    var createDate: String = ""
    var userName: String = ""
    var deviceNo: String = ""
    var deviceName: String = ""
    /**
     * A new instance starts with an empty list, not null.
     */
    var data: ArrayList<ChildrenInDevData> = ArrayList()
    var bigGiftStatus: Int = -1
    @get:JvmName("getVersion")
    @set:JvmName("setVersion")
    var strDevVersion: String = ""
    @get:JvmName("getLastRequestTime")
    @set:JvmName("setLastRequestTime")
    var lLastRequestTime: Long = 0L
}
