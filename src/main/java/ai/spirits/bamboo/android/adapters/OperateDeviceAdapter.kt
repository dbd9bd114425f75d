/*
 * Shows one control card per device held in the shared mAllDataWithDevice.deviceVMs map and passes
 * the user's taps to a Handler as Message objects. onCreateViewHolder inflates the card and
 * records the Context, and onBindViewHolder reads the device bean for a position and styles the
 * card for online or offline. Each tap becomes a message with a fixed `what` code and the device,
 * its number or its position as `obj`. Volume taps also change the bean in place and rebind that
 * item, so the map and the screen stay in step. setHandler must be called before the user can tap
 * anything.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.BambooApplication.Companion.mAllDataWithDevice
import ai.spirits.bamboo.android.BambooApplication.Companion.mUserInfo
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.DeviceInFamilyBean
import android.content.Context
import android.graphics.Paint
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps no list of its own. Its size and order come straight from the global map each time it is
 * read.
 */
class OperateDeviceAdapter : RecyclerView.Adapter<OperateDeviceAdapter.ViewHolder>() {

    /**
     * Set in onCreateViewHolder and overwritten on every inflate. It is used only during binding,
     * which always comes after at least one create.
     */
    lateinit var mContext: Context
    /**
     * This is lateinit, so a tap that arrives before setHandler throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mHandler: Handler
    /**
     * Caches no child views, so every bind finds each widget again with findViewById.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    public fun setHandler(h: Handler) {
        mHandler = h
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val inflater = LayoutInflater.from(mContext)


        val v: View = inflater.inflate(R.layout.adapter_device_operate_view, parent, false)

        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        // Read live from the map, so the count changes as soon as the map does.
        return mAllDataWithDevice.deviceVMs.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Turns the position into a map key by walking the key set, so positions follow the map's
        // iteration order. For keys [A, B, C], position 2 gives C. The `!!` throws if that key has
        // no view model or the model has no bean.
        var deviceBean: DeviceInFamilyBean = mAllDataWithDevice.deviceVMs[mAllDataWithDevice.deviceVMs.keys.elementAt(position)]?._deviceInFamilyBean!!
        // with title
        holder.itemView.findViewById<TextView>(R.id.tvTitle).text = "小叶精灵设备[${deviceBean.deviceNo}]"

        // A card already marked active loses its click listener here, so a recycled view can't
        // keep a listener from a device that was not active.
        if (deviceBean.activate == 1) {
            holder.itemView.findViewById<TextView>(R.id.tvConform).background = mContext.getDrawable(R.drawable.shape_device_operate_setdefault_disable)
            holder.itemView.findViewById<TextView>(R.id.tvConform).setTextColor(mContext.getColor(R.color.white))
            holder.itemView.findViewById<TextView>(R.id.tvConform).setOnClickListener(null)
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvConform).background = mContext.getDrawable(R.drawable.shape_device_operate_setdefault)
            holder.itemView.findViewById<TextView>(R.id.tvConform).setTextColor(mContext.getColor(R.color.c41197F))
            holder.itemView.findViewById<TextView>(R.id.tvConform).setOnClickListener {
                val msg = Message()
                msg.what = 999
                // adapterPosition is read when the tap happens, not when the card is bound, so it
                // matches the item's current place in the list.
                msg.obj = holder.adapterPosition
                mHandler.sendMessage(msg)
            }
        }


        // The lambda captures the bean from this bind, and rebinding the view replaces the
        // listener with one for the new device.
        holder.itemView.findViewById<LinearLayout>(R.id.llTakePicture).setOnClickListener {
            var msg = Message()
            msg.what = 994
            msg.obj = deviceBean.deviceNo
            mHandler.sendMessage(msg)
        }

        holder.itemView.findViewById<LinearLayout>(R.id.llTalkToDevice).setOnClickListener {
            var msg = Message()
            msg.what = 991
            msg.obj = deviceBean
            mHandler.sendMessage(msg)
        }

        // Offline cards hide the picture and talk actions, turn off the four volume levels and
        // show the tvCanNotUse view.
        if (!deviceBean.isOnLine) {
            holder.itemView.findViewById<TextView>(R.id.tvTakePictureCountLeft).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tvTakePictureCountLeft).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.ivVolume).background = mContext.getDrawable(R.drawable.yinliangbuketiaojieicon)
            holder.itemView.findViewById<TextView>(R.id.tvVolume).setTextColor(mContext.getColor(R.color.cC2C2C2))
            holder.itemView.findViewById<ImageView>(R.id.ivDevOnlineState).background = mContext.getDrawable(R.drawable.morenshebeilixianzhuangtaiicon)
            holder.itemView.findViewById<TextView>(R.id.tvDevOnLineState).text = "离线"
            holder.itemView.findViewById<ProgressBar>(R.id.pbLoading).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tvBettary).text = "无电量信息"
            holder.itemView.findViewById<TextView>(R.id.tvLv1).setEnabled(false)
            holder.itemView.findViewById<TextView>(R.id.tvLv2).setEnabled(false)
            holder.itemView.findViewById<TextView>(R.id.tvLv3).setEnabled(false)
            holder.itemView.findViewById<TextView>(R.id.tvLv4).setEnabled(false)
            holder.itemView.findViewById<TextView>(R.id.tvCanNotUse).visibility = View.VISIBLE
            holder.itemView.findViewById<LinearLayout>(R.id.llTakePicture).visibility = View.GONE
            holder.itemView.findViewById<LinearLayout>(R.id.llTalkToDevice).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tvGetVip).visibility = View.GONE
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvTakePictureCountLeft).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.ivVolume).background = mContext.getDrawable(R.drawable.yinliangketiaojieicon)
            holder.itemView.findViewById<TextView>(R.id.tvVolume).setTextColor(mContext.getColor(R.color.c1E2843))
            holder.itemView.findViewById<ImageView>(R.id.ivDevOnlineState).background = mContext.getDrawable(R.drawable.qiehuanshebeizaixianicon)
            holder.itemView.findViewById<TextView>(R.id.tvDevOnLineState).text = "在线"
            holder.itemView.findViewById<ProgressBar>(R.id.pbLoading).visibility = View.GONE
            // battery info older than 30 seconds is shown as still loading
            if (System.currentTimeMillis() - deviceBean.lLastRequestTime > 30000L) {
                holder.itemView.findViewById<TextView>(R.id.tvBettary).text = "正在获取电量"
            } else {
                holder.itemView.findViewById<TextView>(R.id.tvBettary).text = "${deviceBean.iBettary}%电量"
            }

            holder.itemView.findViewById<TextView>(R.id.tvLv1).setEnabled(true)
            holder.itemView.findViewById<TextView>(R.id.tvLv2).setEnabled(true)
            holder.itemView.findViewById<TextView>(R.id.tvLv3).setEnabled(true)
            holder.itemView.findViewById<TextView>(R.id.tvLv4).setEnabled(true)
            holder.itemView.findViewById<TextView>(R.id.tvCanNotUse).visibility = View.GONE
            holder.itemView.findViewById<LinearLayout>(R.id.llTalkToDevice).visibility = View.VISIBLE
            holder.itemView.findViewById<LinearLayout>(R.id.llTakePicture).visibility = View.VISIBLE

            // Only vipStatus 1 leaves tvGetVip hidden. Any other value shows it with an underline
            // and a click listener.
            if (mUserInfo.vipStatus == 1) {
                holder.itemView.findViewById<TextView>(R.id.tvTakePictureCountLeft).text = "当日剩余抓拍次数${mUserInfo.count}次"
                holder.itemView.findViewById<TextView>(R.id.tvTalkToDeviceCountLeft).text = "当日剩余发消息次数${mUserInfo.messageCount}次"
                holder.itemView.findViewById<TextView>(R.id.tvGetVip).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tvGetVip).visibility = View.GONE
            } else {
                holder.itemView.findViewById<TextView>(R.id.tvTakePictureCountLeft).text = "当日剩余抓拍次数${mUserInfo.count}次，"
                holder.itemView.findViewById<TextView>(R.id.tvTalkToDeviceCountLeft).text = "当日剩余发消息次数${mUserInfo.messageCount}次"
                // ORs the underline bit into the existing paint flags. Doing it again on a
                // recycled view changes nothing, because the bit is already set.
                holder.itemView.findViewById<TextView>(R.id.tvGetVip).getPaint().let { it.flags = it.flags or Paint.UNDERLINE_TEXT_FLAG }
                holder.itemView.findViewById<TextView>(R.id.tvGetVip).setOnClickListener {
                    mHandler.sendEmptyMessage(992)
                }
                holder.itemView.findViewById<TextView>(R.id.tvGetVip).visibility = View.VISIBLE
            }

            // iVolume is a string from "0" to "3" that selects tvLv1 to tvLv4. Any other value
            // matches no branch, so the four selected states stay as the recycled view last had
            // them.
            when (deviceBean.iVolume) {
                "0" -> {
                    holder.itemView.findViewById<TextView>(R.id.tvLv1).setSelected(true)
                    holder.itemView.findViewById<TextView>(R.id.tvLv2).setSelected(false)
                    holder.itemView.findViewById<TextView>(R.id.tvLv3).setSelected(false)
                    holder.itemView.findViewById<TextView>(R.id.tvLv4).setSelected(false)
                }
                "1" -> {
                    holder.itemView.findViewById<TextView>(R.id.tvLv1).setSelected(false)
                    holder.itemView.findViewById<TextView>(R.id.tvLv2).setSelected(true)
                    holder.itemView.findViewById<TextView>(R.id.tvLv3).setSelected(false)
                    holder.itemView.findViewById<TextView>(R.id.tvLv4).setSelected(false)
                }
                "2" -> {
                    holder.itemView.findViewById<TextView>(R.id.tvLv1).setSelected(false)
                    holder.itemView.findViewById<TextView>(R.id.tvLv2).setSelected(false)
                    holder.itemView.findViewById<TextView>(R.id.tvLv3).setSelected(true)
                    holder.itemView.findViewById<TextView>(R.id.tvLv4).setSelected(false)
                }
                "3" -> {
                    holder.itemView.findViewById<TextView>(R.id.tvLv1).setSelected(false)
                    holder.itemView.findViewById<TextView>(R.id.tvLv2).setSelected(false)
                    holder.itemView.findViewById<TextView>(R.id.tvLv3).setSelected(false)
                    holder.itemView.findViewById<TextView>(R.id.tvLv4).setSelected(true)
                }
            }
            // The bean is changed before the message is sent, so the handler gets the new level on
            // the same object the map holds. notifyItemChanged then rebinds the card so the `when`
            // above moves the highlight.
            holder.itemView.findViewById<TextView>(R.id.tvLv1).setOnClickListener {
                deviceBean.iVolume = "0"
                var msg = Message()
                msg.what = 998
                msg.obj = deviceBean
                mHandler.sendMessage(msg)
                notifyItemChanged(holder.adapterPosition)
            }
            // Same steps as tvLv1, for level "1".
            holder.itemView.findViewById<TextView>(R.id.tvLv2).setOnClickListener {
                deviceBean.iVolume = "1"
                var msg = Message()
                msg.what = 998
                msg.obj = deviceBean
                mHandler.sendMessage(msg)
                notifyItemChanged(holder.adapterPosition)
            }
            // Same steps as tvLv1, for level "2".
            holder.itemView.findViewById<TextView>(R.id.tvLv3).setOnClickListener {
                deviceBean.iVolume = "2"
                var msg = Message()
                msg.what = 998
                msg.obj = deviceBean
                mHandler.sendMessage(msg)
                notifyItemChanged(holder.adapterPosition)
            }

            // Same steps as tvLv1, for level "3".
            holder.itemView.findViewById<TextView>(R.id.tvLv4).setOnClickListener {
                deviceBean.iVolume = "3"
                var msg = Message()
                msg.what = 998
                msg.obj = deviceBean
                mHandler.sendMessage(msg)
                notifyItemChanged(holder.adapterPosition)
            }
        }

        // Set on every bind, online or offline. The view can only be tapped while offline, because
        // the online branch hides it.
        holder.itemView.findViewById<TextView>(R.id.tvCanNotUse).setOnClickListener {
            var msg = Message()
            msg.what = 993
            msg.obj = deviceBean
            mHandler.sendMessage(msg)
            notifyItemChanged(holder.adapterPosition)
        }

    }
}
