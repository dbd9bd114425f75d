/*
 * Shows a list of devices, each row carrying a label built from the device number and a horizontal
 * strip of round child avatars. Taps are passed to a host-supplied Handler as Messages: what=0
 * carries the tapped device bean and what=1 carries the tapped child entry. setHandler must run
 * before any tap can happen. addAll replaces the rows and setData appends one, and both rebind
 * everything.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.ChildrenInDevData
import ai.spirits.bamboo.android.bean.DeviceInFamilyBean
import ai.spirits.bamboo.android.expand.dp2px

import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import kotlinx.android.synthetic.main.adapter_family_device_with_children.view.*

class DeviceWithChildrenAdapter : RecyclerView.Adapter<DeviceWithChildrenAdapter.ViewHolder>() {
    // The adapter owns this list; addAll copies elements into it, so later changes to the caller's
    // list don't show here.
    private val data: ArrayList<DeviceInFamilyBean> = arrayListOf()
    // The click listeners read this without a check, so an unset handler throws on the first tap.
    private lateinit var mHandler: Handler
    // setHasRightArrow does not notify, so rows already on screen keep their old arrow until they
    // are rebound.
    private var hasRightArrow: Boolean = true
    // Captured from the parent in onCreateViewHolder; onBindViewHolder relies on it for Glide and
    // dp conversion.
    private lateinit var mContext: Context
    fun setHandler(h: Handler) {
        this.mHandler = h
    }

    fun setHasRightArrow(b: Boolean) {
        this.hasRightArrow = b
    }

    // Appends instead of replacing, so calling it twice with the same bean shows that device
    // twice.
    fun setData(data: DeviceInFamilyBean) {
        this.data.add(data)
        this.notifyDataSetChanged()

    }

    // Clears before adding, so the list ends up exactly matching the given one.
    fun addAll(list: List<DeviceInFamilyBean>) {
        this.data.clear()
        this.data.addAll(list)
        this.notifyDataSetChanged()
    }

    fun clearData() {
        this.data.removeAll(data)
        this.notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view = LayoutInflater.from(mContext).inflate(R.layout.adapter_family_device_with_children, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = data[position]
        if (hasRightArrow) {
            holder.itemView.ivEnd.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the arrow's space, so the row layout is the same
            // either way.
            holder.itemView.ivEnd.visibility = View.INVISIBLE
        }
        holder.itemView.tvDeviceName.text = "小叶精灵[${bean.deviceNo}]"
        // Row views are recycled, so avatars left from the previously bound device must go first
        // or the strip would keep growing.
        holder.itemView.llChildrenContent.removeAllViews()
        bean.data.forEach { childrenInDevData: ChildrenInDevData ->
            val view = ImageView(mContext)
            Glide.with(mContext).load(childrenInDevData.img).apply(
                RequestOptions.bitmapTransform(RoundedCorners(dp2px(mContext, 17.5f).toInt())))
                .transform(CircleCrop()).into(view)
            view.setOnClickListener {
                val message = Message()
                message.what = 1
                message.obj = childrenInDevData
                // what=1 lets the handler tell an avatar tap apart from a whole-row tap, which
                // uses what=0.
                mHandler.sendMessage(message)
            }
            // Each avatar is a 35dp square followed by a 10dp gap, so three children take 3*35 +
            // 3*10 = 135dp.
            val layoutParams = LinearLayout.LayoutParams(dp2px(mContext, 35f).toInt(),
                dp2px(mContext, 35f).toInt())
            layoutParams.marginEnd = dp2px(mContext, 10f).toInt()
            view.layoutParams = layoutParams
            holder.itemView.llChildrenContent.addView(view)

        }
        // The listener captures this row's bean at bind time, so a recycled view reports the
        // device it was last bound to.
        holder.itemView.rlRoot.setOnClickListener {
            val message = Message()
            message.what = 0
            message.obj = bean
            mHandler.sendMessage(message)
        }
    }
}
