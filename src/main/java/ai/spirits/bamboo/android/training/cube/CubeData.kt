/*
 * Holds a cell's two colors and whether it pulses.
 */
package ai.spirits.bamboo.android.training.cube

data class CubeData(
    val oriColor: Int,
    var changedColor: Int,
    var bShing: Boolean = false
)
