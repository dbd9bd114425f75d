/*
 * Serializable holder for one training score record, with string fields defaulting to empty.
 */
package ai.spirits.bamboo.android.training

import java.io.Serializable

class TrainingScoreBean : Serializable {
    var actDate = ""
    var userId = ""
    var id = ""
    var actTimes = ""
    var code = ""
    var rule = ""
}
