/*
 * Gson fills this bean from JSON, matching each key to the field named in its @SerializedName
 * annotation, so renaming a Kotlin property does not change which key it reads.
 */
package ai.spirits.bamboo.android.bean

import com.google.gson.annotations.SerializedName

/**
 * Gson can build this class without running its constructor, so a key missing from the JSON can
 * leave a non-null String null and a number at zero; the Any? fields receive whatever shape Gson
 * parses.
 */
data class PayToWinGiftBean(
    @SerializedName("beginDate")
    val beginDate: String,
    @SerializedName("createDate")
    val createDate: String,
    @SerializedName("detail")
    val detail: Any?,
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
    @SerializedName("imageInfoUrl")
    val imageInfoUrl: Any?,
    @SerializedName("imageUrl")
    val imageUrl: Any?,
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
    @SerializedName("unit")
    val unit: Any?,
    @SerializedName("virtualSales")
    val virtualSales: Int,
    @SerializedName("weight")
    val weight: Double
)
