/*
 * Shows address records in a RecyclerView, one inflated row per item. setAllData replaces the
 * whole list and redraws every row. In each row, the edit icon, the default-marker icon and a
 * click on the row root each pass the bound item to the listener given through setListener, so
 * that listener must be set before any row is clicked. hasNoAddress reports whether the current
 * list is empty.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.AddressListItemBeanItem
import ai.spirits.bamboo.android.inerface.AddressOperateListener
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class AddressListAdapter : RecyclerView.Adapter<AddressListAdapter.ViewHolder>() {
    private var data: List<AddressListItemBeanItem> = java.util.ArrayList<AddressListItemBeanItem>()
    lateinit var mContext: Context
    /**
     * lateinit, so a click before setListener throws UninitializedPropertyAccessException.
     */
    private lateinit var mAddressOperateListener: AddressOperateListener

    fun setListener(l: AddressOperateListener) {
        mAddressOperateListener = l
    }

    /**
     * Keeps the caller's list reference as given, so later edits to that list only show after
     * another notify call.
     */
    fun setAllData(list: List<AddressListItemBeanItem>) {
        data = list
        notifyDataSetChanged()
    }

    fun hasNoAddress(): Boolean {
        return data.isEmpty()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The context comes from the parent at inflation; onBindViewHolder needs it set before it
        // loads drawables.
        mContext = parent.context
        return ViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.adapter_address, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = data!![position]

        holder.itemView.findViewById<ImageView>(R.id.ivEdit).setOnClickListener {
            mAddressOperateListener.modifyAddress(bean)
        }

        holder.itemView.findViewById<ImageView>(R.id.ivIsDefaultAddress).setOnClickListener {
            mAddressOperateListener.setDefaultAddress(bean)
        }

        holder.itemView.findViewById<TextView>(R.id.tvName).text = bean.name
        holder.itemView.findViewById<TextView>(R.id.tvPhone).text = bean.phone
        // Joins province, city, area and street with single spaces, e.g. "A B C D".
        holder.itemView.findViewById<TextView>(R.id.tvAddressDetail).text =
            bean.provinceName + " " + bean.cityName + " " + bean.areaName + " " + bean.address

        // Status 1 shows the selected drawable on the default marker; any other value shows the
        // unselected one.
        if (bean.status == 1) {
            holder.itemView.findViewById<ImageView>(R.id.ivIsDefaultAddress)
                .setBackground(ContextCompat.getDrawable(mContext!!, R.drawable.xuanzhongbtn))
        } else {
            holder.itemView.findViewById<ImageView>(R.id.ivIsDefaultAddress).setBackground(
                ContextCompat.getDrawable(
                    mContext!!,
                    R.drawable.weixuanzhongbtn_address
                )
            )
        }

        holder.itemView.findViewById<ConstraintLayout>(R.id.clRoot).setOnClickListener {
            mAddressOperateListener.selectThisAddress(bean)
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
