/*
 * Groups device and child view-model maps with a selected index and a modification flag.
 */
package ai.spirits.bamboo.android.bean

import ai.spirits.bamboo.android.vm.VMChild
import ai.spirits.bamboo.android.vm.VMDevice

class AllDataWithDevice {
    var bIsModifiedDevice = false
    var selectedDeviceIndex = 0
    /**
     * mutableMapOf keeps insertion order.
     */
    var deviceVMs : MutableMap<String, VMDevice> = mutableMapOf()
    var childrenMap : MutableMap<String, VMChild> = mutableMapOf()
}
