/*
 * Lists devices by number and reports a tapped row to an Android Handler instead of a listener
 * interface. Rows come either one at a time through setData or as a whole list through addAll, and
 * clearData empties them; each change redraws the entire list. setHandler must be called before
 * any row is tapped.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.DeviceInFamilyBean
import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class DeviceInFamilyAdapter : RecyclerView.Adapter<DeviceInFamilyAdapter.ViewHolder>() {
    private var data =ArrayList<DeviceInFamilyBean>()
    private lateinit var mContext : Context
    private lateinit var mHandler :Handler
    fun setHandler(h:Handler){
        this.mHandler = h
    }
    fun setData(data:DeviceInFamilyBean){
        this.data.add(data)
        notifyDataSetChanged()
    }
    fun addAll(list:ArrayList<DeviceInFamilyBean>){
        // The previous list is emptied unless it is the same instance, and then the caller's list
        // becomes the backing list itself; from then on, changes the caller makes to that list
        // show up on the next redraw.
        if (this.data !== list) this.data.clear()
        this.data = list
        notifyDataSetChanged()
    }
    fun clearData(){
        this.data.removeAll(this.data)
        notifyDataSetChanged()

    }
    override fun getItemCount(): Int {
       return data.size
    }
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view: View =
            LayoutInflater.from(mContext).inflate(R.layout.adapter_family_device, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = data.get(position)
        holder.itemView.findViewById<TextView>(R.id.tvDeviceName).text = "小叶精灵["+bean.deviceNo+"]"
        holder.itemView.findViewById<RelativeLayout>(R.id.rlRoot).setOnClickListener {
            val message = Message()
            message.what = 0
            message.obj = bean
            mHandler.sendMessage(message)
        }
    }
}
