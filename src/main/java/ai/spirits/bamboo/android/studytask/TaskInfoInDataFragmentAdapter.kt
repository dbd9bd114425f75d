/*
 * Binds a list of task analysis results to rows, each showing a progress bar, a time-span text, a
 * status icon and a report link. setAllData replaces the whole list, and the value from
 * setMaxMinutes is passed to each row's progress container when the row is bound. mContext is
 * captured in onCreateViewHolder, which RecyclerView calls before any bind that uses it. Rows
 * whose rest is 1 hide the report link and get only the planned time. Other rows open
 * DataReportActivity when the link is tapped, and pass focus and distraction percentages to the
 * progress bar.
 */
package ai.spirits.bamboo.android.studytask

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.activity.DataReportActivity
import ai.spirits.bamboo.android.bean.StudyDataTimelineBean
import ai.spirits.bamboo.android.studytask.bean.StudyTaskAnalysisListBean
import ai.spirits.bamboo.android.studytask.widget.TaskProgress.MyFocusProgressContainer

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.io.Serializable
import java.util.ArrayList

class TaskInfoInDataFragmentAdapter : RecyclerView.Adapter<TaskInfoInDataFragmentAdapter.ViewHolder>() {

    private var data = ArrayList<StudyTaskAnalysisListBean.TaskAnalyseResult>()
    lateinit var mContext: Context

    private var mHandler: Handler? = null

    //任务运行时间（时长）最大值
    private var fMaxMinutes = 2 * 60f

    fun setMaxMinutes(fMaxMinutes: Float) {
        this.fMaxMinutes = fMaxMinutes
    }

    fun setHandler(h: Handler) {
        this.mHandler = h
    }

    fun setAllData(list: ArrayList<StudyTaskAnalysisListBean.TaskAnalyseResult>) {
        // This empties the previous list object before the new one is adopted, so any caller still
        // holding the old list sees it cleared.
        data.removeAll(data)
        data = list
        notifyDataSetChanged()
    }

    /**
     * Returns the live list held by the adapter, not a copy.
     */
    fun getAllData() = data

    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view = LayoutInflater.from(mContext)
            .inflate(R.layout.adapter_task_info_in_datafragment, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val curData = data[position]
        holder.itemView.findViewById<MyFocusProgressContainer>(R.id.vTaskProgress)
            .setTitle(curData.title, fMaxMinutes)



        // For example, "day 09:00" and "day 09:45" with planTimes 45 show " 09:00- 09:45(45分钟)".
        // The leading spaces come from subTime.
        val beginTime = subTime(curData.beginTime)
        val endTime = subTime(curData.endTime)
        val planTimeText =
            if (!(curData.endTime == "" || curData.beginTime == ""))
                "${curData.planTimes}分钟"
            else
                "未完成"

        // For any other status the text is cleared, so a recycled row does not keep its previous
        // value.
        when (curData.status) {
            2 -> {
                holder.itemView.findViewById<TextView>(R.id.tvSingleTaskDuration).text =
                    "$beginTime-$endTime($planTimeText)"
            }
            1 -> {
                holder.itemView.findViewById<TextView>(R.id.tvSingleTaskDuration).text = "$beginTime-现在"
            }
            0 -> {
                holder.itemView.findViewById<TextView>(R.id.tvSingleTaskDuration).text =
                    "未开始"
            }
            else -> {
                holder.itemView.findViewById<TextView>(R.id.tvSingleTaskDuration).text = ""
            }
        }
        // The listener is set again on every bind, so a recycled row opens the record of its
        // current item.
        holder.itemView.findViewById<TextView>(R.id.tvCheckReport).setOnClickListener {
            val timelineBean = StudyDataTimelineBean().apply {
                recordId = curData.id
            }
            val dataReportIntent = Intent(mContext, DataReportActivity::class.java)
            // The cast picks the Serializable overload of putExtra, and the receiver must read the
            // extra back under this same key.
            dataReportIntent.putExtra("StudyDataTimelineBean", timelineBean as Serializable)
            mContext.startActivity(dataReportIntent)
        }
        if (curData.rest == 1) {
            //说明rest为1
            holder.itemView.findViewById<TextView>(R.id.tvCheckReport).visibility = View.GONE
            if (curData.status == 0) {
                //说明是未开始的话 状态图标改为休息
                holder.itemView.findViewById<ImageView>(R.id.ivStatus).background =
                    ContextCompat.getDrawable(mContext, R.drawable.xiuxiicon)
            } else {
                //否则改为完成图标
                holder.itemView.findViewById<ImageView>(R.id.ivStatus).background =
                    ContextCompat.getDrawable(mContext, R.drawable.wanchengicon)
            }
            // Posting defers setTimeData until the view's message queue runs it, and only the
            // planned time is passed.
            holder.itemView.findViewById<MyFocusProgressContainer>(R.id.vTaskProgress).post {
                holder.itemView.findViewById<MyFocusProgressContainer>(R.id.vTaskProgress)
                    .setTimeData(curData.planTimes)
            }
        } else {
            //说明rest不为1，可以跳转数据报告
            holder.itemView.findViewById<TextView>(R.id.tvCheckReport).visibility = View.VISIBLE
            //  需要计算时间占比
            var newPercentFocus = curData.absorbedTimes / 60f / curData.planTimes * 100f
            // If planTimes is 0, the float division gives Infinity, which toInt turns into
            // Int.MAX_VALUE, or NaN, which toInt turns into 0.
            var newPercentDistract = curData.absorbedTimes2 / 60f / curData.planTimes * 100f

            when (curData.status) {
                0, 1 -> {
                    //状态为未开始或进行中
                    holder.itemView.findViewById<ImageView>(R.id.ivStatus).background =
                        ContextCompat.getDrawable(mContext, R.drawable.weiwanchengicon)
                }
                2 -> {
                    //状态为完成已结束
                    holder.itemView.findViewById<ImageView>(R.id.ivStatus).background =
                        ContextCompat.getDrawable(mContext, R.drawable.wanchengicon)
                    // For finished tasks, the percentages become shares of the total instead of
                    // the plan. For example, 30 and 10 give 75 and 25. If both are 0, the result
                    // is NaN, which toInt turns into 0.
                    val newTotalTime = curData.absorbedTimes + curData.absorbedTimes2
                    newPercentFocus = curData.absorbedTimes.toFloat() / newTotalTime * 100f
                    newPercentDistract = curData.absorbedTimes2.toFloat() / newTotalTime * 100f

                }
                else -> {
                    // Clearing the background stops a recycled row from keeping the icon of its
                    // previous item.
                    holder.itemView.findViewById<ImageView>(R.id.ivStatus).background = null
                }
            } //end of "status"
            holder.itemView.findViewById<MyFocusProgressContainer>(R.id.vTaskProgress).post {
                // toInt truncates the percentages, so 66.6 becomes 66.
                holder.itemView.findViewById<MyFocusProgressContainer>(R.id.vTaskProgress).setTimeData(
                    curData.planTimes,
                    newPercentFocus.toInt(),
                    newPercentDistract.toInt()
                )
            }
        }
    }//end of onbinding

    override fun getItemCount(): Int {
        return data.size
    }


    /**
     * Keeps everything from the first space onward, including the space. A string with no space,
     * including the empty string, is returned unchanged.
     */
    fun subTime(str: String): String {
        var temp = str
        if (temp.contains(" "))
            temp = temp.substring(temp.indexOf(" "), temp.length)
        return temp
    }


}
