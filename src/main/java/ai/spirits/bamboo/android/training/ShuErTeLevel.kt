/*
 * Named string constants for the shuErTe level values "3" through "9".
 */
package ai.spirits.bamboo.android.training

object ShuErTeLevel {
    val shuErTe3 = "3"
    val shuErTe4 = "4"
    val shuErTe5 = "5"
    val shuErTe6 = "6"
    val shuErTe7 = "7"
    val shuErTe8 = "8"
    val shuErTe9 = "9"
}
