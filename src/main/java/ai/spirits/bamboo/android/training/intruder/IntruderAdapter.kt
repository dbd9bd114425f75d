/*
 * Shows a grid of text items and reports taps on them to a handler. Each cell's size is the
 * parent's measured size split by IntruderActivity's column and row counts. Items whose text is in
 * temp show a selection marker. A tap is forwarded as a Message only while the active flag is set
 * and the done flag is not, so setHandler must be called before taps are enabled. refreshData
 * clears the markers and reorders the items.
 */
package ai.spirits.bamboo.android.training.intruder

import ai.spirits.bamboo.android.R
import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyralor.core.utils.UIUtils

class IntruderAdapter : RecyclerView.Adapter<IntruderAdapter.ViewHolder>() {
    /**
     * Texts that currently show the selection marker, matched by string equality against data.
     */
    private val temp: ArrayList<String> = arrayListOf()
    private val data: ArrayList<String> = arrayListOf()
    private lateinit var mContext : Context
    private var bIsActive : Boolean = false
    private lateinit var mHandler : Handler
    private var bIsDone: Boolean = false

    fun addTemp(s:String) {
        temp.add(s)
        // Rebinds every cell so the new marker appears at once.
        notifyDataSetChanged()
    }

    fun removeTemp() {
        // Does not notify the adapter, so markers already drawn stay visible until the next
        // rebind.
        temp.clear()
    }

    fun setIsActive(b: Boolean) {
        bIsActive = b
    }

    fun setIsDone(b: Boolean) {
        bIsDone = b
    }

    fun setHandler(h: Handler) {
        mHandler = h
    }

    fun refreshData() {
        temp.clear()
        // Reorders the items in place, and rebinding redraws every cell without a marker.
        data.shuffle()
        notifyDataSetChanged()
    }

    fun addDataList(list: ArrayList<String>) {
        // Empties the list before the new items are copied in, so earlier items never linger.
        data.removeAll(data)
        data.addAll(list)
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val v = LayoutInflater.from(mContext).inflate(R.layout.adapter_intruder, parent, false)
        /**
         * Width is an integer share of the parent: a 1080 px parent with 4 columns gives 270 px
         * cells.
         */
        val iWidth : Int = (parent.measuredWidth / IntruderActivity.Companion.iColumnCount)
        /**
         * The 1dp taken off each row height leaves a gap between rows.
         */
        val iHeight : Int = (parent.measuredHeight / IntruderActivity.Companion.iRowCount - UIUtils.dp2px(1f).toInt())

        v.layoutParams = GridLayoutManager.LayoutParams(iWidth, iHeight)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val strData = data[position]
        holder.itemView.findViewById<TextView>(R.id.tvText).text = strData

        // Equal strings match, so every cell with the same text shows the marker.
        if (temp.contains(strData)) {
            holder.itemView.findViewById<ImageView>(R.id.ivSelected).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.ivSelected).visibility = View.GONE
        }

        holder.itemView.findViewById<TextView>(R.id.tvText).setOnClickListener {
            if (bIsActive) {
                if (bIsDone) {
                    return@setOnClickListener
                }
                // what 0 with the tapped text is the only message sent; mHandler is lateinit, so a
                // tap before setHandler throws.
                val message = Message()
                message.what = 0
                message.obj = strData
                mHandler.sendMessage(message)

            }
        }
    }
}
