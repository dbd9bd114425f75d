/*
 * Lists the users bound to a device. Each row has a name, a rounded avatar, a self marker and an
 * unbind button. Rows come from setData, which appends one item, or setAllData, which replaces the
 * list; both redraw everything. The current user, taken from
 * ManageDeviceDetailActivity.mUserInfoBean, is marked and never shown unbind. Other rows show
 * unbind only when status is "1". Tapping unbind sends a message to the handler set through
 * setHandler, so that handler must be set before any tap.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.activity.ManageDeviceDetailActivity
import ai.spirits.bamboo.android.bean.BinderBean
import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cyralor.core.utils.UIUtils

class BinderAdapter : RecyclerView.Adapter<BinderAdapter.ViewHolder>() {
    private var data: java.util.ArrayList<BinderBean> = java.util.ArrayList<BinderBean>()
    lateinit var mContext: Context
    private lateinit var mHandler: Handler

    fun setHandler(h: Handler) {
        this.mHandler = h
    }

    fun setData(o: BinderBean) {
        data.add(o)
        notifyDataSetChanged()
    }

    fun setAllData(list: List<BinderBean>) {
        // Clears the old list in place before the swap, so callers still holding it from
        // getAllData see it emptied.
        data.removeAll(data)
        // The cast needs an ArrayList at run time; any other List implementation throws
        // ClassCastException.
        data = list as java.util.ArrayList<BinderBean>
        notifyDataSetChanged()
    }

    fun getAllData(): java.util.ArrayList<BinderBean> {
        return data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        return ViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.adapter_binder_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = data[position]
        holder.itemView.findViewById<TextView>(R.id.tvBinderName).text = bean.userName

        // Status "1" shows unbind; any other value, null included, hides it.
        if (bean.status == "1") {
            holder.itemView.findViewById<TextView>(R.id.tvUnbind).setVisibility(View.VISIBLE)
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvUnbind).setVisibility(View.GONE)
        }
        Glide.with(mContext)
            .load(bean.photo)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(UIUtils.dp2px(20f).toInt())))
            .into(holder.itemView.findViewById<ImageView>(R.id.ivBinderHead))

        // Users are matched by name. Because this runs after the status check, a matching row
        // hides unbind even when status is "1".
        if (ManageDeviceDetailActivity.mUserInfoBean.userName == bean.userName) {
            holder.itemView.findViewById<ImageView>(R.id.ivSelf).setVisibility(View.VISIBLE)
            holder.itemView.findViewById<TextView>(R.id.tvUnbind).setVisibility(View.GONE)
        } else {
            holder.itemView.findViewById<ImageView>(R.id.ivSelf).setVisibility(View.GONE)
        }

        holder.itemView.findViewById<TextView>(R.id.tvUnbind).setOnClickListener {
            // what 0 marks an unbind tap, and obj carries the binder's id for the handler to read.
            val message = Message()

            message.what = 0
            message.obj = bean.id
            mHandler.sendMessage(message)
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
