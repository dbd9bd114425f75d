/*
 * String codes for five difficulty levels, "1" through "5".
 */
package ai.spirits.bamboo.android.training

object AnotherSudoKuLevel {
    val level1 = "1"
    val level2 = "2"
    val level3 = "3"
    val level4 = "4"
    val level5 = "5"
}
