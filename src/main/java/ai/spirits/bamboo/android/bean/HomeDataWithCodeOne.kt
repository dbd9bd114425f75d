/*
 * Immutable record that carries only an integer total time.
 */
package ai.spirits.bamboo.android.bean

data class HomeDataWithCodeOne(val totalTime:Int)
