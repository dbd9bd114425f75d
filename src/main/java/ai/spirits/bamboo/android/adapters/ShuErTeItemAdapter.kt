/*
 * Displays a grid of numbers whose text size shrinks as the count grows. Row clicks are wired only
 * when setIsActive(true) was called before the row was bound. Each click sends a message with what
 * = 0 and the holder's current adapter position to the Handler from setHandler, unless
 * setIsDone(true) has been called. bIsActive is read at bind time, so changing it affects rows
 * only after they rebind, while bIsDone is read at click time and takes effect at once.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.sqrt

class ShuErTeItemAdapter : RecyclerView.Adapter<ShuErTeItemAdapter.ViewHolder>() {

    private var data: ArrayList<Int> = ArrayList()

    private lateinit var mContext: Context
    private lateinit var mHandler: Handler

    private var bIsActive = false
    private var bIsDone = false

    fun setIsActive(b: Boolean) {
        bIsActive = b;
    }

    fun setIsDone(done: Boolean) {
        bIsDone = done
    }

    fun setHandler(h: Handler) {
        this.mHandler = h;
    }

    fun addDataList(list: ArrayList<Int>) {
        // If the same list object is passed back, clearing is skipped, since clearing it would
        // empty the incoming list too.
        if (this.data !== list)
            this.data.removeAll(data)
        // The adapter keeps the caller's list itself, and getList returns that same object.
        this.data = list;
        notifyDataSetChanged()
    }

    fun getList(): ArrayList<Int> {
        return this.data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.adapter_shuerte, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return this.data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val int = this.data[position]
        // Size is 45 − 3·√n sp: 25 numbers give 45 − 15 = 30 sp, and 49 give 24 sp.
        val textSize = (45 - (sqrt(this.data.size.toFloat())) * 3).toFloat()
        holder.itemView.findViewById<TextView>(R.id.tvNumber).textSize = textSize
        holder.itemView.findViewById<TextView>(R.id.tvNumber).text =
            int.toString()

        if (bIsActive) {
            holder.itemView.findViewById<RelativeLayout>(R.id.rlRoot).setOnClickListener {
                if (bIsDone)
                    return@setOnClickListener
                val message = Message()
                message.what = 0
                // adapterPosition is read when the click happens, so it reflects any moves made
                // after binding.
                message.obj = holder.adapterPosition
                mHandler.sendMessage(message)
            }
        } else {
            // Inactive rows drop any listener a recycled holder still carries.
            holder.itemView.findViewById<RelativeLayout>(R.id.rlRoot).setOnClickListener(null)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
