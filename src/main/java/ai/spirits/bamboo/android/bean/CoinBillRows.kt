/*
 * One bill entry; createDate is a java.util.Date and integral a Float, both nullable.
 */
package ai.spirits.bamboo.android.bean

import java.util.Date

data class CoinBillRows(
    val createDate: Date? = null,
    val title: String? = null,
    val userId: String? = null,
    val id: String? = null,
    val deviceNo: String? = null,
    val integral: Float? = null
)
