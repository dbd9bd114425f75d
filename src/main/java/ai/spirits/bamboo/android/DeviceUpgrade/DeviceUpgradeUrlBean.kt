/*
 * Models a response that carries a code and a nested data object holding a url.
 */
package ai.spirits.bamboo.android.DeviceUpgrade

data class DeviceUpgradeUrlBean(
    val code: String,
    val `data`: Data
) {
    data class Data(val url: String)
}
