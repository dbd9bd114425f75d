/*
 * Shows a grid of colour codes, turning each code into a colour with getColor. addDataList loads
 * the codes and the column count and returns to display mode, where every cell shows its colour.
 * startAnswerMode blanks the grid to white numbered cells. addAnswer and removeLastAnswer then
 * fill or empty those cells in order, from the first cell on. answerArray is public and holds the
 * entered codes in order.
 */
package ai.spirits.bamboo.android.training.remembercolor

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.expand.dp2px
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class RememberColorAdapter : RecyclerView.Adapter<RememberColorAdapter.ViewHolder>() {
    private val data: ArrayList<Int> = arrayListOf()
    private lateinit var mContext : Context
    val answerArray: ArrayList<Int> = arrayListOf()
    /**
     * Starts at 0, and onCreateViewHolder divides by it, so addDataList must run before any view
     * is created.
     */
    private var iColumn: Int = 0
    private var bAnswerMode = false

    fun startAnswerMode() {
        bAnswerMode = true
        answerArray.clear()
        notifyDataSetChanged()
    }

    fun addDataList(list: ArrayList<Int>, iColumnNumber: Int = 10) {
        bAnswerMode = false
        answerArray.clear()
        iColumn = iColumnNumber
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    fun addAnswer(iColor:Int) {
        // Stops at one answer per cell; extra answers are ignored.
        if (answerArray.size < data.size) {
            answerArray.add(iColor)
            notifyDataSetChanged()
        }
    }

    fun removeLastAnswer() {
        if (answerArray.isNotEmpty()) {
            answerArray.removeLast()
            notifyDataSetChanged()
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val v = LayoutInflater.from(mContext).inflate(R.layout.adapter_cube, parent, false)
        var iWidth = 0
        var iHeight = 0

        // Square cells: column width minus the gaps between columns
        when(iColumn) {
            2 -> {
                // Two columns subtract two 1dp gaps, while the other cases subtract one gap fewer
                // than the column count.
                iWidth = (parent.measuredWidth / iColumn) - iColumn * dp2px(mContext, 1f).toInt()
                iHeight = iWidth
            }
            3 -> {
                // With 3 columns and a 1080 px parent, each cell is 360 px minus two 1dp gaps.
                iWidth = (parent.measuredWidth / iColumn) - (iColumn - 1) * dp2px(mContext, 1f).toInt()
                iHeight = iWidth
            }
            4 -> {
                iWidth = (parent.measuredWidth / iColumn) - (iColumn - 1) * dp2px(mContext, 0.5f).toInt()
                iHeight = iWidth
            }
            else -> {
                // Covers the default of 10 columns and any other count.
                iWidth = (parent.measuredWidth / iColumn) - (iColumn - 1) * dp2px(mContext, 0.5f).toInt()
                iHeight = iWidth
            }
        }



        val param = GridLayoutManager.LayoutParams(iWidth, iHeight)
        /**
         * The top margin separates rows, since the height equals the width with no gap of its own.
         */
        param.topMargin = dp2px(mContext, 1f).toInt()
        v.layoutParams = param
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val colorData = data[position]
        if (bAnswerMode) {
            // 666 is outside 0..7, so getColor gives white, and the cell shows its 1-based number:
            // position 0 reads "1".
            holder.itemView.findViewById<TextView>(R.id.tvIndex).setBackgroundColor(getColor(666))
            holder.itemView.findViewById<TextView>(R.id.tvIndex).text = (position+1).toString()
            // Cells before the answer count are cleared of their number and painted with the
            // answer given for that position.
            if (position < answerArray.size) {
                holder.itemView.findViewById<TextView>(R.id.tvIndex).text = ""
                holder.itemView.findViewById<TextView>(R.id.tvIndex).setBackgroundColor(getColor(answerArray[position]))
            }
        } else {
            // Display mode shows the colour from data with no number.
            holder.itemView.findViewById<TextView>(R.id.tvIndex).text = ""
            holder.itemView.findViewById<TextView>(R.id.tvIndex).setBackgroundColor(getColor(colorData))
        }
    }

    /**
     * Maps codes 0..7 to eight colour resources and anything else to white. It reads mContext,
     * which is set only in onCreateViewHolder, so calling it before any view exists throws.
     */
    fun getColor(i: Int): Int {
        when (i) {
            0 -> {
                return mContext.getColor(R.color.RememberColorOne)
            }
            1 -> {
                return mContext.getColor(R.color.RememberColorTwo)
            }
            2 -> {
                return mContext.getColor(R.color.RememberColorThree)
            }
            3 -> {
                return mContext.getColor(R.color.RememberColorFour)
            }
            4 -> {
                return mContext.getColor(R.color.RememberColorFive)
            }
            5 -> {
                return mContext.getColor(R.color.RememberColorSix)
            }
            6 -> {
                return mContext.getColor(R.color.RememberColorSeven)
            }
            7 -> {
                return mContext.getColor(R.color.RememberColorEight)
            }
        }
        return mContext.getColor(R.color.white)
    }
}
