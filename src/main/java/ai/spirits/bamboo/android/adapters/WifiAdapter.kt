/*
 * Shows Wi-Fi scan results as a tappable list and reports the chosen SSID to a caller-supplied
 * Handler. addAllData adopts the caller's list, sorts it by signal strength with "_5g" SSIDs
 * forced to the bottom, and refreshes the view. Each row picks a bar icon from the signal level
 * and, for non-5G SSIDs only, posts the SSID when tapped. setHandler must run before any row is
 * tapped.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

class WifiAdapter : RecyclerView.Adapter<WifiAdapter.ViewHolder>() {

    lateinit var mContext: Context

    private var data: ArrayList<ScanResult> = ArrayList()

    /**
     * Set only by setHandler; a row tap before that throws because this lateinit is still unset.
     */
    private lateinit var mHandler: Handler

    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
    }

    fun setHandler(h: Handler) {
        mHandler = h
    }

    fun reOrderDevice() {
        if (data.size > 1) {
            // Strongest signal first; 5GHz networks are pushed below all others
            data.sortByDescending {
                // The test is case-insensitive; e.g. levels -40 on "Home_5G" and -85 on "Home"
                // sort as -100040 and -85, so the 5G entry comes after the weaker one.
                if (it.SSID.lowercase().contains("_5g")) {
                    it.level - 100000
                } else {
                    it.level
                }
            }
        }
    }

    fun clearAllData() {
        // Empties the backing list in place without notifying, so shown rows stay until the next
        // refresh.
        data.removeAll(data)
    }

    fun addAllData(ol: ArrayList<ScanResult>) {
        // Keeps the caller's list itself, so the sort below also reorders the caller's list.
        data = ol
        reOrderDevice()
        notifyDataSetChanged()
    }

    fun getAlLData(): ArrayList<ScanResult> {
        return data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        return ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_wifi_result,parent,false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = data[position]
        // Turns the raw RSSI into a bar bucket on WifiManager's four-level scale, which selects
        // the icon below.
        val wifiRssi = WifiManager.calculateSignalLevel(bean.level,4)
        when(wifiRssi) {
            0 -> {
                holder.itemView.findViewById<ImageView>(R.id.ivSsid).setBackground(mContext.getDrawable(R.drawable.wifi0icon))
            }
            1 -> {
                holder.itemView.findViewById<ImageView>(R.id.ivSsid).setBackground(mContext.getDrawable(R.drawable.wifi1icon))
            }
            2 -> {
                holder.itemView.findViewById<ImageView>(R.id.ivSsid).setBackground(mContext.getDrawable(R.drawable.wifi2icon))
            }
            3 ->{
                holder.itemView.findViewById<ImageView>(R.id.ivSsid).setBackground(mContext.getDrawable(R.drawable.wifi3icon))
            }
            4 -> {
                holder.itemView.findViewById<ImageView>(R.id.ivSsid).setBackground(mContext.getDrawable(R.drawable.wifimanicon))
            }
        }
        holder.itemView.findViewById<TextView>(R.id.tvWiFiName).setText(bean.SSID.toString())

        // Rows are recycled, so the listener must be cleared here or a 5G row could keep a non-5G
        // row's click handler.
        if (bean.SSID.lowercase().contains("_5g")) {
            holder.itemView.findViewById<TextView>(R.id.tvUseThisWiFi).setTextColor(mContext.getColor(R.color.cED1E77))
            holder.itemView.findViewById<TextView>(R.id.tvUseThisWiFi).setText("不支持 5GHz WiFi")
            holder.itemView.findViewById<ConstraintLayout>(R.id.clRoot).setOnClickListener(null)
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvUseThisWiFi).setTextColor(mContext.getColor(R.color.c3C1EDC))
            holder.itemView.findViewById<TextView>(R.id.tvUseThisWiFi).setText("使用此WiFi")

            holder.itemView.findViewById<ConstraintLayout>(R.id.clRoot).setOnClickListener {
                // what = 1 with the SSID as obj is the only message this adapter sends.
                var message = Message()
                message.what = 1
                message.obj = bean.SSID
                mHandler.sendMessage(message)
            }
        }


    }

    override fun getItemCount(): Int {
        return data.size
    }
}
