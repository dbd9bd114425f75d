/*
 * Immutable notice record; its begin and end times stay unparsed strings.
 */
package ai.spirits.bamboo.android.bean

data class NewNoticeItem(
        val beginTime : String,
        val endTime : String ,
        val id : String ,
        val imageUrl : String,
        val originUrl : String,
        val title : String
)
