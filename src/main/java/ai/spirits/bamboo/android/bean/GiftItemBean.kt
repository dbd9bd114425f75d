/*
 * Describes one purchasable gift item as an immutable Gson-mapped value. Each constructor
 * parameter is bound through @SerializedName to a JSON key of the same name, so the keys stay
 * fixed even if a property is renamed.
 */
package ai.spirits.bamboo.android.bean

import com.google.gson.annotations.SerializedName

/**
 * As a data class, equals, hashCode and copy cover all eighteen fields. Two items compare equal
 * only when every field matches.
 */
data class GiftItemBean(
    @SerializedName("beginDate")
    val beginDate: String,
    @SerializedName("createDate")
    val createDate: String,
    @SerializedName("endDate")
    val endDate: String,
    @SerializedName("goodsNum")
    val goodsNum: Int,
    @SerializedName("goodsTypeId")
    val goodsTypeId: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("imageInfoUrl")
    val imageInfoUrl: String,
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
    val weight: Double,
    @SerializedName("goodsTypeCode")
    val goodsTypeCode: String
)
