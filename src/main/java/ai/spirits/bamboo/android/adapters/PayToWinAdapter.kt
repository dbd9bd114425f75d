/*
 * Lists paid gifts (PayToWinGiftBean) with an image, a price prefixed by a currency sign and a
 * title, and opens PayToWinGiftDetailActivity when a row is tapped. The id from setBobyId is held
 * in the adapter and sent with each row's tap. It should therefore be set before the user can tap;
 * if it never is, an empty string is sent.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.activity.PayToWinGiftDetailActivity
import ai.spirits.bamboo.android.bean.PayToWinGiftBean
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * 付费礼物列表适配器
 */
class PayToWinAdapter : RecyclerView.Adapter<PayToWinAdapter.ViewHolder>() {

    /**
     * Shared by all rows and read at tap time, so a later setBobyId call also changes what rows
     * already on screen send.
     */
    private var strBobyId = ""
    fun setBobyId(id: String) {
        strBobyId = id
    }

    private var data: List<PayToWinGiftBean> = mutableListOf()

    /**
     * Replaces the list reference and redraws all rows.
     */
    fun setAllData(list: List<PayToWinGiftBean>) {
        data = list
        notifyDataSetChanged()
    }

    lateinit var mContext: Context

    /**
     * 创建ViewHolder
     * @param parent
     * @param viewType
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The parent's context is used later both for Glide and to start the detail activity.
        mContext = parent.context
        return ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_pay_to_win, parent, false))
    }

    /**
     * 绑定ViewHolder
     * @param holder
     * @param position
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = data[position]
        Glide.with(mContext).load(bean.picUrl).into(holder.itemView.findViewById<ImageView>(R.id.ivImg))
        holder.itemView.findViewById<TextView>(R.id.tvMoney).text = "¥" + bean.price
        holder.itemView.findViewById<TextView>(R.id.tvItemTitle).text = bean.title

        holder.itemView.findViewById<ConstraintLayout>(R.id.clRoot).setOnClickListener {
            // The detail screen receives the gift id and the "BabyId" extra, with bNeedPay fixed
            // to true for every row of this list.
            val intent = Intent(mContext, PayToWinGiftDetailActivity::class.java)
            intent.putExtra("GiftId", bean.id)
            intent.putExtra("bNeedPay", true)
            intent.putExtra("BabyId", strBobyId)
            mContext.startActivity(intent)
        }
    }

    /**
     * 获取数据条数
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
