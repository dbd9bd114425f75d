/*
 * Holds one puzzle record: an id, its content and a level.
 */
package ai.spirits.bamboo.android.training.sudoku

data class SudoKuBean(
    val id: String,//id
    val content: String,//数独信息
    val level: String
)
