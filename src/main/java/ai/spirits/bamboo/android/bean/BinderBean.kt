/*
 * Mutable holder of four String fields; status is held as text, not Int.
 */
package ai.spirits.bamboo.android.bean

class BinderBean {
    var photo: String = ""
    var id: String = ""
    var userName: String = ""
    var status: String = ""
}
