/*
 * Binds a list of OrderItemBean orders to RecyclerView rows, showing the first item's image, name
 * and price, the order number and a payment status label. The caller passes data in through
 * setData and a Handler through setHandler. onCreateViewHolder captures the parent's Context,
 * which onBindViewHolder then uses for Glide and for starting ChangeGoldLeafCountActivity. Each
 * row fills the same views in one of two ways, depending on whether type equals "weixin": cash
 * orders show a price with a currency sign, and other orders show a cost beside a golden leaf
 * icon. Tapping the copy icon hands the order to the Handler as message 1 instead of acting on it
 * here.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.activity.ChangeGoldLeafCountActivity
import ai.spirits.bamboo.android.bean.OrderItemBean
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cyralor.core.utils.UIUtils

/**
 * 订单列表适配器
 */
class OrderListAdapter : RecyclerView.Adapter<OrderListAdapter.ViewHolder>() {

    /**
     * The list is held by reference, not copied. It starts empty, so getItemCount returns 0 until
     * setData is called.
     */
    private var data: List<OrderItemBean> = listOf()

    fun setData(d: List<OrderItemBean>) {
        // The whole list is swapped with no diff, so notifyDataSetChanged rebinds every visible
        // row.
        data = d
        notifyDataSetChanged()
    }

    /**
     * Set from the parent view in onCreateViewHolder. Because it is lateinit, reading it before
     * the first row is created throws.
     */
    lateinit var mContext: Context

    /**
     * The copy-icon click listener sends to this Handler, so it must be set through setHandler
     * before any copy icon is tapped.
     */
    lateinit var mHandler: Handler

    fun setHandler(h: Handler) {
        mHandler = h
    }

    /**
     * 创建ViewHolder
     * @param parent
     * @param viewType
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // RecyclerView creates a holder before binding it, so this assignment happens before every
        // use in onBindViewHolder.
        mContext = parent.context
        return ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_order_shortinfo, parent, false))
    }

    /**
     * 绑定ViewHolder
     * @param holder
     * @param position
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = data[position]
        // The image URL is the server prefix joined to the first item's path. data.first() throws
        // on an order with no items, so each order needs at least one entry. Corners are rounded
        // by 4 dp converted to pixels.
        Glide.with(mContext).load(bean.imageServerSite + bean.data.first().imgUrl)
            .centerCrop()
            .apply(
                RequestOptions.bitmapTransform(
                    RoundedCorners(
                        UIUtils.dp2px(4f).toInt()
                    )
                )
            )
            .into(holder.itemView.findViewById<ImageView>(R.id.ivItemImage))
        holder.itemView.findViewById<TextView>(R.id.tvOrderNo).text = "订单编号：" + bean.orderNo
        holder.itemView.findViewById<TextView>(R.id.tvItemName).text = bean.data.first().goodsName

        // Rows are recycled and still hold the values of the order they showed before, which is
        // why each branch sets tvChangeOrder, the leaf icon, tvCost and tvPrice again on every
        // bind.
        if (bean.type == "weixin") { //现金购买
            holder.itemView.findViewById<TextView>(R.id.tvStatus).text = ""
            holder.itemView.findViewById<ImageView>(R.id.ivGoldenLeaf).visibility = View.GONE
            // Cash orders put integral in tvCost and the first item's price in tvPrice. For
            // example, integral 20 and price 9.9 show "20" and "¥9.9".
            holder.itemView.findViewById<TextView>(R.id.tvCost).text = bean.integral.toString()
            holder.itemView.findViewById<TextView>(R.id.tvPrice).text = "¥" + bean.data.first().price.toString()

            // Only status 5 shows the tvChangeOrder link. Statuses 0 to 4 hide it and show a fixed
            // label.
            when (bean.payStatus) {
                0 -> {
                    holder.itemView.findViewById<TextView>(R.id.tvChangeOrder).visibility = View.GONE
                    holder.itemView.findViewById<TextView>(R.id.tvStatus).text = "未支付"
                }
                1 -> {
                    holder.itemView.findViewById<TextView>(R.id.tvChangeOrder).visibility = View.GONE
                    holder.itemView.findViewById<TextView>(R.id.tvStatus).text = "已兑换"
                }
                2 -> {
                    holder.itemView.findViewById<TextView>(R.id.tvChangeOrder).visibility = View.GONE
                    holder.itemView.findViewById<TextView>(R.id.tvStatus).text = "已取消"
                }
                3 -> {
                    holder.itemView.findViewById<TextView>(R.id.tvChangeOrder).visibility = View.GONE
                    holder.itemView.findViewById<TextView>(R.id.tvStatus).text = "已退款"
                }
                4 -> {
                    holder.itemView.findViewById<TextView>(R.id.tvChangeOrder).visibility = View.GONE
                    holder.itemView.findViewById<TextView>(R.id.tvStatus).text = "支付失败"
                }
                5 -> {
                    // The status label is cleared and the underlined tvChangeOrder link is shown
                    // in its place.
                    holder.itemView.findViewById<TextView>(R.id.tvStatus).text = ""
                    holder.itemView.findViewById<TextView>(R.id.tvChangeOrder).visibility = View.VISIBLE
                    // The underline is added to the paint's other flags.
                    holder.itemView.findViewById<TextView>(R.id.tvChangeOrder).getPaint().let { it.flags = it.flags or Paint.UNDERLINE_TEXT_FLAG } //下划线
                    holder.itemView.findViewById<TextView>(R.id.tvChangeOrder).setOnClickListener {
                        // The whole order is serialized to JSON with fastjson and passed as the
                        // "Data" extra, so the receiving activity has to parse the same
                        // OrderItemBean shape.
                        val s = JSONObject.toJSONString(bean)
                        val intent = Intent(mContext, ChangeGoldLeafCountActivity::class.java)
                        intent.putExtra("Data", s)
                        mContext.startActivity(intent)
                    }
                }
            }
        } else {
            // Non-cash orders never show the change link. The cost is the first item's price
            // beside the leaf icon, and tvPrice is blanked.
            holder.itemView.findViewById<TextView>(R.id.tvChangeOrder).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.ivGoldenLeaf).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tvCost).text = bean.data.first().price.toString()
            holder.itemView.findViewById<TextView>(R.id.tvPrice).text = ""

            // The labels here differ from the cash branch only for status 1. There is no status 5
            // case, so the change link stays hidden.
            when (bean.payStatus) {
                0 -> {
                    holder.itemView.findViewById<TextView>(R.id.tvStatus).text = "未支付"
                }
                1 -> {
                    holder.itemView.findViewById<TextView>(R.id.tvStatus).text = "已支付"
                }
                2 -> {
                    holder.itemView.findViewById<TextView>(R.id.tvStatus).text = "已取消"
                }
                3 -> {
                    holder.itemView.findViewById<TextView>(R.id.tvStatus).text = "已退款"
                }
                4 -> {
                    holder.itemView.findViewById<TextView>(R.id.tvStatus).text = "支付失败"
                }
            }
        }

        // Copying is delegated: the listener posts a Message with what = 1 and the order as obj,
        // and the Handler's owner decides what to do with it.
        holder.itemView.findViewById<ImageView>(R.id.ivCopyOrderNo).setOnClickListener {
            if (mHandler != null) {
                val message = Message()
                message.what = 1
                message.obj = bean
                mHandler.sendMessage(message)
            }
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
