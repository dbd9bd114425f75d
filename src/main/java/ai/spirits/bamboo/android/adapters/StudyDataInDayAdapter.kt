/*
 * Shows one day's study sessions as a list, one row per StudyDataInDayBean passed to setData. Each
 * row reformats the begin and end times through TimeUtils, copies the other text fields straight
 * from the bean, and hides the connecting line and rest label on the last row. Tapping the
 * underlined detail link opens DataReportActivity with a StudyDataTimelineBean that carries only
 * the session id.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.activity.DataReportActivity
import ai.spirits.bamboo.android.bean.StudyDataInDayBean
import ai.spirits.bamboo.android.bean.StudyDataTimelineBean
import ai.spirits.bamboo.android.utils.TimeUtils
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.Serializable

class StudyDataInDayAdapter : RecyclerView.Adapter<StudyDataInDayAdapter.ViewHolder>() {

    /**
     * Set from the parent in onCreateViewHolder, so it is only usable once RecyclerView has
     * created a row; the click handler relies on that.
     */
    lateinit var mContext: Context
    var studyData: MutableList<StudyDataInDayBean> = mutableListOf()
    private lateinit var mHandler: Handler

    /**
     * Keeps the caller's list itself rather than a copy and redraws every row, so later edits to
     * that list need another notify call to show.
     */
    fun setData(d: MutableList<StudyDataInDayBean>) {
        studyData = d
        notifyDataSetChanged()
    }

    fun setHandler(h: Handler) {
        mHandler = h
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view: View =
            LayoutInflater.from(mContext).inflate(R.layout.adapter_study_data_in_day, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = studyData[position]
        /**
         * Both branches set visibility because a recycled holder keeps whatever an earlier
         * position left; the last row has no following session to link to.
         */
        if (position == studyData.size - 1) {
            holder.itemView.findViewById<View>(R.id.lineRest).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tvRest).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.lineRest).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tvRest).visibility = View.VISIBLE
        }
        /**
         * dataToStamp parses the bean's time text into a timestamp, and stampToDataTime1 formats
         * it back for display.
         */
        holder.itemView.findViewById<TextView>(R.id.tvEndTime).text =
            TimeUtils.stampToDataTime1(TimeUtils.dataToStamp(item.endTime))
        holder.itemView.findViewById<TextView>(R.id.tvStartTime).text =
            TimeUtils.stampToDataTime1(TimeUtils.dataToStamp(item.beginTime))
        holder.itemView.findViewById<TextView>(R.id.tvStudyTotalTime).text = item.diffTime
        holder.itemView.findViewById<TextView>(R.id.tvEndTitle).text = item.endTitle
        holder.itemView.findViewById<TextView>(R.id.tvBeginTitle).text = item.beginTitle
        holder.itemView.findViewById<TextView>(R.id.tvYXXXSC).text = item.times
        holder.itemView.findViewById<TextView>(R.id.tvZZLPF).text = item.score

        /**
         * OR-ing the underline flag changes nothing on a repeat, so rebinding the same holder is
         * harmless.
         */
        holder.itemView.findViewById<TextView>(R.id.tvGoToSeeDetail).paint.flags =
            holder.itemView.findViewById<TextView>(R.id.tvGoToSeeDetail).paint.flags or Paint.UNDERLINE_TEXT_FLAG

        holder.itemView.findViewById<TextView>(R.id.tvGoToSeeDetail).setOnClickListener {
            // Only recordId is filled in, and DataReportActivity receives the bean under the key
            // StudyDataTimelineBean.
            val bean = StudyDataTimelineBean()
            bean.recordId = item.id
            val intent = Intent(mContext, DataReportActivity::class.java)
            intent.putExtra("StudyDataTimelineBean", bean as Serializable)
            mContext.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return studyData.size
    }
}
