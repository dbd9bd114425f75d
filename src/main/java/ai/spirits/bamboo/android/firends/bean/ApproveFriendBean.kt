/*
 * Serializable friend-entry record whose fields are all nullable, with strings defaulting to null
 * and numbers to zero.
 */
package ai.spirits.bamboo.android.firends.bean

import java.io.Serializable

data class ApproveFriendBean(
        val id: String? = null,
        val bobyName: String? = null,
        val bobyId: String? = null,
        val photoImg: String? = null,
        val pk: Int? = 0,
        val relation: Int? = 0,
        val ranking: Int? = 0,//排名
        val share: Int? = 0,
) : Serializable
