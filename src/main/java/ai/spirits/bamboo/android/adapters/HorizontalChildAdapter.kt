/*
 * Draws avatars for the children held in the shared BambooApplication.mChildrenList. The row at
 * selectIndex gets a highlight, and an icon marks each child whose bobyId equals learningChildId.
 * The adapter keeps no list of its own, so the shared list must be filled before binding, and
 * changes to it need a notify. A tap sends a what=0 Message with the child to the Handler from
 * setHandler. The adapter never changes the selection on a tap; the host calls setSelectIndex.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.ChildrenInDevData
import ai.spirits.bamboo.android.expand.dp2px

import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import kotlinx.android.synthetic.main.adapter_horizontal_children.view.*

class HorizontalChildAdapter : RecyclerView.Adapter<HorizontalChildAdapter.ViewHolder>() {
    // Compared against each child's bobyId on every bind.
    private var learningChildId: String = ""
    private lateinit var mHandler: Handler
    lateinit var mContext: Context
    // An index into mChildrenList; it starts at the first child.
    private var selectIndex = 0
    fun setHandler(h: Handler) {
        this.mHandler = h
    }

    // Rebinds every row, which clears the old highlight and draws the new one. No range check is
    // done.
    fun setSelectIndex(i: Int) {
        this.selectIndex = i
        this.notifyDataSetChanged()
    }

    // Returns null only for an empty list; otherwise it reads mChildrenList[selectIndex], so the
    // index must lie inside the list.
    fun getSelectedChild(): ChildrenInDevData? {
        if (BambooApplication.mChildrenList.isEmpty()) {
            return null
        } else {
            return BambooApplication.mChildrenList[selectIndex]
        }
    }

    //正在上课的孩子
    fun setLearningChildId(str: String) {
        learningChildId = str
        this.notifyDataSetChanged()
    }

    // Returns the shared list itself, so changing it changes what this adapter shows.
    fun getAllData(): ArrayList<ChildrenInDevData> {
        return BambooApplication.mChildrenList
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.adapter_horizontal_children, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = BambooApplication.mChildrenList[position]
        Glide.with(mContext).load(data.img).apply(RequestOptions.bitmapTransform(
            RoundedCorners(dp2px(mContext, 30f).toInt()))).transform(CircleCrop())
            .into(holder.itemView.ivHead)
        // When selectIndex is in range, exactly one row is highlighted; setSelectIndex(2) marks
        // the third avatar.
        if (position == selectIndex) {
            holder.itemView.vLeaningBG.visibility = View.VISIBLE
        } else {
            holder.itemView.vLeaningBG.visibility = View.INVISIBLE
        }
        // The listener only reports the tap; the highlight moves when the host calls
        // setSelectIndex.
        holder.itemView.clRoot.setOnClickListener {
            val message = Message()
            message.what = 0
            message.obj = data
            mHandler.sendMessage(message)

        }
        if (data.bobyId == learningChildId) {
            holder.itemView.ivLeaning.visibility = View.VISIBLE
        } else {
            holder.itemView.ivLeaning.visibility = View.INVISIBLE
        }
    }

    // Reads the shared list live, so the count always follows BambooApplication.mChildrenList.
    override fun getItemCount(): Int = BambooApplication.mChildrenList.size

}
