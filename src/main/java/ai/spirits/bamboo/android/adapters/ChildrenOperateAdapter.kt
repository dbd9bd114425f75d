/*
 * Lists children as rows that each show a name, an ID and a rounded avatar, and reports taps to a
 * Handler given by the caller. setHandler must be called before any row is tapped, because the
 * click handler sends a message with what = 1 that carries the tapped ChildrenInDevData. Items can
 * be appended one at a time, replaced with a whole list or cleared, and each of these redraws the
 * full list.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.ChildrenInDevData
import ai.spirits.bamboo.android.expand.dp2px

import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

class ChildrenOperateAdapter : RecyclerView.Adapter<ChildrenOperateAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private lateinit var mContext: Context

    private var data: ArrayList<ChildrenInDevData> = ArrayList()

    private lateinit var mHandler: Handler

    private var isMyChildren = false

    /**
     * This only sets isMyChildren to true; nothing here sets it back.
     */
    fun thereAreMyChildren(){
        isMyChildren = true
    }

    fun setHandler(h: Handler) {
        mHandler = h
    }

    fun setData(data: ChildrenInDevData) {
        this.data.add(data)
        notifyDataSetChanged()
    }

    fun addAll(list: ArrayList<ChildrenInDevData>) {
        // The caller's list becomes the backing list itself, so later changes the caller makes to
        // it show up here after the next redraw.
        data = list
        notifyDataSetChanged()
    }

    fun clearData() {
        // The current backing list is emptied in place; after addAll, this is the same list object
        // the caller passed in.
        data.removeAll(data)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view = LayoutInflater.from(mContext)
            .inflate(R.layout.adapter_children_operate_view, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val child = data[position]
        holder.itemView.findViewById<TextView>(R.id.tvChildName).text = child.bobyName
        holder.itemView.findViewById<TextView>(R.id.tvChildNo).text = "ID:${child.bobyId}"
        // The avatar is drawn with a 10dp corner radius, converted to pixels.
        Glide.with(mContext).load(child.img)
            .apply(
                RequestOptions.bitmapTransform(
                    RoundedCorners(
                        dp2px(
                            mContext,
                            10f
                        ).toInt()
                    )
                )
            )
            .into(holder.itemView.findViewById(R.id.ivImage))
        holder.itemView.findViewById<ConstraintLayout>(R.id.rlRoot).setOnClickListener {
            val message = Message()
            // what = 1 marks a child tap, and the handler receives the tapped child as obj.
            message.what = 1
            message.obj = child
            mHandler.sendMessage(message)
        }
    }
}
