/*
 * Mutable image URL, code, title and level fields, defaulting to empty or zero.
 */
package ai.spirits.bamboo.android.bean

class MedalBean {
    var imgUrl: String = ""
    var code: String = ""
    var level = 0
    var title: String = ""

}
