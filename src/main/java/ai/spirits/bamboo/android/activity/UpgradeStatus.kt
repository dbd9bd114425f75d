/*
 * Holds one app-wide suspend callback taking a Boolean; it does nothing until reassigned.
 */
package ai.spirits.bamboo.android.activity

object UpgradeStatus {
    var onDeviceUpgradeSuccess : (suspend (Boolean) -> Unit) = {}
}
