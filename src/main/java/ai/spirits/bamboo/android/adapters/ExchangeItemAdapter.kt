/*
 * Renders the exchangeable gifts, each showing title, price and an image whose look depends on
 * runStatus. Status 1 shows a sharp image and an enabled button. Status 0 and status 2 each blur
 * the image, show their own overlay drawable and disable the button. setAllGift keeps the caller's
 * list by reference. Taps on the row or on the button reach the optional GiftOperateListener only
 * for status 1.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.AllItemBean
import ai.spirits.bamboo.android.inerface.GiftOperateListener

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cyralor.core.utils.UIUtils

import jp.wasabeef.glide.transformations.BlurTransformation

import kotlinx.android.synthetic.main.adapter_exchange_item.view.*

class ExchangeItemAdapter : RecyclerView.Adapter<ExchangeItemAdapter.ViewHolder>() {
    lateinit var mContext: Context
    // This is the caller's list itself, not a copy, so edits made to it later appear only after
    // another setAllGift or a notify.
    private var data: List<AllItemBean.DataGift> = arrayListOf()
    // Optional; while it is null, every tap is ignored.
    private var mGiftOperateListener: GiftOperateListener? = null
    fun setAllGift(d: List<AllItemBean.DataGift>) {
        this.data = d
        this.notifyDataSetChanged()
    }

    fun setListener(listener: GiftOperateListener) {
        mGiftOperateListener = listener
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * Stored for onBindViewHolder, which uses it for Glide and for loading the overlay
         * drawables.
         */
        mContext = parent.context
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.adapter_exchange_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val gift = data[position]
        holder.itemView.tvItemName.text = gift.title
        holder.itemView.tvCost.text = gift.price.toString()
        // A runStatus outside 0, 1 and 2 matches no branch, so the row keeps the image, overlay
        // and button state of whatever the recycled view showed last.
        when (gift.runStatus) {
            1 -> {
                // Hides any overlay left behind when this view last showed a status 0 or 2 gift.
                holder.itemView.ivItemStatus.visibility = View.GONE
                // centerCrop fills the view before the 4dp corners are rounded.
                Glide.with(mContext).load(gift.picUrl).centerCrop().apply(
                    RequestOptions.bitmapTransform(
                        RoundedCorners(UIUtils.dp2px(4f).toInt()))).into(holder.itemView.ivItemImage)
                // Re-enables the button, because a recycled view may have been disabled by a
                // status 0 or 2 gift.
                holder.itemView.btnBuy.isEnabled = true
                holder.itemView.btnBuy.text = "可兑换"
            }
            0 -> {
                holder.itemView.btnBuy.isEnabled = false
                holder.itemView.btnBuy.text = "已售罄"
                holder.itemView.ivItemStatus.background =
                    ContextCompat.getDrawable(mContext, R.drawable.yishouqingimg)
                holder.itemView.ivItemStatus.visibility = View.VISIBLE
                // MultiTransformation runs its parts in order, so the image is blurred first and
                // its corners are rounded after.
                val multiTransformation = MultiTransformation(
                    BlurTransformation(25, 1),
                    RoundedCorners(UIUtils.dp2px(4f).toInt())
                )
                // fitCenter, unlike the centerCrop for status 1, shows the whole picture behind
                // the overlay.
                val requestOptions = RequestOptions().fitCenter().transform(multiTransformation)
                Glide.with(mContext).load(gift.picUrl).apply(requestOptions)
                    .into(holder.itemView.ivItemImage)
            }
            // Handled the same way as status 0; only the label and the overlay drawable differ.
            2 -> {
                holder.itemView.btnBuy.isEnabled = false
                holder.itemView.btnBuy.text = "已兑换"
                holder.itemView.ivItemStatus.background =
                    ContextCompat.getDrawable(mContext, R.drawable.yiduihuanimg)
                holder.itemView.ivItemStatus.visibility = View.VISIBLE
                val multiTransformation = MultiTransformation(
                    BlurTransformation(25, 1),
                    RoundedCorners(UIUtils.dp2px(4f).toInt())
                )
                val requestOptions = RequestOptions().fitCenter().transform(multiTransformation)
                Glide.with(mContext).load(gift.picUrl).apply(requestOptions)
                    .into(holder.itemView.ivItemImage)
            }
        }
        // Checks the runStatus of the gift captured at bind time, so taps on status 0 or 2 rows do
        // nothing even though the row itself stays clickable.
        holder.itemView.clRoot.setOnClickListener {
            if (mGiftOperateListener != null && gift.runStatus==1) {
                mGiftOperateListener?.onExchangeClicked(gift)
            }
        }
        // Same condition as the row listener, so both tap targets report the same gift to the
        // listener.
        holder.itemView.btnBuy.setOnClickListener {
            if (mGiftOperateListener != null && gift.runStatus==1) {
                mGiftOperateListener?.onExchangeClicked(gift)
            }
        }
    }

    override fun getItemCount(): Int = data.size
}
