/*
 * Holds one chat reply; history defaults to an empty list.
 */
package ai.spirits.bamboo.android.bean

import java.util.Date

data class GptChatMsg(
    val response: String,
    val history: List<List<String>>? = mutableListOf(),
    val status: Int = 0,
    val time: Date? = null
)
