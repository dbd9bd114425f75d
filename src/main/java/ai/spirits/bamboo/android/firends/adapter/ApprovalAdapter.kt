/*
 * Shows approval entries as rows with a child name and a detail button, and reports the tapped
 * entry to the owner's Handler as a message with what = 0 and the entry as obj. setHandler must
 * run before any tap, and setChildren replaces the whole list.
 */
package ai.spirits.bamboo.android.firends.adapter

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.firends.bean.ApproveFriendBean
import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ApprovalAdapter : RecyclerView.Adapter<ApprovalAdapter.ViewHolder>() {

    lateinit var mContext: Context
    private lateinit var mHandler:Handler
    private val data = mutableListOf<ApproveFriendBean>()
    /**
     * Copies the given entries into the adapter's own list, so later edits to the caller's list
     * show only after setChildren runs again.
     */
    fun setChildren(mAllChildrenList: List<ApproveFriendBean>) {
        data.clear()
        data.addAll(mAllChildrenList)
        notifyDataSetChanged()
    }

    fun setHandler(h:Handler){
        mHandler = h
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        return ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_approval_friend, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val tempData = data[position]

        //child name
        holder.itemView.findViewById<TextView>(R.id.tvChildName).text = tempData.bobyName

        //点击事件
        holder.itemView.findViewById<TextView>(R.id.tvSeeDetail).setOnClickListener {
            // The listener is set again on every bind, so it carries the entry now bound to this
            // row.
            val msg = Message()
            msg.what = 0
            msg.obj = tempData
            mHandler.sendMessage(msg)
        }

    }

    override fun getItemCount(): Int {
        return data.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
