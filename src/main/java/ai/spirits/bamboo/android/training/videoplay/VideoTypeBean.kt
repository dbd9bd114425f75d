/*
 * Serializable video entry passed via Intent; the default integral of -1 marks a locked
 * placeholder.
 */
package ai.spirits.bamboo.android.training.videoplay

import java.io.Serializable

class VideoTypeBean : Serializable {
    var imgUrl: String = ""
    var times = ""
    var videoUrl: String = ""
    var integral = -1
    var title: String = ""
    var content: String = ""
}
