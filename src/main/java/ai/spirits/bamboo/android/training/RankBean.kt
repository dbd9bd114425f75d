/*
 * Record of three strings; as a data class, its equality and copy use all three fields.
 */
package ai.spirits.bamboo.android.training

data class RankBean(
    val bobyName: String,
    val actTimes: String,
    val bobyId : String
)
