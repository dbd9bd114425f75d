/*
 * Shows a vertical timeline of study log entries, one bean per row, with each message's markup
 * rendered through Html.fromHtml. Rows are added one at a time with setData or replaced in bulk
 * with setAllData, and each call refreshes every row. The icon and connector drawables depend on
 * whether a row holds the last or first entry. Only a last entry of type B2010 becomes tappable,
 * and its tap is sent as a Message to the Handler given through setHandler, which must be set
 * before such a tap.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.StudyDataTimelineBean
import ai.spirits.bamboo.android.expand.isDarkMode

import android.content.Context
import android.os.Handler
import android.os.Message
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

class StudyLogAdapter: RecyclerView.Adapter<StudyLogAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    lateinit var mContext: Context
    private lateinit var mHandler:Handler


    fun setHandler(h: Handler){
        mHandler = h
    }

    private var data:ArrayList<StudyDataTimelineBean> = arrayListOf()

    fun clearAllData(){
        data.removeAll(data)
        this.notifyDataSetChanged()
    }

    fun setData(o: StudyDataTimelineBean){
        data.add(o)
        this.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val newView = LayoutInflater.from(mContext).inflate(R.layout.adapter_study_log, parent, false)
        return ViewHolder(newView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = data[position]

        // The bean is checked with equals against both ends of the list. The last entry gets the
        // latest icon and the first gets the dotted connector; every other row gets the past icon
        // and the solid line.
        if(bean == data.last())
            holder.itemView.findViewById<ImageView>(R.id.ivTimeLineIcon).background = mContext.getDrawable(R.drawable.latestdataicon)
        else
            holder.itemView.findViewById<ImageView>(R.id.ivTimeLineIcon).background = mContext.getDrawable(R.drawable.pastdataicon)

        if(bean == data.first())
            holder.itemView.findViewById<View>(R.id.vLine).background = mContext.getDrawable(R.drawable.dot_line_vertical)
        else
            holder.itemView.findViewById<View>(R.id.vLine).background = mContext.getDrawable(R.drawable.vertical_line)

        holder.itemView.findViewById<TextView>(R.id.tvTimeLineTime).text = bean.t

        // In dark mode two hex colour codes inside the message markup are swapped for other codes
        // before parsing, so the text colours follow the theme.
        holder.itemView.findViewById<TextView>(R.id.tvContent).text = Html.fromHtml(if(mContext.isDarkMode())bean.msg.replace("1E2843","C1CBE6").replace("41197F","AF87ED") else bean.msg)

        if(position == data.size - 1 && bean.type == "B2010") {


            if(mContext.isDarkMode()) holder.itemView.findViewById<TextView>(R.id.tvContent).text = Html.fromHtml(
                bean.msg.replace("1E2843","C1CBE6").replace("41197F","AF87ED") + "，<font color=\"#AF87ED\">点击查看本次专注力数据</font>"
            )
            else holder.itemView.findViewById<TextView>(R.id.tvContent).text = Html.fromHtml(
                bean.msg + "，<font color=\"#41197F\">点击查看本次专注力数据</font>"
            )


            // The handler receives what = 0 with the bean as obj and decides what the tap does.
            holder.itemView.findViewById<ConstraintLayout>(R.id.clBG).setOnClickListener {
                val msg = Message()
                msg.what = 0
                msg.obj = bean
                mHandler.sendMessage(msg)
            }
        }else{
            // Clearing the listener matters because a recycled view may still hold the one set
            // while it showed the tappable last entry.
            holder.itemView.findViewById<ConstraintLayout>(R.id.clBG).setOnClickListener(null)
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * From here on the adapter holds the caller's own list. Later changes made through that
     * reference, or through the list getAllData returns, show up at the next refresh.
     */
    fun setAllData(list: ArrayList<StudyDataTimelineBean>){
        data.removeAll(data)
        data = list
        this.notifyDataSetChanged()
    }

    fun getAllData(): ArrayList<StudyDataTimelineBean> {
        return data
    }
}
