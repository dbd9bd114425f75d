/*
 * Lists coin bill entries, each showing a signed amount colored by its sign, a title and a
 * formatted date. addData appends to the rows already held, so successive pages accumulate.
 * removeAllData empties the list without notifying, so the caller has to trigger the refresh.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.CoinBillRows
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat

class StudyCoinBillAdapter : RecyclerView.Adapter<StudyCoinBillAdapter.ViewHolder>() {

    lateinit var mContext: Context
    /**
     * A fixed list object that is only changed in place; the 10 is just the starting capacity.
     */
    private val data: ArrayList<CoinBillRows> = ArrayList(10)
    fun addData(d: List<CoinBillRows>) {
        // Appends rather than replaces; replacing requires removeAllData first.
        data.addAll(d)
        notifyDataSetChanged()
    }

    fun removeAllData(){
        data.clear()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.adapter_coin_bill, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = data[position]

        // A null amount is shown as 0.0 and colored like a non-negative amount.
        val integral = item.integral ?: 0.0F

        // Negative amounts get color cE80432, while zero and positive amounts get c41197F.
        if (integral <0.0f){
            holder.itemView.findViewById<TextView>(R.id.tvPlusOrMinus).setTextColor(mContext.getColor(R.color.cE80432))
        }else{
            holder.itemView.findViewById<TextView>(R.id.tvPlusOrMinus).setTextColor(mContext.getColor(R.color.c41197F))
        }

        // Shows the Float as its string form, so -5.0 appears as "-5.0" and 5.0 as "5.0" with no
        // plus sign added.
        holder.itemView.findViewById<TextView>(R.id.tvPlusOrMinus).text = "${integral}"
        holder.itemView.findViewById<TextView>(R.id.tvTitle).text = item.title
        var date = item.createDate

        // tvDate shows the formatted date, or is cleared when the date is null.
        if (date!=null) {
            // The pattern uses a 24-hour clock, and the default locale and time zone apply; a new
            // formatter is built on every bind.
            holder.itemView.findViewById<TextView>(R.id.tvDate).text =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvDate).text = ""
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
