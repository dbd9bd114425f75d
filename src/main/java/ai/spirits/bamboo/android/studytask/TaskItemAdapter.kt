/*
 * Shows study tasks and rest rows in a RecyclerView, each row inside a horizontal scroll view that
 * can be swiped left to reveal more content. Title taps, delete taps and stop taps are not handled
 * here: each is sent as a Message to the Handler given through setHandler, with `what` 0, 1 or 2
 * and the adapter position in `obj`. Swipe state is shared: adapter fields track the gesture in
 * progress, and a per-item bIsDrag flag records which row is open. Binding reads that flag to
 * scroll each row open or closed. Rows that get no number from the server are numbered on first
 * bind, and the last row is styled as a placeholder.
 */
package ai.spirits.bamboo.android.studytask

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.expand.dp2px
import ai.spirits.bamboo.android.expand.getScreenWidth
import ai.spirits.bamboo.android.studytask.bean.StudyTaskResponseBean

import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs

class TaskItemAdapter : RecyclerView.Adapter<TaskItemAdapter.ViewHolder>() {
    /**
     * Refilled in onCreateViewHolder with the 25 values 0, 5, …, 120.
     */
    var taskRestArr: MutableList<Int> = mutableListOf()
    /**
     * Set only in onCreateViewHolder, so binding relies on at least one holder having been
     * created.
     */
    lateinit var mContext: Context
    /**
     * setHandler must run before any row is tapped; otherwise this lateinit field throws when it
     * is first read.
     */
    private lateinit var mHandler: Handler
    var taskArrayInAdapter = mutableListOf<StudyTaskResponseBean>()
    fun setHandler(h: Handler) {
        mHandler = h
    }

    /**
     * Replaces the contents in place: removing the list from itself empties it before the new
     * items are added.
     */
    fun addData(temp: MutableList<StudyTaskResponseBean>) {
        //更换数据集
        taskArrayInAdapter.removeAll(taskArrayInAdapter)
        taskArrayInAdapter.addAll(temp)
        //刷新
        this.notifyDataSetChanged()

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    //给拖拽动作记录数据
    var fStartX = 0f
    /**
     * Gesture state is one shared pair for all rows, so only one swipe is tracked at a time.
     */
    var bIsDrag = false
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        //属性值初始化
        mContext = parent!!.context
        //计算休息点坐标
        taskRestArr.removeAll(taskRestArr)
        for (i in 0..24) {
            taskRestArr.add(i * 5)
        }
        val view =
            LayoutInflater.from(mContext)
                .inflate(R.layout.adapter_task_item_tasknrest, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A sorting of 0 means no number yet. The number is saved into the bean, so later binds
        // keep it. With no numbers anywhere, position/2+1 pairs a task with the rest after it,
        // e.g. positions 4 and 5 both get 3. Otherwise a task adds 1 to the previous number and a
        // rest row copies it. At position 0 the first branch always applies, so position - 1 is
        // never read there.
        var item = (taskArrayInAdapter[holder!!.adapterPosition])
        //编号
        if (item.sorting == 0) {
            if (taskArrayInAdapter[0].sorting == 0) {
                item.sorting = position / 2 + 1
            } else {
                if (item.rest == 0) {
                    item.sorting = taskArrayInAdapter[position - 1].sorting + 1
                } else {
                    item.sorting = taskArrayInAdapter[position - 1].sorting
                }
            }
        }

        //设置布局宽度为屏幕宽度
        val clLayoutParam = holder.itemView.findViewById<ConstraintLayout>(R.id.clTaskInfo).layoutParams
        // Makes the info block the screen width minus 40dp, so anything after it in the scroll
        // view starts out of sight.
        clLayoutParam.width = getScreenWidth(mContext) - dp2px(mContext, 40.0f).toInt()
        holder.itemView.findViewById<ConstraintLayout>(R.id.clTaskInfo).layoutParams = clLayoutParam

        //按钮
        holder.itemView.findViewById<TextView>(R.id.tvTaskName).setOnClickListener {
            val handler = mHandler
            //回传点击位置
            val arrLoc = IntArray(2)
            // Stores the title's on-screen y in the bean before the message is sent, so the
            // receiver can read it from the item.
            holder.itemView.findViewById<TextView>(R.id.tvTaskName).getLocationOnScreen(arrLoc)
            taskArrayInAdapter[holder.adapterPosition].iOriYinScreen = arrLoc[1]

            var m = Message()
            m.what = 0
            m.obj = holder.adapterPosition
            handler.sendMessage(m)
        }
        holder.itemView.findViewById<TextView>(R.id.tvDelete).setOnClickListener {
            var m = Message()
            m.what = 1
            m.obj = holder.adapterPosition
            mHandler.sendMessage(m)
        }

        //任务状态
        when (item.status) {
            // Statuses 0–3 set the label text and colour. Only status 1 shows the stop control,
            // and it hides the duration with INVISIBLE so the row keeps its size. Any other status
            // leaves these views as a recycled holder last set them.
            0 -> {
                holder.itemView.findViewById<TextView>(R.id.tvTaskState)
                    .setTextColor(mContext!!.getColor(R.color.c888888))
                holder.itemView.findViewById<TextView>(R.id.tvTaskState).text = "未开始"
                holder.itemView.findViewById<TextView>(R.id.tvStopItem).visibility = View.GONE
                holder.itemView.findViewById<TextView>(R.id.tvItemTaskDuration).visibility =
                    View.VISIBLE
            }
            1 -> {
                holder.itemView.findViewById<TextView>(R.id.tvTaskState)
                    .setTextColor(mContext!!.getColor(R.color.c3D1EDC))
                holder.itemView.findViewById<TextView>(R.id.tvTaskState).text = "进行中"
                holder.itemView.findViewById<TextView>(R.id.tvStopItem).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tvItemTaskDuration).visibility =
                    View.INVISIBLE
                // Sends what 2 and immediately changes the stop label; no branch here sets that
                // text back.
                holder.itemView.findViewById<TextView>(R.id.tvStopItem).setOnClickListener {
                    var m = Message()
                    m.what = 2
                    m.obj = holder.adapterPosition
                    mHandler.sendMessage(m)
                    holder.itemView.findViewById<TextView>(R.id.tvStopItem).text = "正在结束任务"
                }

            }
            2 -> {
                holder.itemView.findViewById<TextView>(R.id.tvTaskState)
                    .setTextColor(mContext!!.getColor(R.color.c3D1EDC))
                holder.itemView.findViewById<TextView>(R.id.tvTaskState).text = "已完成"
                holder.itemView.findViewById<TextView>(R.id.tvStopItem).visibility = View.GONE
                holder.itemView.findViewById<TextView>(R.id.tvItemTaskDuration).visibility =
                    View.VISIBLE
            }
            3 -> {
                holder.itemView.findViewById<TextView>(R.id.tvTaskState)
                    .setTextColor(mContext!!.getColor(R.color.c3D1EDC))
                holder.itemView.findViewById<TextView>(R.id.tvTaskState).text = "暂停中"
                holder.itemView.findViewById<TextView>(R.id.tvStopItem).visibility = View.GONE
                holder.itemView.findViewById<TextView>(R.id.tvItemTaskDuration).visibility =
                    View.VISIBLE
            }
        }

        //拖拽
        if(item.rest==0&&position!=taskArrayInAdapter.size-1&&taskArrayInAdapter[position].status==0){
            // Swiping is wired only for rows that are not rests, not the last row, and not
            // started.
            holder.itemView.findViewById<HorizontalScrollView>(R.id.hsv).setOnTouchListener { v, me ->
                when (me.action) {
                    MotionEvent.ACTION_MOVE -> {
                        // The start x is taken from the first MOVE of a gesture, not from DOWN.
                        if (!bIsDrag) {
                            fStartX = me.x
                            bIsDrag = true
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        if (bIsDrag) {
                            // A left swipe of at least 60dp closes every other row and marks this
                            // one open. For example, if 60dp is 180px, moving from 400 to 200
                            // (200px) opens it. A right swipe must be strictly longer than 60dp,
                            // and it closes all rows.
                            if (me.x < fStartX) {
                                println("  start:" + fStartX + " - 左滑 x:" + me.x + " = " + (fStartX - me.x) + "  60dp:" + dp2px(mContext, 60.0f))
                                if (abs(fStartX - me.x) >= dp2px(mContext, 60.0f)) {
                                    //当前滑出 清空其他点击记录
                                    clearDragFlag()
                                    item.bIsDrag = true
                                }
                            } else {
                                println("右滑 x:" + me.x + "  start:" + fStartX)
                                if (abs(fStartX - me.x) > dp2px(mContext, 60.0f)) {
                                    clearDragFlag()
                                }
                            }
                        }
                        // Resets for the next gesture, then rebinds the row so the open/closed
                        // scroll below is applied; the position used is the one captured at bind
                        // time.
                        bIsDrag = false
                        //从新布局
                        notifyItemChanged(position)
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        bIsDrag = false
                    }
                }
                // Returning false lets the scroll view still handle the touch itself.
                false
            }
        }else{
            // Consuming every touch keeps these rows from being scrolled by hand.
            holder.itemView.findViewById<HorizontalScrollView>(R.id.hsv).setOnTouchListener{v,me->
                true
            }

        }

        if (item.bIsDrag) {
            // Posted so the scroll runs after layout: open rows slide to a 120dp offset, and
            // closed rows slide back to 0.
            holder.itemView.findViewById<HorizontalScrollView>(R.id.hsv).post {
                holder.itemView.findViewById<HorizontalScrollView>(R.id.hsv).smoothScrollTo(dp2px(mContext, 120.0f).toInt(), 0)
            }
        } else {
            holder.itemView.findViewById<HorizontalScrollView>(R.id.hsv).post {
                holder.itemView.findViewById<HorizontalScrollView>(R.id.hsv).smoothScrollTo(0, 0)
            }
        }

        //title
        if ((item.title == "")&&holder.adapterPosition%2==0) {
            // Only even positions get the generated title, e.g. position 4 shows number 3; an
            // empty title at an odd position stays empty.
            holder.itemView.findViewById<TextView>(R.id.tvTaskName).text = "挑战"+ (holder.adapterPosition / 2 + 1)
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvTaskName).text = item.title
        }
        //安排标题颜色
        if (position == taskArrayInAdapter.size - 1) {
            // The last row gets a grey title and, below, empty duration and state text.
            holder.itemView.findViewById<TextView>(R.id.tvTaskName).setTextColor(mContext!!.getColor(R.color.c898989))
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvTaskName).setTextColor(mContext!!.getColor(R.color.c41197F))
        }

        //只对正常的列表项布局赋值
        if (holder.layoutPosition < taskArrayInAdapter.size - 1) {
            //时间
            holder.itemView.findViewById<TextView>(R.id.tvItemTaskDuration).text = item.planTimes.toString() + "分钟"
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvItemTaskDuration).text = ""
            holder.itemView.findViewById<TextView>(R.id.tvTaskState).text = ""
        }

    }

    override fun getItemCount(): Int {
        return taskArrayInAdapter.size
    }

    fun clearDragFlag() {
        taskArrayInAdapter.forEach {
            if (it.bIsDrag) {
                it.bIsDrag = false
                // Each open row is reset and rebound, which scrolls it closed; indexOf returns the
                // first element equal to the item.
                notifyItemChanged(taskArrayInAdapter.indexOf(it))//清理当前显示的
            }
        }
    }

}
