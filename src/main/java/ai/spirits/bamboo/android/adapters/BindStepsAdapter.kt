/*
 * Displays binding steps, each as a name with a status indicator. setAllData swaps in a new list
 * and redraws everything. getAllData hands back the live list, so callers can change step states
 * and then notify. A step named "------" is a separator with no indicator. Otherwise iStatus -1
 * shows a failure icon, 0 a progress bar and 1 a success icon.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.BindSteps
import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class BindStepsAdapter : RecyclerView.Adapter<BindStepsAdapter.ViewHolder>() {
    private var data: java.util.ArrayList<BindSteps> = java.util.ArrayList()
    lateinit var mContext: Context
    private lateinit var mHandler: Handler

    fun setHandler(h: Handler) {
        this.mHandler = h
    }

    fun setAllData(list: java.util.ArrayList<BindSteps>) {
        // Empties the current list in place before the swap, so a caller still holding it from
        // getAllData sees it empty.
        data.removeAll(data)
        data = list
        notifyDataSetChanged()
    }

    /**
     * Returns the live list, not a copy; edits to it show only after a notify call.
     */
    fun getAllData(): java.util.ArrayList<BindSteps> {
        return data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        return ViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.adapter_bind_step, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val steps = data[position]
        if (steps.strStepName == "------") {
            holder.itemView.findViewById<TextView>(R.id.tvStepName).text = steps.strStepName
            holder.itemView.findViewById<ProgressBar>(R.id.progress).setVisibility(View.GONE)
            holder.itemView.findViewById<ImageView>(R.id.ivResult).setVisibility(View.GONE)
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvStepName).text = steps.strStepName

            // For a status other than -1, 0 or 1, visibility keeps its last setting, which on a
            // recycled row may come from another step.
            when (steps.iStatus) {
                -1 -> {
                    holder.itemView.findViewById<ProgressBar>(R.id.progress).setVisibility(View.GONE);
                    holder.itemView.findViewById<ImageView>(R.id.ivResult).setVisibility(View.VISIBLE)
                    holder.itemView.findViewById<ImageView>(R.id.ivResult).setBackground(mContext!!.getDrawable(R.drawable.shibaiicon))
                }
                0 -> {
                    holder.itemView.findViewById<ProgressBar>(R.id.progress).setVisibility(View.VISIBLE);
                    holder.itemView.findViewById<ImageView>(R.id.ivResult).setVisibility(View.GONE)
                }
                1 -> {
                    holder.itemView.findViewById<ProgressBar>(R.id.progress).setVisibility(View.GONE);
                    holder.itemView.findViewById<ImageView>(R.id.ivResult).setVisibility(View.VISIBLE)
                    holder.itemView.findViewById<ImageView>(R.id.ivResult).setBackground(mContext!!.getDrawable(R.drawable.chenggongicon))
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
