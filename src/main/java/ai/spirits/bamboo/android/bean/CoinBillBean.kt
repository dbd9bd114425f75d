/*
 * Paged response wrapper around CoinBillRows rows; every field is nullable, defaulting to null.
 */
package ai.spirits.bamboo.android.bean

data class CoinBillBean(
    val msg: String? = null,
    val total: Int? = null,
    val totalPage: Int? = null,
    val code: Int? = null,
    val success: Boolean? = null,
    val rows: ArrayList<CoinBillRows>? = null
)
