/*
 * Mutable, Java-serializable holder of four level strings, each starting empty.
 */
package ai.spirits.bamboo.android.bean

import java.io.Serializable

class RuleBean : Serializable {
    var level: String = ""
    var level1: String = ""
    var level2: String = ""
    var level3: String = ""
}
