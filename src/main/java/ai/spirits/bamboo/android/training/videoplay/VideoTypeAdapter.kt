/*
 * Binds VideoTypeBean items to grid tiles. A bean whose integral is not -1 shows its image, title
 * and duration and opens VideoPlayActivity when its image is tapped, while a bean with -1 shows
 * only the lock layer. setData replaces the list and redraws every tile.
 */
package ai.spirits.bamboo.android.training.videoplay

import ai.spirits.bamboo.android.R
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class VideoTypeAdapter : RecyclerView.Adapter<VideoTypeAdapter.ViewHolder>() {
    private var mHandler: Handler? = null
    private var data: List<VideoTypeBean> = ArrayList()
    lateinit var mContext: Context
    /**
     * Stores the given list as is and rebinds every row, so any earlier list is dropped.
     */
    fun setData(d: List<VideoTypeBean>) {
        this.data = d
        notifyDataSetChanged()
    }

    fun setHandler(h: Handler) {
        this.mHandler = h
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Captured here because onBindViewHolder needs it for Glide and the launch Intent; a
        // holder is always created before it is bound, so the lateinit is set in time.
        mContext = parent.context
        val view: View =
            LayoutInflater.from(mContext).inflate(R.layout.adapter_video_type, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val mData = data[position]
        // Both layouts are set in each branch because recycled holders may still show the other
        // state.
        if (mData.integral != -1) {
            holder.itemView.findViewById<ConstraintLayout>(R.id.clVideoInfo).visibility =
                View.VISIBLE
            holder.itemView.findViewById<ConstraintLayout>(R.id.clLock).visibility = View.GONE
            mContext.let {
                Glide.with(it).load(mData.imgUrl)
                    .into(holder.itemView.findViewById<ImageView>(R.id.ivImage))
            }
            holder.itemView.findViewById<TextView>(R.id.tvVideoTitle).text = mData.title
            holder.itemView.findViewById<TextView>(R.id.tvVideoDuration).text =
                "课程时长：" + mData.times
            holder.itemView.findViewById<ImageView>(R.id.ivImage)
                .setOnClickListener {
                    val intent =
                        Intent(mContext, VideoPlayActivity::class.java)
                    // The key must match the one VideoPlayActivity reads, and the bean is passed
                    // as a Serializable.
                    intent.putExtra("VideoData", mData)
                    mContext.startActivity(intent)
                }
        } else {
            holder.itemView.findViewById<ConstraintLayout>(R.id.clLock).visibility = View.VISIBLE
            holder.itemView.findViewById<ConstraintLayout>(R.id.clVideoInfo).visibility = View.GONE
        }
    }


    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!)

    override fun getItemCount(): Int {
        return data.size
    }
}
