/*
 * Feeds a RecyclerView with medal rows, each showing an image loaded by Glide from the bean's
 * imgUrl and the bean's title. The Context used by Glide is captured when a row view is created,
 * which RecyclerView always does before binding that row.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.MedalBean
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * 勋章列表
 */
class MyMedalAdapter : RecyclerView.Adapter<MyMedalAdapter.ViewHolder>() {
    var dataArray = ArrayList<MedalBean>()
    lateinit var mContext: Context

    fun addData(arr: ArrayList<MedalBean>) {
        // The caller's list is kept as is, not copied, and every row is redrawn.
        dataArray = arr
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // This sets mContext, which onBindViewHolder reads for Glide; binding before any creation
        // would hit an uninitialised lateinit.
        mContext = parent.context
        return ViewHolder(
            LayoutInflater.from(mContext).inflate(
                R.layout.adapter_my_medal,
                parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with(dataArray[position]){
            Glide.with(mContext).load(imgUrl).into(holder.itemView.findViewById<ImageView>(R.id.ivImage))
            holder.itemView.findViewById<TextView>(R.id.tvTitle).text = title

        }
    }

    override fun getItemCount(): Int {
        return dataArray.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
