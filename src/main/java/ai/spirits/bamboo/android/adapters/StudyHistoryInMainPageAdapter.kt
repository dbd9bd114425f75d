/*
 * Shows a list of per-day study records as rows, each opening a data report screen when tapped.
 * addData swaps in a whole new list and refreshes every row. onBindViewHolder then fills each
 * row's texts from dataArray and attaches the tap handler. The context captured in
 * onCreateViewHolder is reused by that handler to start the activity.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.activity.DataReportActivity
import ai.spirits.bamboo.android.bean.StudyDataInDayBean
import ai.spirits.bamboo.android.bean.StudyDataTimelineBean
import ai.spirits.bamboo.android.utils.TimeUtils

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

class StudyHistoryInMainPageAdapter : RecyclerView.Adapter<StudyHistoryInMainPageAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {}
    lateinit var mContext: Context

    var dataArray:List<StudyDataInDayBean> = listOf()

    /**
     * Replaces rather than appends: the previous list is dropped and the caller's list becomes
     * dataArray.
     */
    fun addData(arr:List<StudyDataInDayBean>){
        dataArray = arr
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val newView = LayoutInflater.from(mContext).inflate(R.layout.adapter_study_history_main, parent, false)
        return ViewHolder(newView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = dataArray[position]


        // Drops the last two characters of beginTitle, so a six-character title shows only its
        // first four.
        holder.itemView.findViewById<TextView>(R.id.tvStudyType).text = item.beginTitle.substring(0, item.beginTitle.length-2)
        holder.itemView.findViewById<TextView>(R.id.tvStudyLength).text = "有效时长："+item.times
        holder.itemView.findViewById<TextView>(R.id.tvScore).text = item.score
        // Both times are parsed to a timestamp and formatted again by TimeUtils, so the stored
        // strings appear in that display format.
        holder.itemView.findViewById<TextView>(R.id.tvEndTime).text = TimeUtils.stampToDataTime1(TimeUtils.dataToStamp(item.endTime))
        holder.itemView.findViewById<TextView>(R.id.tvStartTime).text = TimeUtils.stampToDataTime1(TimeUtils.dataToStamp(item.beginTime))

        // The connector line is hidden only on the final row. The else branch restores it because
        // a recycled holder keeps the visibility it was given for an earlier position.
        if(position == dataArray.size - 1)
            holder.itemView.findViewById<View>(R.id.lineRest).visibility = View.GONE
        else
            holder.itemView.findViewById<View>(R.id.lineRest).visibility = View.VISIBLE



        holder.itemView.findViewById<ConstraintLayout>(R.id.clContainer).setOnClickListener {
            val bean = StudyDataTimelineBean()
            bean.recordId = item.id

            val intent = Intent(mContext, DataReportActivity::class.java)
            intent.putExtra("StudyDataTimelineBean",bean)
            mContext.startActivity(intent)
        }

    }

    override fun getItemCount(): Int {
        return dataArray.size
    }
}
