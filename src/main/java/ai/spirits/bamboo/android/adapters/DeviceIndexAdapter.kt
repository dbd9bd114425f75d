/*
 * Draws a row of index icons, one per entry of an integer list, where each entry chooses the icon
 * family and selectedPosition marks one entry as current. Assigning selectedPosition redraws every
 * row, so the previously highlighted icon goes back to its unselected form without any extra call.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class DeviceIndexAdapter : RecyclerView.Adapter<DeviceIndexAdapter.ViewHolder>() {
    private lateinit var mContext : Context
    private var devList: List<Int> = java.util.ArrayList()
     var selectedPosition = 0
         set(value) {
             field = value
             notifyDataSetChanged()
         }

    fun setData(t:List<Int>){
        this.devList =t
        notifyDataSetChanged()
    }
    override fun getItemCount(): Int {
        return this.devList.size
    }
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view: View =
            LayoutInflater.from(mContext).inflate(R.layout.adapter_device_card_index, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val devType = this.devList[position]
        // Type 1 uses its own pair of icons and any other value uses the device pair; for example,
        // devList [0, 0, 1] with selectedPosition 2 shows two unselected device icons followed by
        // the selected type-1 icon.
        if (devType == 1){
            if (selectedPosition == position){
                holder.itemView.findViewById<AppCompatImageView>(R.id.ivIndexImg).background = ContextCompat.getDrawable(mContext,R.drawable.addchildicon)
            }else{
                holder.itemView.findViewById<AppCompatImageView>(R.id.ivIndexImg).background = ContextCompat.getDrawable(mContext,R.drawable.shouyetianjiashebeiicon)
            }
        }else{
            if (selectedPosition == position){
                holder.itemView.findViewById<AppCompatImageView>(R.id.ivIndexImg).background = ContextCompat.getDrawable(mContext,R.drawable.dangqianshebeiicon)
            }else{
                holder.itemView.findViewById<AppCompatImageView>(R.id.ivIndexImg).background = ContextCompat.getDrawable(mContext,R.drawable.weixuanzhongshebeiicon)
            }

        }

    }
}
