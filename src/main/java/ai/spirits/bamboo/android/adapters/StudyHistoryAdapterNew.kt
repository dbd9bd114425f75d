/*
 * Lists per-day study totals, one StudyDataMonth per row, with the day text stacked by turning
 * hyphens into line breaks and sumTimes shown as given. Tapping a row opens StudyDataInDayActivity
 * with a Date extra built from the year last passed to setYear and the row's data text.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.activity.StudyDataInDayActivity
import ai.spirits.bamboo.android.bean.StudyDataMonth
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class StudyHistoryAdapterNew : RecyclerView.Adapter<StudyHistoryAdapterNew.ViewHolder>() {

    lateinit var mContext: Context
    var studyData: MutableList<StudyDataMonth> = mutableListOf()
    private lateinit var mHandler: Handler
    var selectYear = ""

    fun setYear(year: String) {
        selectYear = year
    }

    /**
     * Stores the caller's list without copying and refreshes every row.
     */
    fun setData(d: MutableList<StudyDataMonth>) {
        studyData = d
        notifyDataSetChanged()
    }

    fun setHandler(h: Handler) {
        mHandler = h
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view: View =
            LayoutInflater.from(mContext).inflate(R.layout.adapter_study_history_new, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = studyData[position]
        holder.itemView.findViewById<TextView>(R.id.tvDay).text =
            item.data.replace("-", "\n")
        holder.itemView.findViewById<TextView>(R.id.tvTotalStudyTimes).text =
            item.sumTimes
        holder.itemView.findViewById<LinearLayout>(R.id.llRoot).setOnClickListener {
            // selectYear is read when the row is tapped rather than when it is bound, so a setYear
            // call made after binding still changes the Date extra.
            val s = "${selectYear}-${item.data}"
            val intent = Intent(mContext, StudyDataInDayActivity::class.java)
            intent.putExtra("Date", s)
            mContext.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return studyData.size
    }
}
