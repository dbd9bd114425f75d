/*
 * Three level codes, held as the strings "10", "15" and "20".
 */
package ai.spirits.bamboo.android.training

object CubeWallLevel {
    val level1 = "10"
    val level2 = "15"
    val level3 = "20"
}
