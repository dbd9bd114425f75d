/*
 * Shows an editable list of strings using the task item layout, with the duration and state views
 * hidden. Rows can be replaced with addData, appended with addNew, or removed by the delete button
 * on each row. A delete removes the item and then reports its index to the Handler given to
 * setHandler, with what = 1, so setHandler has to be called before any delete is clicked.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.expand.dp2px
import ai.spirits.bamboo.android.expand.getScreenWidth
import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

class RollerGiftAdapter : RecyclerView.Adapter<RollerGiftAdapter.ViewHolder>() {

    lateinit var mContext: Context
    /**
     * Public and returned as the same object by allData, so outside changes to it bypass the
     * adapter's notifications.
     */
    var array: MutableList<String> = ArrayList()

    private lateinit var mHandler: Handler

    fun setHandler(h: Handler) {
        mHandler = h
    }
    fun addData(temp: List<String>) {
        // Clears in place, so a caller still holding this list through allData sees it emptied and
        // refilled.
        array.removeAll(array)
        array.addAll(temp)
        notifyDataSetChanged()
    }

    fun addNew(str: String) {
        array.add(str)
        // Only the new last row is announced, so existing rows are not rebound.
        notifyItemInserted(array.size - 1)
    }

    fun allData(): List<String> {
        return array
    }

    fun removeItemIndex(index:Int){
        array.removeAt(index)
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.adapter_task_item_tasknrest, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return array.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = array[position]
        holder.itemView.findViewById<TextView>(R.id.tvItemTaskDuration).visibility = View.GONE
        // 去掉任务状态
        holder.itemView.findViewById<TextView>(R.id.tvTaskState).visibility = View.GONE
        // 设置名称
        holder.itemView.findViewById<TextView>(R.id.tvTaskName).text = bean

        // Resets the horizontal scroll so a recycled row does not keep the scroll offset of the
        // row it showed before.
        holder.itemView.findViewById<HorizontalScrollView>(R.id.hsv).scrollTo(0, 0)

        holder.itemView.findViewById<ConstraintLayout>(R.id.clTaskInfo).layoutParams=
            holder.itemView.findViewById<ConstraintLayout>(R.id.clTaskInfo).layoutParams.apply {
                // The info panel is as wide as the screen minus 40 dp: with a 1080 px screen where
                // 40 dp is 120 px, it is 960 px.
                width = getScreenWidth(mContext)-dp2px(mContext, 40F).toInt()
            }

        // 设置删除按钮点击监听
        holder.itemView.findViewById<TextView>(R.id.tvDelete).setOnClickListener {
            // Fails before removing anything if no handler was set
            val handler = mHandler
            // Uses the position captured at bind time. The handler gets what 1 with the index
            // that was removed.
            removeItemIndex(position)
            // obj carries the Int position, boxed, for the handler to read back.
            val message = Message()
            message.what = 1
            message.obj = position
            handler.sendMessage(message)
        }
    }
}
