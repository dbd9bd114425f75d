/*
 * Shows an 81-cell sudoku board in a RecyclerView and lets the player fill it in. addDataList
 * loads the puzzle into both the fixed-digit list and the editable answer list. Clicking a cell
 * writes iAnswerNumber into the answer list, rechecks every cell with checkError and the three
 * region scans, and sends message 0 to the handler once the board is full with no clash.
 * setHandler must be called before any cell is clicked. Binding also runs checkError to show or
 * hide an animated border on clashing cells.
 */
package ai.spirits.bamboo.android.training.sudoku

import ai.spirits.bamboo.android.R
import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SudoKuAdapter : RecyclerView.Adapter<SudoKuAdapter.ViewHolder>() {

    //题目数据
    private val oriData = arrayListOf<Int>()

    //用户输入的答案
    private val answerList = arrayListOf<Int>()

    private lateinit var mHandler: Handler

    /**
     * Digit the next click writes into a cell; 0 clears the cell.
     */
    var iAnswerNumber = 0

    fun setAnswerNumber(num: Int) {
        iAnswerNumber = num
    }

    /**
     * checkError clears this on any clash. The click handler sets it back to true before
     * rescanning the board.
     */
    var isSuccess = true

    private lateinit var mContext: Context

    fun setHandler(h: Handler) {
        mHandler = h
    }

    fun addDataList(list: List<Int>) {
        // Both lists are refilled from the same list, so every cell's answer starts equal to the
        // puzzle entry.
        answerList.removeAll(answerList)
        oriData.removeAll(oriData)
        oriData.addAll(list)
        answerList.addAll(list)
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view = LayoutInflater.from(mContext)
            .inflate(R.layout.adapter_suduku, parent, false)
        //修改成正方形
        var i: Int = parent.measuredWidth
        /**
         * A cell's side is a ninth of the parent's measured width minus one pixel, e.g. 900 px
         * gives 100 - 1 = 99 px.
         */
        val s: Int = i / 9
        i = s - 1
        view.layoutParams = GridLayoutManager.LayoutParams(i, i)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return answerList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val nowId = answerList[position]

        // A cell holding 0 shows no text. The bold flag marks cells whose answer still equals the
        // puzzle entry, which for nonempty cells are the given digits.
        holder.itemView.findViewById<TextView>(R.id.tvText).text =
            if (nowId == 0) "" else nowId.toString()
        //检查是不是题目的默认数字
        holder.itemView.findViewById<TextView>(R.id.tvText).paint.isFakeBoldText =
            oriData[position] == answerList[position]
        holder.itemView.findViewById<TextView>(R.id.tvText).setOnClickListener {
            //题目的原有数字不允许修改
            if (oriData[position] != 0) {
                // The wording depends on whether the pending action is an erase (0) or a change.
                val str = if (iAnswerNumber == 0) "删除" else "修改"
                Toast.makeText(mContext, "不能${str}题目固有数字", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Reset before the full scan so that a clash this edit removed no longer blocks
            // success.
            isSuccess = true
            answerList[position] = iAnswerNumber
            for (p in answerList.indices) {
                checkError(p)
            }
            // Message 0 goes to the handler once no cell is 0 and no cell has a clash.
            if (!answerList.contains(0) && isSuccess == true) {
                //游戏成功
                mHandler.sendEmptyMessage(0)
            }
            // Rebinds every cell because one edit can add or remove clashes elsewhere in the same
            // row, column and box.
            notifyDataSetChanged()
        }

        val animator =
            AnimatorInflater.loadAnimator(mContext, R.animator.color_select_animation)
        animator.setTarget(holder.itemView.findViewById<View>(R.id.vDuplicateBorder))
        (holder.itemView.findViewById<View>(R.id.vDuplicateBorder).tag as? Animator)?.cancel()
        holder.itemView.findViewById<View>(R.id.vDuplicateBorder).tag = animator
        if (checkError(position)) {
            holder.itemView.findViewById<View>(R.id.vDuplicateBorder).visibility = View.VISIBLE
            animator.start()
        } else {
            animator.cancel()
            holder.itemView.findViewById<View>(R.id.vDuplicateBorder).visibility = View.GONE
        }
    }

    //检查输入是否符合规则
    fun checkError(position: Int): Boolean {
        // Boxes are numbered row by row, e.g. position 40 gives row 4, column 4 and box 4/3*3 +
        // 4/3 = 4.
        val verIndex = position / 9
        val horIndex = position % 9
        val matIndex = verIndex / 3 * 3 + horIndex / 3
        for (i in 0 until 81) {
            if (oriData[i] != 0) {
                if (sudoKuRowContains(position, verIndex) ||
                    sudoKuColumnContains(position, horIndex) ||
                    sudoKuMatrixContains(position,matIndex)
                ) {
                    // Clearing isSuccess is a side effect that the click handler reads after
                    // scanning all cells.
                    isSuccess = false
                    return true
                }
            }
        }
        return false
    }

    /**
     * row in [0..8]
     */
    fun sudoKuRowContains(position: Int, row: Int): Boolean {
        for (col in row * 9 until (row + 1) * 9) {
            if (position == col) {
                continue
            }
            // Only another cell with the same nonzero value counts, so an empty cell never
            // clashes.
            if (answerList[col] == answerList[position] && answerList[position] != 0) {
                return true
            }
        }
        return false
    }

    /**
     * column in [0..8]
     */
    fun sudoKuColumnContains(position: Int, column: Int): Boolean {
        for (row in 0 until 9) {
            // Cells of a column are 9 apart, e.g. column 2 covers 2, 11, ..., 74.
            val index = row * 9 + column
            if (position == index) {
                continue
            }
            if (answerList[index] == answerList[position] && answerList[position] != 0) {
                return true
            }
        }
        return false
    }

    /**
     * matrix int [0..8]
     */
    fun sudoKuMatrixContains(position: Int, matrix: Int): Boolean {
        // Box 5 starts at row 3, column 6, so it covers rows 3..5 and columns 6..8.
        val column = matrix % 3 * 3
        val row = matrix / 3 * 3
        for (r in row until row + 3) {
            for (c in column until column + 3) {
                val index = r * 9 + c
                if (position == index) {
                    continue
                }
                if (answerList[index] == answerList[position] && answerList[position] != 0) {
                    return true
                }
            }
        }
        return false
    }


}
