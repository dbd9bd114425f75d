/*
 * Shows the user's videos in a two-column grid. onCreate sets up the list, then
 * request(MYVIDEOLIST) leads to doInBackground, which fetches the list through BambooAction, and
 * onSuccess receives that result under the same request code. On a zero response code, the JSON
 * data is parsed into VideoTypeBean items and padded with default beans, which VideoTypeAdapter
 * draws as locked tiles, then handed to the shared adapter. Any other code shows the server
 * message. MyItemDecoration spaces the tiles.
 */
package ai.spirits.bamboo.android.training.videoplay

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.BaseBean
import android.graphics.Rect
import android.os.Bundle
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.cyralor.core.utils.UIUtils

class VideoListActivity : BambooActivity() {

    val MYVIDEOLIST: Int = 1000

    private val mVideoTypeAdapter by lazy { VideoTypeAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_list)
        initView()
        request(MYVIDEOLIST)

    }

    fun initView() {
        findViewById<ImageView>(R.id.ivGoBackAVL).setOnClickListener { finish() }
        val mLayoutManager = GridLayoutManager(getContext(), 2)
        findViewById<RecyclerView>(R.id.rlvVideoList).layoutManager = mLayoutManager
        findViewById<RecyclerView>(R.id.rlvVideoList).adapter = mVideoTypeAdapter
        findViewById<RecyclerView>(R.id.rlvVideoList).addItemDecoration(MyItemDecoration())


    }


    override fun doInBackground(requsetCode: Int): Any? {
        when (requsetCode) {
            MYVIDEOLIST -> {
                return BambooAction.get(getContext()).FindMyVideo()
            }

            else -> return null
        }

    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        // A null result ends here with nothing shown, and a non-null result that is not a BaseBean
        // makes the cast below throw.
        if (result == null) return
        when (requestCode) {
            MYVIDEOLIST ->

                (result as BaseBean).let {
                    if (it.code == 0) {
                        var videoList: MutableList<VideoTypeBean> =
                            JSONObject.parseArray(it.data, VideoTypeBean::class.java)

                        // Short lists are padded up to 12 entries with locked placeholder items
                        if (videoList.size < 8) {
                            if (videoList.size < 12) {
                                // The range is fixed when the loop starts, so a list of 5 gets
                                // entries 6..12, seven placeholders, giving 12 tiles.
                                for (i in (videoList.size + 1)..12) {
                                    videoList.add(VideoTypeBean())
                                }
                            }
                            mVideoTypeAdapter.setData(videoList)
                        } else {

                            // Lists of 8 or more get exactly one placeholder appended, so 9 items
                            // become 10.
                            videoList.add(VideoTypeBean())
                            mVideoTypeAdapter.setData(videoList)
                        }


                    } else {
                        BambooApplication.mMessageUtils.showMessage(
                            getContext(),
                            it.msg, "好的", this
                        )
                    }
                }
            else -> {
            }
        }


    }

    internal class MyItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
            // Sets left and right to 5dp, top to 0 and bottom to 10dp for each tile.
            outRect[UIUtils.dp2px(5f).toInt(), 0, UIUtils.dp2px(5f).toInt()] = UIUtils.dp2px(10f).toInt()
        }
    }


}
