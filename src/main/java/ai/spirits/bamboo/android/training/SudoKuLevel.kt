/*
 * String level identifiers for the sudoku training, one to five.
 */
package ai.spirits.bamboo.android.training

object SudoKuLevel{
    val level1 = "1"
    val level2 = "2"
    val level3 = "3"
    val level4 = "4"
    val level5 = "5"
}
