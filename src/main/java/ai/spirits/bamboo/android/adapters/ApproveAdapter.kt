/*
 * Renders requests held in the shared static list ManageDeviceActivity.lOtherQuestList rather than
 * in adapter-owned data, so whoever changes that list must call the notify methods. Each row shows
 * a rounded avatar loaded with Glide, the user name, the device number and a toggle icon drawn
 * from bIsSelected. A tap on the toggle flips the flag in place. Deselecting also clears the
 * activity's select-all flag and sends empty message 0 to the handler set through setHandler,
 * which must be set before any tap.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.activity.ManageDeviceActivity
import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cyralor.core.utils.UIUtils

class ApproveAdapter: RecyclerView.Adapter<ApproveAdapter.ViewHolder>() {
    lateinit var mContext: Context
    private lateinit var mHandler: Handler
    private var bReconfigWiFi: Boolean = false

    fun setHandler(h: Handler) {
        this.mHandler = h
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        return ViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.adapter_approve, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = ManageDeviceActivity.lOtherQuestList[position]

        // Corner radius is 20dp converted to pixels.
        Glide.with(mContext)
            .load(bean.photo)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(UIUtils.dp2px(20f).toInt())))
            .into(holder.itemView.findViewById<ImageView>(R.id.ivPersionHead))
        holder.itemView.findViewById<TextView>(R.id.tvPersionName).text = bean.userName
        holder.itemView.findViewById<TextView>(R.id.tvDeviceNoInApprove).text = "小叶精灵设备[" + bean.deviceNo + "]"

        if (bean.bIsSelected) {
            holder.itemView.findViewById<ImageView>(R.id.ivSelectedStatus).setBackground(mContext.getDrawable(R.drawable.xingbiexuanzhongbtn))
        } else {
            holder.itemView.findViewById<ImageView>(R.id.ivSelectedStatus).setBackground(mContext.getDrawable(R.drawable.xingbieweixuanzhongbtn))
        }

        holder.itemView.findViewById<ImageView>(R.id.ivSelectedStatus).setOnClickListener {
            // The flag is changed on the shared bean itself, so the activity reads the selection
            // straight from its list.
            bean.bIsSelected = !bean.bIsSelected

            if (!bean.bIsSelected) {
                ManageDeviceActivity.bIsSelectAll = false
                mHandler.sendEmptyMessage(0)
            }

            // Rebinds only this row so its icon matches the new flag.
            notifyItemChanged(position)

        }
    }

    override fun getItemCount(): Int {
        return ManageDeviceActivity.lOtherQuestList.size
    }
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
