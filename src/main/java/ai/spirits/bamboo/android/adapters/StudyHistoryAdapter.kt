/*
 * Renders a study history timeline from the shared list DataFragment.tempContentDataArray, which
 * mixes Content records with Int totals. A Content row shows the study mode, the time span, the
 * effective duration and a score cut to four characters. Its day label appears only when the row
 * starts the list or follows an Int row. An Int row hides the record block and shows the total
 * formatted by convertToHMS. Tapping a record row posts a Message with what 0 and the Content to
 * the handler given through setHandler, which has to be set before any tap.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.Content
import ai.spirits.bamboo.android.expand.convertToHMS
import ai.spirits.bamboo.android.fragments.DataFragment
import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class StudyHistoryAdapter : RecyclerView.Adapter<StudyHistoryAdapter.ViewHolder>() {

    lateinit var mContext: Context
    private lateinit var mHandler: Handler

    fun setHandler(h: Handler) {
        mHandler = h
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view: View =
            LayoutInflater.from(mContext).inflate(R.layout.adapter_study_history, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = DataFragment.tempContentDataArray[position]
        if (item is Content) {
            holder.itemView.findViewById<ConstraintLayout>(R.id.clRightData).visibility = View.VISIBLE
            holder.itemView.findViewById<ConstraintLayout>(R.id.clTotalLearnTime).visibility = View.GONE
            // planStatus 0 and 1 pick the label and icon; any other value leaves those two views
            // as a recycled holder had them.
            if (item.planStatus == 0) {
                holder.itemView.findViewById<TextView>(R.id.tvStudyStyle).text = "自由学习"
                holder.itemView.findViewById<ImageView>(R.id.imageView6).background =
                    ContextCompat.getDrawable(mContext, R.drawable.sstudytimeicon)
            } else if (item.planStatus == 1) {
                holder.itemView.findViewById<TextView>(R.id.tvStudyStyle).text = "计划学习"
                holder.itemView.findViewById<ImageView>(R.id.imageView6).background =
                    ContextCompat.getDrawable(mContext, R.drawable.jihuaxuexiicon)
            }
            // For text shaped like yyyy-MM-dd HH:mm:ss, characters 5 to 9 are month and day, and
            // the hyphen becomes a line break so they stack.
            holder.itemView.findViewById<TextView>(R.id.tvDay).text =
                item.endTime?.substring(5, 10)?.replace("-", "\n")
            // Drops the first ten characters of each time, which for that shape keeps the clock
            // part with its leading space; a null end time leaves the part after the dash empty.
            holder.itemView.findViewById<TextView>(R.id.tvStudyTime).text =
                if (item.beginTime == null) "" else "${item.beginTime!!.substring(
                    10,
                    item.beginTime!!.length
                )}-${item.endTime?.let { it.substring(10, it.length) } ?: ""}"
            holder.itemView.findViewById<TextView>(R.id.tvTotalStudyTime).text =
                "有效时长：${item.times.convertToHMS()}"
            // Cuts the score's text to four characters without rounding, so 87.456 is shown as
            // 87.4.
            var t = item.score.toString()
            if (t.length > 4) {
                t = t.substring(0, 4)
            }
            holder.itemView.findViewById<TextView>(R.id.tvScore).text = "${t}分"
            holder.itemView.findViewById<LinearLayout>(R.id.llRoot).setOnClickListener {
                val handler = mHandler
                // Sends only while the total block is hidden, and this branch has just hidden it
                // for record rows.
                if (holder.itemView.findViewById<ConstraintLayout>(R.id.clTotalLearnTime).visibility == View.GONE) {
                    val message = Message()
                    message.what = 0
                    message.obj = item
                    handler.sendMessage(message)
                }
            }

            // Marks the first record of each run, at position 0 or right after an Int total, and
            // replaces the earlier end-time text with the begin time's month and day; other rows
            // use INVISIBLE so the column keeps its width.
            if (position == 0) {
                holder.itemView.findViewById<TextView>(R.id.tvDay).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tvDay).text =
                    item.beginTime!!.substring(5, 10).replace("-", "\n")
            } else if (DataFragment.tempContentDataArray[position - 1] is Int) {
                holder.itemView.findViewById<TextView>(R.id.tvDay).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tvDay).text =
                    item.beginTime!!.substring(5, 10).replace("-", "\n")
            } else {
                holder.itemView.findViewById<TextView>(R.id.tvDay).visibility = View.INVISIBLE
            }
        } else if (item is Int) {
            holder.itemView.findViewById<ConstraintLayout>(R.id.clRightData).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tvDay).visibility = View.INVISIBLE
            holder.itemView.findViewById<ConstraintLayout>(R.id.clTotalLearnTime).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tvTotalStudyTimeData).text =
                item.convertToHMS()
        }
    }

    override fun getItemCount(): Int {
        // The count follows the shared static list, so any change to that list must be followed by
        // a notify call on this adapter.
        return DataFragment.tempContentDataArray.size
    }

}
