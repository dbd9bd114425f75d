/*
 * Holds a single level code, the string "1".
 */
package ai.spirits.bamboo.android.training

object IntruderLevel {
    val level1 = "1"
}
