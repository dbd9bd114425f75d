/*
 * Chat message record built from four nullable constructor values.
 */
package ai.spirits.bamboo.android.bean

import android.graphics.Bitmap

data class ChatMsgBean(
    val isText:Boolean?=true,
    val strTxtId:String?="",
    val strText:String?="",
    val strSoundUrl:String?=""
) {
    /**
     * Body fields are outside equals, hashCode and copy, so copies reset them.
     */
    var isReached: Boolean? = false
    var bIsPlaying: Boolean = false
    var needTypeAnim: Boolean = false
    var bitmap: Bitmap? = null
    var strBitmap: String=""
}
