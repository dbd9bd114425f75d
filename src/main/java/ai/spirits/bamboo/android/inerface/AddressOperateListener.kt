/*
 * Callbacks for acting on an address list item: modify it, select it, or make it the default.
 */
package ai.spirits.bamboo.android.inerface

import ai.spirits.bamboo.android.bean.AddressListItemBeanItem

interface AddressOperateListener {
    fun modifyAddress(address: AddressListItemBeanItem)
    fun selectThisAddress(address: AddressListItemBeanItem)
    fun setDefaultAddress(addressId:AddressListItemBeanItem)
}
