/*
 * Lists child profiles with a name and a rounded photo, and forwards a tap on a row to a Handler
 * as what = 1 with the profile as obj. Rows can be added one at a time with setData, replaced with
 * addAll or emptied with clearData, and getData returns the live list rather than a copy.
 * setHandler must run before any tap.
 */
package ai.spirits.bamboo.android.firends.adapter

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.ChildInformationBean
import ai.spirits.bamboo.android.expand.dp2px
import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

class FirendAdapter : RecyclerView.Adapter<FirendAdapter.ViewHolder>() {

    private var isMyChildren = false
    private var data:ArrayList<ChildInformationBean> = arrayListOf()
    fun thereAreMyChildren(){
        isMyChildren = true
    }

    private lateinit var mHandler:Handler
    fun setHandler(h:Handler){
        mHandler = h
    }

    fun getData():ArrayList<ChildInformationBean>{
        return data
    }

    fun setData(data: ChildInformationBean) {
        this.data.add(data)
        notifyDataSetChanged()
    }

    /**
     * Empties the current list in place, then keeps the caller's list itself, so setData,
     * clearData and the caller all change that same list from then on.
     */
    fun addAll(list: ArrayList<ChildInformationBean>) {
        data.clear()
        data = list
        notifyDataSetChanged()
    }

    fun clearData() {
        // Removes every element from the same list object, so a list handed in through addAll or
        // read through getData becomes empty too.
        data.removeAll(data)
        notifyDataSetChanged()
    }


    override fun getItemCount(): Int {
        return data.size
    }

    private lateinit var mContext: Context
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        return ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_firends, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val tempData = data[position]
        //name
        holder.itemView.findViewById<TextView>(R.id.tvChildName).text = tempData.bobyName

        //image
        val url = "${tempData.imageServerSite}${tempData.photoImg}"
        // The URL joins the two fields with no separator, so for example a site ending in a slash
        // plus a file name gives a full path. The 10 dp corner radius is turned into pixels by
        // dp2px.
        Glide.with(mContext)
            .load(url)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(dp2px(mContext, 10f).toInt())))
            .into(holder.itemView.findViewById<ImageView>(R.id.ivImage))

        //click
        holder.itemView.findViewById<RelativeLayout>(R.id.rlRoot).setOnClickListener {
            val msg = Message()
            msg.what = 1
            msg.obj = tempData
            mHandler.sendMessage(msg)
        }


    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
