/*
 * Plays one video passed in the Intent as a serialized VideoTypeBean under the "VideoData" key,
 * which VideoTypeAdapter sets when a tile is tapped. Playback starts as soon as the screen opens,
 * and taps on the overlay view toggle pause and play.
 */
package ai.spirits.bamboo.android.training.videoplay

import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.R
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView

class VideoPlayActivity : BambooActivity() {
    var mVideoData: VideoTypeBean = VideoTypeBean()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_play)
        // Without the extra, mVideoData keeps its empty defaults, nothing plays and the overlay
        // gets no tap listener.
        if (intent.hasExtra("VideoData")) {
            mVideoData = intent.getSerializableExtra("VideoData") as VideoTypeBean
            findViewById<TextView>(R.id.tvVideoTitle).text = mVideoData.title
            findViewById<TextView>(R.id.tvVideoContent).text = mVideoData.content
            val uri = Uri.parse(mVideoData.videoUrl)
            findViewById<VideoView>(R.id.videoView).setVideoURI(uri);
            findViewById<VideoView>(R.id.videoView).start()
            findViewById<VideoView>(R.id.videoView).requestFocus()
            findViewById<View>(R.id.vTouchView).setOnClickListener { playOrPause() }
        }
        initView()


    }

    /**
     * Shows ivPlay while paused and hides it while playing, so the icon reflects the state after
     * the tap.
     */
    fun playOrPause() {
        if (findViewById<VideoView>(R.id.videoView).isPlaying) {
            findViewById<VideoView>(R.id.videoView).pause();
            findViewById<ImageView>(R.id.ivPlay).visibility = View.VISIBLE
        } else {
            findViewById<VideoView>(R.id.videoView).start()
            findViewById<ImageView>(R.id.ivPlay).visibility = View.GONE
        }

    }

    fun initView() {
        findViewById<ImageView>(R.id.ivGoBackAVP).setOnClickListener { finish() }
    }


}
