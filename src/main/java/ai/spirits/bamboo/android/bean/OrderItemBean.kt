/*
 * Gson maps an order onto this class: its number, payment amount, date and status, points, type
 * and image server address. A nested Data list holds the goods lines.
 */
package ai.spirits.bamboo.android.bean

import com.google.gson.annotations.SerializedName

/**
 * Each SerializedName repeats its property name, so the JSON keys stay fixed if a property is
 * renamed.
 */
data class OrderItemBean(
    @SerializedName("data")
    val `data`: List<Data>,
    @SerializedName("imageServerSite")
    val imageServerSite: String,
    @SerializedName("orderNo")
    val orderNo: String,
    @SerializedName("payAmount")
    val payAmount: Double,
    @SerializedName("payDate")
    val payDate: String,
    @SerializedName("payStatus")
    val payStatus: Int,
    @SerializedName("integral")
    val integral: Int,
    @SerializedName("type")
    val type: String
) {
    /**
     * One goods line of an order, with its own orderNo, quantity, unit price and total price.
     */
    data class Data(
        @SerializedName("goodsId")
        val goodsId: String,
        @SerializedName("goodsName")
        val goodsName: String,
        @SerializedName("goodsNum")
        val goodsNum: Int,
        @SerializedName("id")
        val id: String,
        @SerializedName("imgUrl")
        val imgUrl: String,
        @SerializedName("orderNo")
        val orderNo: String,
        @SerializedName("price")
        val price: Double,
        @SerializedName("totalPrice")
        val totalPrice: Double
    )
}
