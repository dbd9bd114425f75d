/*
 * Gson payload whose SerializedName annotations fix the JSON keys despite property renames.
 */
package ai.spirits.bamboo.android.bean

import com.google.gson.annotations.SerializedName

data class ClipBoardOperateBean(
    @SerializedName("babyNo") val babyNo: String,
    @SerializedName("instructType") val instructType: Int
)
