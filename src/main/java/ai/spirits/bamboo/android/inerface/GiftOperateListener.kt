/*
 * Click callbacks for the two AllItemBean entry kinds: DataGift exchange and DataPay
 * pay-to-exchange.
 */
package ai.spirits.bamboo.android.inerface

import ai.spirits.bamboo.android.bean.AllItemBean

interface GiftOperateListener {
    fun onExchangeClicked(mGiftItemBean: AllItemBean.DataGift)
    fun onPayToExchangeClicked(mPayItemBean: AllItemBean.DataPay)
}
