/*
 * Callback that reports progress as current and total package counts, and signals completion.
 */
package ai.spirits.bamboo.android.DeviceUpgrade

public interface OnDeviceUpgradeProgress {

    public fun onProgressUpdated (iNow: String, iTotal:String)
    public fun onProgressDone ()
}
