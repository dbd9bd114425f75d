/*
 * Models a JSON response with two arrays, "dataGift" and "dataPay", which Gson can map into the
 * nested data classes. Each @SerializedName key equals its property name, so renaming a property
 * in Kotlin keeps the JSON mapping. Being data classes, they get equality, copy and toString from
 * their constructor properties.
 */
package ai.spirits.bamboo.android.bean

import com.google.gson.annotations.SerializedName

data class AllItemBean(
    @SerializedName("dataGift")
    val dataGift: List<DataGift>,
    @SerializedName("dataPay")
    val dataPay: List<DataPay>
) {
    /**
     * One "dataGift" element: detail is its only nullable field, prices and weight are Double, and
     * counts and status codes are Int.
     */
    data class DataGift(
        @SerializedName("beginDate")
        val beginDate: String,
        @SerializedName("createDate")
        val createDate: String,
        @SerializedName("detail")
        val detail: String?,
        @SerializedName("endDate")
        val endDate: String,
        @SerializedName("goodsNum")
        val goodsNum: Int,
        @SerializedName("goodsTypeCode")
        val goodsTypeCode: String,
        @SerializedName("goodsTypeId")
        val goodsTypeId: String,
        @SerializedName("id")
        val id: String,
        @SerializedName("originalPrice")
        val originalPrice: Double,
        @SerializedName("picUrl")
        val picUrl: String,
        @SerializedName("price")
        val price: Double,
        @SerializedName("realSales")
        val realSales: Int,
        @SerializedName("runStatus")
        val runStatus: Int,
        @SerializedName("sorting")
        val sorting: Int,
        @SerializedName("status")
        val status: Int,
        @SerializedName("title")
        val title: String,
        @SerializedName("virtualSales")
        val virtualSales: Int,
        @SerializedName("weight")
        val weight: Double
    )

    /**
     * One "dataPay" element: unlike DataGift, price and integral are typed String, so arithmetic
     * needs parsing first.
     */
    data class DataPay(
        @SerializedName("id")
        val id: String,
        @SerializedName("integral")
        val integral: String,
        @SerializedName("picUrl")
        val picUrl: String,
        @SerializedName("price")
        val price: String,
        @SerializedName("title")
        val title: String,
        @SerializedName("orderNo")
        val orderNo: String,
    )
}
