/*
 * Shows children as a horizontal row of round head images and highlights the selected index with
 * the vLeaningBG view. A tap stores the row's adapter position as the selection, sends that child
 * to the Handler as what = 0, then redraws every row so only the new one is highlighted. Callers
 * can move the selection with or without a redraw and read the selected child back.
 */
package ai.spirits.bamboo.android.firends.adapter

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.ChildrenInDevData
import ai.spirits.bamboo.android.expand.dp2px
import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

class HorizontalAllChildAdapter : RecyclerView.Adapter<HorizontalAllChildAdapter.ViewHolder>() {

    lateinit var mContext: Context

    private var data = arrayListOf<ChildrenInDevData>()

    /**
     * Keeps the caller's list itself and leaves iSelectIndex unchanged, so the index must still
     * fit the new list before getSelectedChild is used.
     */
    fun setChildren(mAllChildrenList: ArrayList<ChildrenInDevData>) {
        data = mAllChildrenList
        notifyDataSetChanged()
    }


    private var iSelectIndex = 0


    private lateinit var mHandler: Handler
    fun setHandler(h: Handler) {
        mHandler = h
    }

    /**
     * Changes only the stored index, and highlights stay as they are until the rows are bound
     * again.
     */
    fun setSelectIndexWithoutRefresh(i: Int) {
        iSelectIndex = i
    }

    fun setSelectIndex(i: Int) {
        iSelectIndex = i
        notifyDataSetChanged()
    }

    /**
     * Throws if the list is empty or the index is past its end, for example index 3 with two
     * children.
     */
    fun getSelectedChild(): ChildrenInDevData {
        return data[iSelectIndex]
    }

    fun getAllData():ArrayList<ChildrenInDevData>{
        return data
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context

        return ViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.adapter_horizontal_children_lite, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val tempChidData = data[position]

        //image
        Glide.with(mContext)
            .load(tempChidData.img)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(dp2px(mContext, 30f).toInt())))
            .transform(CircleCrop())
            .into(holder.itemView.findViewById<ImageView>(R.id.ivHead))

        if (position == iSelectIndex) {
            holder.itemView.findViewById<View>(R.id.vLeaningBG).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<View>(R.id.vLeaningBG).visibility = View.INVISIBLE
        }

        holder.itemView.findViewById<ConstraintLayout>(R.id.clRoot).setOnClickListener {
            // The index is set before the message is sent, so a handler that calls
            // getSelectedChild gets the tapped child.
            iSelectIndex = holder.adapterPosition
            val msg = Message()
            msg.what = 0
            msg.obj = tempChidData
            mHandler.sendMessage(msg)
            notifyDataSetChanged()
        }

    }

    override fun getItemCount(): Int {
        return data.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
