/*
 * Lists the children attached to a device, each with a round photo and a name, and forwards three
 * kinds of taps to a ChildOperateInDevOperatorInterface. addData swaps in the caller's list as
 * dataArray and redraws everything. The listener is optional: taps made before setListener is
 * called do nothing, because each call is skipped while the listener is null.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.ChildrenInDevData
import ai.spirits.bamboo.android.expand.dp2px
import ai.spirits.bamboo.android.inerface.ChildOperateInDevOperatorInterface
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

class DeviceOperatorChildrenListAdapter  : RecyclerView.Adapter<DeviceOperatorChildrenListAdapter.ViewHolder>() {
    lateinit var  mContext : Context
    /**
     * Public and replaced wholesale by addData, so any code holding this list shares it with the
     * adapter.
     */
    var dataArray :ArrayList<ChildrenInDevData> =ArrayList()
    private var mChildOperateInDevOperatorInterface : ChildOperateInDevOperatorInterface?= null
    fun setListener(listener:ChildOperateInDevOperatorInterface){
        this.mChildOperateInDevOperatorInterface = listener
    }
    fun addData(arr :ArrayList<ChildrenInDevData>){
        dataArray =arr
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext=parent.context
        val view: View =
            LayoutInflater.from(mContext).inflate(R.layout.adapter_childrenlist, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemData= dataArray.get(position)
        // Glide loads itemData.img with corners rounded by 30 dp, converted to pixels against the
        // current context, and with CircleCrop applied.
        Glide.with(mContext)
            .load(itemData.img).apply(
                RequestOptions.bitmapTransform(
                    RoundedCorners(
                        dp2px(
                            mContext,
                            30f
                        ).toInt()
                    )
                )
            )
            .transform(CircleCrop())
            .into(holder.itemView.findViewById<AppCompatImageView>(R.id.ivChildImg))
        var str = ""
        // Status 2 appends a fixed note in parentheses after the child's name; every other status
        // shows the name alone.
        if (itemData.status == 2){
            str = "（请修改照片）"
        }else{
            str = ""
        }
        holder.itemView.findViewById<TextView>(R.id.tvChildName).text = itemData.bobyName +str
        holder.itemView.findViewById<ConstraintLayout>(R.id.llMyInfo).setOnClickListener{
            mChildOperateInDevOperatorInterface?.GoMyInfo(itemData)
        }
        holder.itemView.findViewById<ConstraintLayout>(R.id.llMyHor).setOnClickListener {
            mChildOperateInDevOperatorInterface?.GoMyHor(itemData)
        }
        holder.itemView.findViewById<AppCompatImageView>(R.id.ivChildImg).setOnClickListener {
            // The index is looked up at tap time with indexOf, which returns the first element
            // equal to itemData in the current dataArray, or -1 if the list has since been
            // replaced by one without it.
            mChildOperateInDevOperatorInterface?.SelectChild(dataArray.indexOf(itemData))
        }
    }

    override fun getItemCount(): Int {
        return dataArray.size
    }
}
