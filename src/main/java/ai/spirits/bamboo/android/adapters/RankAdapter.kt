/*
 * Renders a leaderboard of RankBean rows, one adapter_rank_item view per row. Callers replace the
 * whole list with setAllData, and the list order is the ranking, because medals and rank numbers
 * come from the row position. onBindViewHolder styles each row in two independent steps: first by
 * whether the row belongs to BambooApplication.selectedChild, then by its actTimes string and
 * position. Both branches of each step set the same view properties, so a recycled row never keeps
 * another row's highlight, medal or number. mContext is captured in onCreateViewHolder and is read
 * by every bind.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.training.RankBean
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class RankAdapter : RecyclerView.Adapter<RankAdapter.ViewHolder>() {

    /**
     * Rows in ranking order; position 0 is first place.
     */
    private var data: ArrayList<RankBean> = ArrayList()
    /**
     * Taken from the parent in onCreateViewHolder and used to load drawables and colors while
     * binding.
     */
    lateinit var mContext: Context

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun setAllData(list: List<RankBean>) {
        data.removeAll(data)
        /**
         * The adapter keeps its own copy of the caller's list as its data.
         */
        data = ArrayList(list)
        /**
         * A full refresh is needed because every row's medal or number depends on its position.
         */
        notifyDataSetChanged()
    }

    /**
     * Empties the list in place without any change notification, so the visible rows change only
     * when something later notifies the adapter.
     */
    fun removeAllData(){
        data.removeAll(data)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.adapter_rank_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val bean = data[position]

        // When no child is selected the right side is null, so a row is highlighted only if its
        // own bobyId is null as well.
        if (bean.bobyId== BambooApplication.selectedChild?.bobyId){
            // 如果标题行id和当前用户一致则默认为我
            holder.itemView.findViewById<ConstraintLayout>(R.id.clRoot).background =
                ContextCompat.getDrawable(mContext, R.drawable.shape_rank_me)

            holder.itemView.findViewById<RelativeLayout>(R.id.rlLeft).background =
                ContextCompat.getDrawable(mContext, R.drawable.wodepaimingmingciimg)

            holder.itemView.findViewById<TextView>(R.id.tvChildName)
                .setTextColor(ContextCompat.getColor(mContext, R.color.white))

            holder.itemView.findViewById<TextView>(R.id.tvTime)
                .setTextColor(ContextCompat.getColor(mContext, R.color.white))

            holder.itemView.findViewById<ImageView>(R.id.ivLine).visibility= View.VISIBLE

        }else{

                // 默认设置
                holder.itemView.findViewById<ConstraintLayout>(R.id.clRoot).background =
                    ContextCompat.getDrawable(mContext, R.drawable.shape_rank_item)

                holder.itemView.findViewById<RelativeLayout>(R.id.rlLeft).background =
                    null

                holder.itemView.findViewById<TextView>(R.id.tvChildName)
                    .setTextColor(ContextCompat.getColor(mContext, R.color.c41197F))

                holder.itemView.findViewById<TextView>(R.id.tvTime)
                    .setTextColor(ContextCompat.getColor(mContext, R.color.c41197F))

                holder.itemView.findViewById<ImageView>(R.id.ivLine).visibility= View.GONE

        }

        // The name is set the same way whether or not the row is highlighted.
        holder.itemView.findViewById<TextView>(R.id.tvChildName)
            .text = bean.bobyName

        // 根据数据设置
        if (bean.actTimes=="0.0s"){
            // 认为用户还没有排名
            holder.itemView.findViewById<TextView>(R.id.tvTime).text = "--"
            holder.itemView.findViewById<ImageView>(R.id.ivTopThree).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tvTopFour2Ten).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tvTopFour2Ten).text = "--"
        }else{

            // A time without an "s" gets one appended, so "12.3" shows as "12.3s" while "12.3s"
            // stays as it is; contains looks for the letter anywhere in the string.
            holder.itemView.findViewById<TextView>(R.id.tvTime).text =if (bean.actTimes.contains("s")) bean.actTimes else bean.actTimes +"s"

            // Only rows that have a time reach this point, so an unranked row at position 0 shows
            // "--" rather than a medal. Positions 0 to 2 get medal drawables, and the others show
            // position + 1, so position 3 shows "4".
            when(position){
                0->{
                    holder.itemView.findViewById<ImageView>(R.id.ivTopThree).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.tvTopFour2Ten).visibility = View.GONE
                    holder.itemView.findViewById<ImageView>(R.id.ivTopThree).background = ContextCompat.getDrawable(mContext, R.drawable.diyimingicon)
                }
                1->{
                    holder.itemView.findViewById<ImageView>(R.id.ivTopThree).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.tvTopFour2Ten).visibility = View.GONE
                    holder.itemView.findViewById<ImageView>(R.id.ivTopThree).background = ContextCompat.getDrawable(mContext, R.drawable.diermingicon)
                }
                2->{
                    holder.itemView.findViewById<ImageView>(R.id.ivTopThree).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.tvTopFour2Ten).visibility = View.GONE
                    holder.itemView.findViewById<ImageView>(R.id.ivTopThree).background = ContextCompat.getDrawable(mContext, R.drawable.disanmingicon)
                }
                else->{
                    holder.itemView.findViewById<ImageView>(R.id.ivTopThree).visibility = View.GONE
                    holder.itemView.findViewById<TextView>(R.id.tvTopFour2Ten).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.tvTopFour2Ten).text = (position+1).toString()
                }

            }
        }

    }
}
