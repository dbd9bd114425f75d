/*
 * Shows a list of strings as cells whose height is the parent's width divided by a column count.
 * setAllData replaces the list and clears the stored selection, and each bind only writes the
 * cell's title text.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class RollerAdapter : RecyclerView.Adapter<RollerAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Read only in onCreateViewHolder, so setColmn changes the height of holders created after the
     * call, not of holders that already exist.
     */
    private var iColumnCount:Int = 3

    private var data: ArrayList<String> = ArrayList()
    private var iSelectIndex = -1
    lateinit var mContext: Context

    fun setColmn(c:Int){
        iColumnCount = c
    }

    fun setSelectedIndex(index: Int) {
        iSelectIndex = index
        notifyDataSetChanged()
    }

    fun setAllData(list: List<String>) {
        // -1 means nothing is selected; a new list drops the old selection.
        iSelectIndex = -1
        // The adapter keeps the caller's list object itself. If that list is not an ArrayList at
        // runtime, the cast throws ClassCastException.
        data = list as ArrayList<String>
        notifyDataSetChanged()
    }

    fun getAllData(): List<String> {
        return data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.adapter_roller_item, parent, false)

        view.layoutParams = view.layoutParams.apply {
            // With a parent measured at 900 px and 3 columns, each cell is 300 px tall; before the
            // parent is measured its measuredWidth is 0, so cells get height 0.
            height = parent.measuredWidth / iColumnCount
        }

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tvRollerTitle).text = data[position]
    }
}
