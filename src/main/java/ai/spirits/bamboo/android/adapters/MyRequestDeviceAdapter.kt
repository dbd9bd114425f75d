/*
 * Lists the user's device requests in a RecyclerView and reports taps to a Handler given by
 * setHandler, which must be called before any tap since mHandler is lateinit. A tap on the row and
 * a tap on the re-request button both send what = 0. The row sends the whole MyRequestBean as obj,
 * while re-request sends only its id, so the receiver must tell them apart by the type of obj.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.MyRequestBean
import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * 我的申请设备列表
 */
class MyRequestDeviceAdapter : RecyclerView.Adapter<MyRequestDeviceAdapter.ViewHolder>() {
    private lateinit var mHandler: Handler
    private var data = ArrayList<MyRequestBean>()
    private lateinit var mContext: Context
    fun setHandler(h: Handler) {
        mHandler = h
    }

    fun addAll(list: List<MyRequestBean>) {
        // If the same list object comes back, clearing it would wipe the new data too, so only a
        // different old list is cleared.
        if (data !== list) data.clear()
        // Callers must pass an ArrayList; any other List fails this cast with ClassCastException.
        data = list as ArrayList<MyRequestBean>
        notifyDataSetChanged()
    }

    fun clearData() {
        // This empties the stored list in place, so it also empties the list the caller handed to
        // addAll.
        data.removeAll(data)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        return ViewHolder(
            LayoutInflater.from(mContext).inflate(
                R.layout.adapter_request_device,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = data[position]
        with(bean) {
            // A deviceNo of "A1" shows as "小叶精灵[A1]".
            holder.itemView.findViewById<TextView>(R.id.tvDeviceNameInRequest).text =
                String.format("小叶精灵[%s]", bean.deviceNo)
            holder.itemView.findViewById<RelativeLayout>(R.id.rlRoot).setOnClickListener {
                Message().let {
                    it.what = 0
                    // Inside with(bean), this is the bean, not the Message.
                    it.obj = this
                    mHandler.sendMessage(it)
                }
            }
            //申请状态：0 显示重新申请按钮，2 显示状态文字
            when (status) {
                // Any status other than 0 or 2 changes neither view, so a recycled row keeps the
                // visibility left by its previous item.
                0 -> {
                    holder.itemView.findViewById<TextView>(R.id.tvStatus).visibility = View.GONE
                    holder.itemView.findViewById<TextView>(R.id.tvReRequest).visibility =
                        View.VISIBLE
                }
                2 -> {
                    holder.itemView.findViewById<TextView>(R.id.tvStatus).visibility =
                        View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.tvReRequest).visibility =
                        View.GONE
                }
            }
            //重新发送申请
            holder.itemView.findViewById<TextView>(R.id.tvReRequest).setOnClickListener {
                Message().let {
                    it.what = 0
                    // Only the request id is sent here, unlike the row tap, which sends the whole
                    // bean.
                    it.obj = this.id
                    mHandler.sendMessage(it)
                }
            }
        }

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
