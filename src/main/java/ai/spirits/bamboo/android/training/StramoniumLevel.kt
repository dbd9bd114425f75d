/*
 * String level identifiers for the stramonium training.
 */
package ai.spirits.bamboo.android.training

object StramoniumLevel{
    val level1 = "1"
    val level2 = "2"
    val level3 = "3"
    val level4 = "4"
}
