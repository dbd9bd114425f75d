/*
 * Pair of numbers; contains matches a number equal to either end.
 */
package ai.spirits.bamboo.android.training.anothersudoku

data class BoardFromToBean(val iFrom: Int, val iTo: Int) {
    fun contains(iNumber: Int) = iNumber == iFrom || iNumber == iTo
}
