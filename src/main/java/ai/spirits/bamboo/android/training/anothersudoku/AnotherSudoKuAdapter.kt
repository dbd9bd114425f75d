/*
 * Drives a 6×6 puzzle grid in a RecyclerView. initLevel picks or builds a puzzle, and
 * GenerateSudoKu copies it into the given-cell array oriData and the player's answerList. Each
 * bind draws one cell from those arrays. A click writes iAnswerNumber into a blank cell and, once
 * no zero is left, runs checkError on all 36 cells; with no clash it sends message 0 to the
 * handler from setHandler, so setHandler must be called before a board can be finished. checkError
 * applies row, column and 2×3 box rules, plus a diagonal rule when boardList is empty or a rule
 * over boardList when it is not.
 */
package ai.spirits.bamboo.android.training.anothersudoku

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.inerface.SudokuEx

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

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AnotherSudoKuAdapter : RecyclerView.Adapter<AnotherSudoKuAdapter.ViewHolder>(), SudokuEx {

    /**
     * Empty for puzzles from levels 1–3, which makes checkError use the diagonal rule instead of
     * the rule over this array.
     */
    var boardList = longArrayOf()

    /**
     * Puzzle givens: a 0 marks a cell the player may edit, and any other value is fixed.
     */
    private var oriData = intArrayOf()

    private var answerList = intArrayOf()

    private lateinit var mContext: Context

    /**
     * Set to true before a full-board check and cleared by any checkError hit, including checks
     * made during binding.
     */
    var isSuccess = true

    var level = 1

    /**
     * Side of one cell in pixels; it is 0 until the first view holder is created.
     */
    val rectWidth get() = iRectWidth;

    private var iRectWidth = 0

    var isRunning = false;

    private lateinit var mHandler: Handler

    /**
     * Puzzle values paired with the array that becomes boardList; GenerateSudoKu shows this pair
     * and then replaces it with a newly built one.
     */
    var nextAnswer = intArrayOf() to longArrayOf()

    /**
     * Number the next click writes into a cell; 0 clears the cell.
     */
    var iAnswerNumber = 0

    fun setAnswerNumber(num: Int) {
        iAnswerNumber = num
    }

    fun setHandler(h: Handler) {
        mHandler = h
    }

    fun initLevel(level: Int) {
        this.level = level
        // Levels up to 3 take one of five ready puzzles with an empty board array, and higher
        // levels build a new puzzle.
        nextAnswer = if (level <= 3) {
            SudokuEx.defaultArray[(0..4).random()] to longArrayOf()
        } else {
            SudokuEx.createSudokuEx(level)
        }
        GenerateSudoKu()
    }

    fun GenerateSudoKu() {
        if (isRunning) {
            initLevel(level)
        } else {
            // Prepare the next puzzle in the background
            GlobalScope.launch(Dispatchers.Main) {
                isRunning = true;
                nextAnswer = withContext(Dispatchers.Unconfined) {
                    SudokuEx.createSudokuEx(level)
                }
                isRunning = false;
            }
        }
        // These lines run before the launched block, because Dispatchers.Main dispatches it for
        // later. The board shown is therefore the pair held before this call, and the new pair
        // waits for the next call.
        oriData = nextAnswer.first
        boardList = nextAnswer.second
        // copyOf(36) pads a shorter puzzle with zeros or cuts a longer one, so the grid always has
        // 36 items.
        answerList = nextAnswer.first.copyOf(36)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context;
        var view =
            LayoutInflater.from(mContext).inflate(R.layout.adapter_suduku, parent, false)
        // Six cells per row, so a width of 600 gives squares of 100.
        iRectWidth = parent.measuredWidth / 6
        view.layoutParams =
            GridLayoutManager.LayoutParams(iRectWidth, iRectWidth)
        return ViewHolder(view);
    }

    override fun getItemCount(): Int {
        return answerList.size;
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var itemNumber = answerList[position]
        holder.itemView.findViewById<TextView>(R.id.tvText).text =
            if (itemNumber == 0) "" else itemNumber.toString();

        // Givens never change, so only givens and still-blank cells match oriData and are shown
        // bold.
        holder.itemView.findViewById<TextView>(R.id.tvText).paint.isFakeBoldText =
            oriData[position] == answerList[position]
        holder.itemView.findViewById<TextView>(R.id.tvText).setOnClickListener {
            // Only blank puzzle cells accept input; otherwise a toast whose wording depends on
            // whether iAnswerNumber is 0 refuses the delete or change.
            if (oriData[position] == 0) {
                isSuccess = true;
                answerList[position] = iAnswerNumber
                // A full board is checked cell by cell; any clash clears isSuccess.
                if (!answerList.contains(0)) (0 until 36).forEach { checkError(it) }
                if (!answerList.contains(0) && isSuccess) {
                    // Message 0 goes to the handler once a click leaves a full board without a
                    // clash.
                    mHandler.sendEmptyMessage(0)
                }
                notifyDataSetChanged();
            } else {
                Toast.makeText(mContext, "不能" + (if (iAnswerNumber == 0) "删除" else "修改") + "题目固有数字", Toast.LENGTH_SHORT).show()
            }
        }
        var mColorAnimatorSet = AnimatorInflater.loadAnimator(
            mContext, R.animator.color_select_animation
        )
        mColorAnimatorSet.setTarget(holder.itemView.findViewById<View>(R.id.vDuplicateBorder))
        (holder.itemView.findViewById<View>(R.id.vDuplicateBorder).tag as? Animator)?.cancel()
        holder.itemView.findViewById<View>(R.id.vDuplicateBorder).tag = mColorAnimatorSet
        // Blank cells are never flagged.
        if (itemNumber > 0 && checkError(position)) {
            holder.itemView.findViewById<View>(R.id.vDuplicateBorder).visibility = View.VISIBLE
            mColorAnimatorSet.start()
        } else {
            mColorAnimatorSet.cancel()
            holder.itemView.findViewById<View>(R.id.vDuplicateBorder).visibility = View.GONE
        }
    }

    fun checkError(position: Int): Boolean {
        var iRow = position / 6
        var iRank = position % 6
        // Boxes are two rows by three columns: position 20 is row 3, column 2, so its box is 3/2*2
        // + 2/3 = 2.
        var iMatrixIndex = iRow / 2 * 2 + iRank / 3
        // The checks inside do not use i. The loop only forces false when the puzzle has no given
        // cell; otherwise each pass repeats the same checks.
        for (i in 0 until 36) {
            if (oriData[i] == 0)
                continue;
            // A non-empty boardList adds its own rule after the row, column and box rules.
            if (boardList.isNotEmpty()) {
                // Any helper result of 0 or more counts as a clash; the first clash found clears
                // isSuccess and returns true.
                if (answerList.sudokuRowContains(answerList[position], iRow, position) >= 0) {
                    isSuccess = false
                    return true
                } else if (answerList.sudokuColumnContains(answerList[position],
                        iRank,
                        position
                    ) >= 0
                ) {
                    isSuccess = false
                    return true
                } else if (answerList.sudokuMatrixContains(answerList[position],
                        iMatrixIndex,
                        position
                    ) >= 0
                ) {
                    isSuccess = false
                    return true
                } else if (answerList.sudokuClapboardContains(answerList[position],
                        boardList,
                        position
                    ) >= 0
                ) {
                    isSuccess = false
                    return true
                }
            } else {
                // Without boardList, the fourth rule is the diagonal check.
                if (answerList.sudokuRowContains(answerList[position], iRow, position) >= 0) {
                    isSuccess = false
                    return true
                } else if (answerList.sudokuColumnContains(answerList[position],
                        iRank,
                        position
                    ) >= 0
                ) {
                    isSuccess = false
                    return true
                } else if (answerList.sudokuMatrixContains(answerList[position],
                        iMatrixIndex,
                        position
                    ) >= 0
                ) {
                    isSuccess = false
                    return true
                } else if (answerList.sudokuDiagonalContains(answerList[position], position) >= 0) {
                    isSuccess = false
                    return true
                }
            }
        }
        return false
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
