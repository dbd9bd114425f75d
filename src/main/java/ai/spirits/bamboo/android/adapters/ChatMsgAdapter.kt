/*
 * Shows a chat history in a RecyclerView where each row is rendered as one of three kinds chosen
 * from its bean: a text bubble with a sending spinner, a voice clip with an animated wave, or a
 * rounded photo thumbnail. Callers add messages with appendData and mark delivery with
 * setMsgReached; both change the beans and then ask the list to rebind. The bIsPlaying flag on
 * each bean is the state that binding and playback share. A tap on a voice row clears the flag on
 * every bean, sets it on the tapped one, rebinds the affected rows and passes the clip URL to
 * playSound, which drives one shared MediaPlayer. When playback completes or fails, the flag is
 * cleared on the main thread and every row is redrawn, which stops the wave.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.activity.ShowPhotoActivity
import ai.spirits.bamboo.android.bean.ChatMsgBean
import ai.spirits.bamboo.android.expand.dp2px

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ChatMsgAdapter : RecyclerView.Adapter<ChatMsgAdapter.ViewHolder>() {

    lateinit var mContext: Context
    var data: MutableList<ChatMsgBean> = ArrayList()
    /**
     * Index of the row found playing at the latest tap, or -1 until one has been found; it is used
     * only to rebind that row so its wave stops.
     */
    var lastPlayIndex = -1
    /**
     * One player is reused for every clip, and playSound resets it before each new source, so
     * starting a clip ends the previous one.
     */
    private var mediaPlayer = MediaPlayer()

    //设置播放声音的MediaPlayer
    fun setMediaPlayer(mp:MediaPlayer){
        // Later playSound calls use the player passed in here.
        mediaPlayer = mp
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    /**
     * Every message whose id equals strMsgId is marked delivered and its row is rebound, which
     * hides that row's loading spinner; if nothing matches, nothing changes.
     */
    fun setMsgReached(strMsgId: String) {
        data.forEach { bean ->
            if (bean.strTxtId == strMsgId) {
                bean.isReached = true
                notifyItemChanged(data.indexOf(bean))
            }
        }
    }

    /**
     * The new message goes at the end, and then every row is redrawn.
     */
    fun appendData(chatMsgBean: ChatMsgBean) {
        data.add(chatMsgBean)
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The parent's context is kept for the Glide loads and the activity launch in
        // onBindViewHolder.
        mContext = parent.context
        val view = LayoutInflater.from(mContext).inflate(R.layout.adapter_chat_msg, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = data[position]
        // The check is written as == true, so a null isText counts as false and the row falls
        // through to the voice or photo branch.
        if (bean.isText == true) {
            holder.itemView.findViewById<ConstraintLayout>(R.id.clSound).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.ivPhoto).visibility = View.GONE
            holder.itemView.findViewById<RelativeLayout>(R.id.rlChatText).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tvChatText).text = bean.strText
            if (bean.isReached == true) {
                holder.itemView.findViewById<ProgressBar>(R.id.pbLoading).visibility = View.GONE
            } else {
                holder.itemView.findViewById<ProgressBar>(R.id.pbLoading).visibility =
                    View.VISIBLE
            }
        } else {
            // Among non-text messages, a missing bitmap means a voice clip; otherwise the row
            // shows a photo.
            if (bean.bitmap == null) {
                holder.itemView.findViewById<RelativeLayout>(R.id.rlChatText).visibility = View.GONE
                holder.itemView.findViewById<ConstraintLayout>(R.id.clSound).visibility =
                    View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.ivPhoto).visibility = View.GONE

                val soundWave = holder.itemView.findViewById<ImageView>(R.id.ivSound)
                // The cast expects ivSound's background to be an AnimationDrawable; because the
                // wave is restarted or stopped from bIsPlaying on each bind, it follows playback
                // state.
                val animationDrawable = soundWave.background as AnimationDrawable
                if (!bean.bIsPlaying) {
                    animationDrawable.stop()
                } else {
                    // The animation loops so the wave keeps moving until the completion or error
                    // path clears the flag and the row is rebound.
                    animationDrawable.isOneShot = false
                    animationDrawable.start()
                }
                holder.itemView.findViewById<ConstraintLayout>(R.id.clSound).setOnClickListener {
                    //ui需要根据当前是父类里的那个正在播放来重新绘制
                    data.forEach { item ->
                        if (item.bIsPlaying) {
                            lastPlayIndex = data.indexOf(item)
                        }
                        item.bIsPlaying = false

                    }
                    bean.bIsPlaying = true
                    if (lastPlayIndex >= 0) {
                        notifyItemChanged(lastPlayIndex)
                    }
                    // position is the value captured when this row was bound.
                    notifyItemChanged(position)
                    //开始播放此声音
                    playSound(bean.strSoundUrl.toString(), bean)
                }
            } else {
                holder.itemView.findViewById<ConstraintLayout>(R.id.clSound).visibility = View.GONE
                holder.itemView.findViewById<RelativeLayout>(R.id.rlChatText).visibility = View.GONE
                holder.itemView.findViewById<ImageView>(R.id.ivPhoto).visibility = View.VISIBLE
                // A 4dp corner radius is converted to pixels for this screen.
                val intRoundCrops = dp2px(mContext, 4f).toInt()
                Glide.with(
                    mContext
                )
                    .load(bean.bitmap) //传入一个bitmap对象
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(intRoundCrops)))
                    .into(holder.itemView.findViewById<ImageView>(R.id.ivPhoto))
                holder.itemView.findViewById<ImageView>(R.id.ivPhoto).setOnClickListener {
                    //显示大图
                    var intent = Intent(mContext, ShowPhotoActivity::class.java)
                    // The full-size view receives the bean's strBitmap under the key "photo", not
                    // the bitmap object.
                    intent.putExtra("photo", bean.strBitmap)
                    mContext.startActivity(intent)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    fun playSound(strUrl: String, bean: ChatMsgBean) {
        // prepare() blocks while the source loads, so playback setup runs off the main thread.
        // One tap's setup finishes before the next one's starts on the shared player.
        GlobalScope.launch(Dispatchers.IO) { synchronized(this@ChatMsgAdapter) {
            try {
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.stop()
                }
                // reset returns the player to its idle state, which lets setDataSource be called
                // again on the reused player.
                mediaPlayer.reset()
                mediaPlayer.setDataSource(strUrl)
                // The listener switches to the main thread before it touches the bean and the
                // adapter, so the wave stops once the clip ends.
                mediaPlayer.setOnCompletionListener {
                    //通知更新ui
                    GlobalScope.launch(Dispatchers.Main) {
                        bean.bIsPlaying = false
                        notifyDataSetChanged()
                    }
                }
                mediaPlayer.prepare()
                mediaPlayer.start()
            } catch (e: Exception) {
                // A failure in reset, setDataSource, prepare or start ends up here; clearing the
                // flag on the main thread stops the wave for a clip that never played.
                e.printStackTrace()
                GlobalScope.launch(Dispatchers.Main) {
                    bean.bIsPlaying = false
                    notifyDataSetChanged()
                }
            }
        } }
    }
}
