/*
 * Shows a list of AllItemBean.DataPay goods that can be exchanged for points. Each row has a
 * title, a point cost, a rounded image and an enabled buy button. setAllGift swaps in the list and
 * redraws every row, and setListener supplies the GiftOperateListener that receives clicks. Both
 * the whole row and its button report the same item through onPayToExchangeClicked, so the adapter
 * itself performs no exchange.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.AllItemBean
import ai.spirits.bamboo.android.inerface.GiftOperateListener
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cyralor.core.utils.UIUtils

/**
 * 积分兑换商品适配器
 */
class PayToExchangeItemAdapter : RecyclerView.Adapter<PayToExchangeItemAdapter.ViewHolder>() {

    /**
     * Starts empty, so no rows appear until setAllGift supplies data. The given list is kept by
     * reference.
     */
    private var data: List<AllItemBean.DataPay> = mutableListOf()

    fun setAllGift(d: List<AllItemBean.DataPay>) {
        data = d
        notifyDataSetChanged()
    }

    lateinit var mContext: Context

    /**
     * Nullable: until setListener is called, taps on rows and buttons do nothing.
     */
    private var mGiftOperateListener: GiftOperateListener? = null

    /**
     * 设置单击事件监听器
     * @param listener
     */
    fun setListener(listener: GiftOperateListener) {
        mGiftOperateListener = listener
    }

    /**
     * 创建ViewHolder
     * @param parent
     * @param viewType
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The parent's context is captured here and used by Glide in onBindViewHolder.
        mContext = parent.context
        return ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_exchange_item, parent, false))
    }

    /**
     * 绑定ViewHolder
     * @param holder
     * @param position
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemBean = data[position]
        holder.itemView.findViewById<TextView>(R.id.tvItemName).text = itemBean.title
        holder.itemView.findViewById<TextView>(R.id.tvCost).text = itemBean.integral.toString()
        // The status icon is hidden for every row.
        holder.itemView.findViewById<ImageView>(R.id.ivItemStatus).visibility = View.GONE
        // The image loads from picUrl, is cropped to fill, and is rounded by 4 dp converted to
        // pixels.
        Glide.with(mContext).load(itemBean.picUrl)
            .centerCrop()
            .apply(
                RequestOptions.bitmapTransform(
                    RoundedCorners(
                        UIUtils.dp2px(
                            4f
                        ).toInt()
                    )
                )
            )
            .into(holder.itemView.findViewById<ImageView>(R.id.ivItemImage))
        // The enabled state and label are written on every bind, so each row offers the exchange
        // no matter what a recycled view showed before.
        holder.itemView.findViewById<AppCompatButton>(R.id.btnBuy).isEnabled = true
        holder.itemView.findViewById<AppCompatButton>(R.id.btnBuy).text = "可兑换"


        // The row and its button share one callback with the bound item, so a tap on either
        // triggers the same exchange flow.
        holder.itemView.findViewById<ConstraintLayout>(R.id.clRoot).setOnClickListener {
            if (mGiftOperateListener != null && mGiftOperateListener != null) {
                mGiftOperateListener!!.onPayToExchangeClicked(itemBean)
            }
        }

        holder.itemView.findViewById<AppCompatButton>(R.id.btnBuy).setOnClickListener {
            if (mGiftOperateListener != null && mGiftOperateListener != null) {
                mGiftOperateListener!!.onPayToExchangeClicked(itemBean)
            }
        }
    }

    /**
     * 获取数据总数
     */
    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * ViewHolder
     * @param itemView
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {}
}
