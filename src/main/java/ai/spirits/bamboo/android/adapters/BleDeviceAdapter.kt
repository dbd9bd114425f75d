/*
 * Backs a RecyclerView list of scanned BLE devices, with no two entries sharing a MAC address.
 * Each row shows a signal icon and a label built from the colon-stripped MAC. A device whose
 * stripped MAC is a key of BambooApplication.mAllDataWithDevice.deviceVMs is greyed out and not
 * clickable, unless ReConfigWiFi was called. A tap sends a Message with what = 1 and the BleDevice
 * as obj to the Handler from setHandler, so setHandler must be called before rows can be tapped.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R

import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.clj.fastble.data.BleDevice

class BleDeviceAdapter : RecyclerView.Adapter<BleDeviceAdapter.ViewHolder>() {

    lateinit var mContext: Context

    private val data = ArrayList<BleDevice>()

    /**
     * Once set there is no way to clear it, so the adapter stays in reconfigure mode for its
     * lifetime.
     */
    private var bReconfigWiFi: Boolean = false
    fun ReConfigWiFi() {
        bReconfigWiFi = true
    }

    private lateinit var mHandler: Handler

    fun setHandler(h: Handler) {
        mHandler = h
    }

    fun reOrderDevice() {
        // Devices that are already bound sink to the bottom, the rest are ordered by signal strength
        if (data.size > 1) {
            // Bound devices get 1000 subtracted from their RSSI before the descending sort. An
            // unbound device at -75 keeps -75, while a bound one at -40 becomes -1040 and lands
            // below it. This does not call notifyDataSetChanged.
            data.sortByDescending {
                if (BambooApplication.mAllDataWithDevice.deviceVMs.keys.contains(
                        it.mac.replace(
                            ":", ""
                        )
                    )
                ) it.rssi - 1000 else it.rssi
            }
        }
    }

    fun clearAllData() {
        // Empties the list without notifying the RecyclerView.
        data.removeAll(data)
    }

    fun addDataAtFirst(o: BleDevice) {
        // 强制最新添加的ble
        if (!data.map { it.mac }.contains(o.mac)) {
            // A MAC already in the list is ignored, so a repeat scan result neither moves the
            // entry nor updates its RSSI.
            data.add(0, o)
            notifyDataSetChanged()
        }
    }

    fun addData(o: BleDevice) {
        if (!data.map { it.mac }.contains(o.mac)) {
            data.add(o)
            notifyDataSetChanged()
        }
    }

    /**
     * Returns the backing list itself, so changes made by the caller bypass the duplicate check
     * and notifications.
     */
    fun getAlLData(): ArrayList<BleDevice> {
        return data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Stored for onBindViewHolder, which reads colors and drawables through it.
        mContext = parent.context
        return ViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.adapter_bledevice_result, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val bean = data[position]

        val rssi = bean.rssi
        // The ranges share their end points, and when takes the first match. So -60 gets the top
        // icon, -70 the second and -80 the third. An RSSI outside -500..100 sets no icon.
        when (rssi) {
            in -60..100 -> holder.itemView.findViewById<ImageView>(R.id.ivSsid)
                .setBackground(mContext.getDrawable(R.drawable.lanyamanicon))
            in -70..-60 -> holder.itemView.findViewById<ImageView>(R.id.ivSsid)
                .setBackground(mContext.getDrawable(R.drawable.lanya3icon))
            in -80..-70 -> holder.itemView.findViewById<ImageView>(R.id.ivSsid)
                .setBackground(mContext.getDrawable(R.drawable.lanya2icon))
            in -500..-80 -> holder.itemView.findViewById<ImageView>(R.id.ivSsid)
                .setBackground(mContext.getDrawable(R.drawable.lanya1icon))
        }

        holder.itemView.findViewById<TextView>(R.id.tvDeviceName).text =
            "小叶精灵[${bean.mac.replace(":", "")}]"

        // Reconfigure mode makes every row tappable, bound or not.
        if (bReconfigWiFi) {
            holder.itemView.findViewById<TextView>(R.id.tvDeviceName)
                .setTextColor(mContext.getColor(R.color.c1E2843))
            holder.itemView.findViewById<TextView>(R.id.tvStartPairWifi).text = "重新配网"
            holder.itemView.findViewById<TextView>(R.id.tvStartPairWifi)
                .setTextColor(mContext.getColor(R.color.c3C1EDC))
            holder.itemView.findViewById<TextView>(R.id.tvStartPairWifi).setOnClickListener {
                val message = Message()
                message.what = 1
                message.obj = bean
                mHandler.sendMessage(
                    message
                )
            }
        } else {
            // Match against deviceVMs keys uses the MAC without colons, the same form as the
            // label.
            if (BambooApplication.mAllDataWithDevice.deviceVMs.keys.contains(bean.mac.replace(":", ""))) {
                holder.itemView.findViewById<TextView>(R.id.tvDeviceName)
                    .setTextColor(mContext.getColor(R.color.c888888))
                holder.itemView.findViewById<TextView>(R.id.tvStartPairWifi)
                    .setTextColor(mContext.getColor(R.color.c888888))
                // Clearing the listener matters because holders are recycled and may still carry a
                // listener from an unbound device.
                holder.itemView.findViewById<TextView>(R.id.tvStartPairWifi).setOnClickListener(null)
            } else {
                holder.itemView.findViewById<TextView>(R.id.tvDeviceName)
                    .setTextColor(mContext.getColor(R.color.c1E2843))
                holder.itemView.findViewById<TextView>(R.id.tvStartPairWifi)
                    .setTextColor(mContext.getColor(R.color.c3C1EDC))
                holder.itemView.findViewById<TextView>(R.id.tvStartPairWifi).setOnClickListener {
                    val message = Message()
                    message.what = 1
                    message.obj = bean
                    mHandler.sendMessage(
                        message
                    )
                }
            }
        }
    }

    override fun getItemCount(): Int = data.size


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
