/*
 * A RecyclerView grid adapter for a color-memory exercise. addDataList loads the cells and a
 * column count, and each cell shows its iColor until startAnswerMode switches every cell to show
 * its iPaintColor. In answer mode, tapping a cell sets its iPaintColor to the color last passed to
 * setFillColor and rebinds that cell. Cell size comes from the parent's measured width and iColumn
 * when each view holder is created. getColor needs mContext, which is set only in
 * onCreateViewHolder.
 */
package ai.spirits.bamboo.android.training.remembercolor

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.expand.dp2px

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class RememberColorOperateAdapter : RecyclerView.Adapter<RememberColorOperateAdapter.ViewHolder>() {
    private lateinit var mContext: Context
    private val data = ArrayList<ColorData>()
    private var bAnswerMode = false
    private var iColumn = 0
    private var iFillColor = Color.LTGRAY

    /**
     * iColor is the color shown to memorize; iPaintColor holds the user's answer and starts light
     * gray.
     */
    data class ColorData(var iColor: Int, var iPaintColor: Int = Color.LTGRAY)

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {}

    @SuppressLint("NotifyDataSetChanged")
    fun startAnswerMode() {
        bAnswerMode = true
        notifyDataSetChanged()
    }

    fun setFillColor(iColor: Int) {
        iFillColor = iColor
    }

    /**
     * Maps 0 to 7 onto the eight RememberColor resources and any other value to white; before the
     * first onCreateViewHolder the lateinit mContext is unset, so the call throws.
     */
    fun getColor(i: Int): Int {
        return when (i) {
            0 -> {
                mContext.getColor(R.color.RememberColorOne)
            }
            1 -> {
                mContext.getColor(R.color.RememberColorTwo)
            }
            2 -> {
                mContext.getColor(R.color.RememberColorThree)
            }
            3 -> {
                mContext.getColor(R.color.RememberColorFour)
            }
            4 -> {
                mContext.getColor(R.color.RememberColorFive)
            }
            5 -> {
                mContext.getColor(R.color.RememberColorSix)
            }
            6 -> {
                mContext.getColor(R.color.RememberColorSeven)
            }
            7 -> {
                mContext.getColor(R.color.RememberColorEight)
            }
            else -> {
                mContext.getColor(R.color.white)
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun addDataList(list: ArrayList<ColorData>, iColumnNumber: Int = 10) {
        bAnswerMode = false
        iColumn = iColumnNumber
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.adapter_cube, parent, false)
        // Square cells: the parent width split into iColumn parts, less the spacing between them
        val layoutParams = when (this.iColumn) {
            4 -> {
                GridLayoutManager.LayoutParams(
                    parent.measuredWidth / 4 - 3 * dp2px(mContext, 0.5f).toInt(),
                    parent.measuredWidth / 4 - 3 * dp2px(mContext, 0.5f).toInt()
                )
            }
            3 -> {
                GridLayoutManager.LayoutParams(
                    parent.measuredWidth / 3 - 2 * dp2px(mContext, 1f).toInt(),
                    parent.measuredWidth / 3 - 2 * dp2px(mContext, 1f).toInt()
                )
            }
            2 -> {
                GridLayoutManager.LayoutParams(
                    parent.measuredWidth / 2 - 2 * dp2px(mContext, 1f).toInt(),
                    parent.measuredWidth / 2 - 2 * dp2px(mContext, 1f).toInt()
                )
            }
            else -> {
                // Example: with 10 columns, a 1000 px parent and dp2px(0.5f) giving 1 px, each
                // cell is 1000 / 10 - 9 * 1 = 91 px square.
                GridLayoutManager.LayoutParams(
                    parent.measuredWidth / iColumn - (iColumn - 1) * dp2px(mContext, 0.5f).toInt(),
                    parent.measuredWidth / iColumn - (iColumn - 1) * dp2px(mContext, 0.5f).toInt()
                )
            }
        }

        // Adds a 1 dp gap above each cell.
        layoutParams.topMargin = dp2px(mContext, 1f).toInt()
        view.layoutParams = layoutParams

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = data[position]
        if (bAnswerMode) {
            holder.itemView.findViewById<TextView>(R.id.tvIndex).setBackgroundColor(bean.iPaintColor)
            // The listener captures this bean and position, and notifyItemChanged rebinds only
            // that cell so it shows the new fill color.
            holder.itemView.findViewById<TextView>(R.id.tvIndex).setOnClickListener {
                bean.iPaintColor = iFillColor
                notifyItemChanged(position)
            }
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvIndex).text = ""
            holder.itemView.findViewById<TextView>(R.id.tvIndex).setBackgroundColor(bean.iColor)
            // An empty listener replaces any answer-mode listener left on a recycled view, so taps
            // in memorize mode do nothing.
            holder.itemView.findViewById<TextView>(R.id.tvIndex).setOnClickListener { }
        }
    }
}
