/*
 * Holds one address record that Gson decodes from JSON, binding each property to the key named in
 * its @SerializedName annotation.
 */
package ai.spirits.bamboo.android.bean

import com.google.gson.annotations.SerializedName

/**
 * Area, city and province each carry a code plus a separate display name, and Gson leaves an
 * absent key's property null despite the non-null types.
 */
data class AddressListItemBeanItem(
    @SerializedName("address")
    val address: String,
    @SerializedName("area")
    val area: String,
    @SerializedName("areaName")
    val areaName: String,
    @SerializedName("city")
    val city: String,
    @SerializedName("cityName")
    val cityName: String,
    @SerializedName("createDate")
    val createDate: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("phone")
    val phone: String,
    @SerializedName("province")
    val province: String,
    @SerializedName("provinceName")
    val provinceName: String,
    @SerializedName("userId")
    val userId: String,
    @SerializedName("status")
    val status: Int
)
