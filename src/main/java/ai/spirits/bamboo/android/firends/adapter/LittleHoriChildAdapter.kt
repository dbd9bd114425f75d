/*
 * Shows children as a small horizontal row of round head images and highlights the selected index
 * with vLeaningBG. A tap sends no message. It only stores the selection and redraws, so the owner
 * reads the choice through getSelectChild or getSelectedChild, which return the same element.
 */
package ai.spirits.bamboo.android.firends.adapter

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.ChildrenInDevData
import ai.spirits.bamboo.android.expand.dp2px
import android.content.Context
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

class LittleHoriChildAdapter : RecyclerView.Adapter<LittleHoriChildAdapter.ViewHolder>() {

    lateinit var mContext: Context

    private var data = arrayListOf<ChildrenInDevData>()

    /**
     * Keeps the caller's list itself and does not reset iSelectIndex, so an index past the end of
     * a shorter new list makes both getters throw.
     */
    fun setChildren(mAllChildrenList: ArrayList<ChildrenInDevData>) {
        data = mAllChildrenList
        notifyDataSetChanged()
    }


    /**
     * Starts at 0, so the first child is highlighted once rows are bound.
     */
    private var iSelectIndex = 0


    fun setSelectIndex(i: Int) {
        iSelectIndex = i
        notifyDataSetChanged()
    }

    fun getSelectChild():ChildrenInDevData{
        return data[iSelectIndex]
    }

    fun getSelectedChild():ChildrenInDevData{
        return data[iSelectIndex]
    }

    fun getAllData(): ArrayList<ChildrenInDevData> {
        return data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context

        return ViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.adapter_horizontal_children_lite_little, parent, false)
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

        // Each bind sets vLeaningBG in both branches because a recycled view keeps the visibility
        // left by its last bind.
        if (position == iSelectIndex) {
            holder.itemView.findViewById<View>(R.id.vLeaningBG).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<View>(R.id.vLeaningBG).visibility = View.INVISIBLE
        }

        holder.itemView.findViewById<ConstraintLayout>(R.id.clRoot).setOnClickListener {
            // Rebinding all rows after the change clears the highlight from the row that was
            // selected before.
            iSelectIndex = position
            notifyDataSetChanged()
        }

    }

    override fun getItemCount(): Int {
        return data.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
