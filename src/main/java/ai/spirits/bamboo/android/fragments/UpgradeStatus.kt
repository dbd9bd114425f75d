/*
 * A process-wide, replaceable suspend callback for upgrade results; by default it does nothing.
 */
package ai.spirits.bamboo.android.fragments

/**
 * 升级状态跟踪
 */
object UpgradeStatus {
    var onDeviceUpgradeSuccess: suspend (Boolean)->Unit = {}
}
