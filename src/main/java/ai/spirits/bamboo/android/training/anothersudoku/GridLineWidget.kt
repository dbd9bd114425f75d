/*
 * Draws a bordered box with a vertical divider at half width and two horizontal dividers at thirds
 * of the height, then draws either a light grey X (no board list) or one thick round-capped
 * segment per packed long in the board list. getLineXY turns each long into two cell indices on a
 * six-wide grid and maps them to pixels, using width / iColumn as the side of a square cell for
 * both axes. setColumn triggers a redraw, while setBoardList and removeBoardList only swap the
 * array, so the view shows the change on its next invalidate. The outer border is drawn last so it
 * stays on top of the segments.
 */
package ai.spirits.bamboo.android.training.anothersudoku

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.expand.dp2px

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import kotlin.math.max
import kotlin.math.min

@SuppressLint("ResourceType")
/**
 * 橫排是[iColumn]列，直排是6列
 * */
class GridLineWidget: View {
  /**
   * Divisor for the cell size in getLineXY, so setting it to zero makes drawing a non-empty list
   * throw ArithmeticException.
   */
  private var iColumn = 6
  /**
   * An empty array selects the placeholder X in onDraw instead of segments.
   */
  private var boardList: LongArray = longArrayOf()
  private val mBoardPaint = Paint().apply {
    color = ContextCompat.getColor(context, R.color.c4EBB7F)
    strokeWidth = dp2px(context, 6f)
    strokeCap = Paint.Cap.ROUND
  }
  private val mLongLinePaint = Paint().apply {
    color = ContextCompat.getColor(context, R.color.cE0E0E0)
    strokeWidth = dp2px(context, 1f)
  }
  private val mOutLinePaint = Paint().apply {
    color = ContextCompat.getColor(context, R.color.recyclerBGColor)
    strokeWidth = dp2px(context, 2f)
  }

  constructor(context: Context): super(context)
  constructor(context: Context, attributeSet: AttributeSet): super(context, attributeSet)
  constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int): super(context, attributeSet, defStyleAttr)

  fun removeBoardList() {
    boardList = longArrayOf()
  }

  fun setBoardList(list: LongArray) {
    boardList = list
  }

  fun setColumn(iColumn: Int) {
    this.iColumn = iColumn
    invalidate()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    // Dividers come first so board segments paint over them.
    canvas.drawLine(width / 2f, 0f, width / 2f, height.toFloat(), mOutLinePaint)
    canvas.drawLine(0f, height / 3f, width.toFloat(), height / 3f, mOutLinePaint)
    canvas.drawLine(0f, height / 3f * 2, width.toFloat(), height / 3f * 2, mOutLinePaint)

    
    if (boardList.isEmpty()) {
      canvas.drawLine(0f, 0f, width.toFloat(), height.toFloat(), mLongLinePaint)
      canvas.drawLine(width.toFloat(), 0f, 0f, height.toFloat(), mLongLinePaint)
    } else {
      boardList.forEach { ftb ->
        val lineXY = getLineXY(ftb)
        if (!lineXY.isEmpty()) {
          canvas.drawLine(
            lineXY.x1.toFloat(),
            lineXY.y1.toFloat(),
            lineXY.x2.toFloat(),
            lineXY.y2.toFloat(),
            mBoardPaint
          )
        }
      }
    }

    canvas.drawLine(0f, 0f, width.toFloat(), 0f, mOutLinePaint)
    canvas.drawLine(width.toFloat(), 0f, width.toFloat(), height.toFloat(), mOutLinePaint)
    canvas.drawLine(width.toFloat(), height.toFloat(), 0f, height.toFloat(), mOutLinePaint)
    canvas.drawLine(0f, height.toFloat(), 0f, 0f, mOutLinePaint)
  }

  /**
   * input高32位是起點，低32位是終點
   *
   * return 重點的實際座標，畫線需要
   * */
  fun getLineXY(bftb: Long): LineXY {
    // Integer division, e.g. width 600 with iColumn 6 gives 100px cells, any remainder is dropped.
    val columnLength = width / iColumn
    val from = (bftb shr 32).toInt()
    val to = (bftb and 0xffffffffL).toInt()
    // Indices are laid out six per row whatever iColumn is, e.g. 8 gives column 2, row 1.
    val fromColumn = from % 6; val toColumn = to % 6
    val fromRow = from / 6; val toRow = to / 6

    // Same column gives a horizontal segment on the edge below fromRow, inset by 12dp at both
    // ends; with 100px cells and from 8, to 14, y is 200 and x runs from 200 + 12dp to 300 - 12dp.
    return if (fromColumn == toColumn) {
      val y = (fromRow + 1) * columnLength
      val minLeft = (min(fromColumn, toColumn) + 1) * columnLength
      val minRight = minLeft + dp2px(context, 12f).toInt() - columnLength
      val maxLeft = (max(fromColumn, toColumn) + 1) * columnLength
      val maxRight = maxLeft - dp2px(context, 12f).toInt()
      LineXY(minRight, y, maxRight, y)
    } else if (fromRow == toRow) {
      val x = (fromColumn + 1) * columnLength
      val minLeft = (min(fromRow, toRow) + 1) * columnLength
      val minRight = minLeft + dp2px(context, 12f).toInt() - columnLength
      val maxLeft = (max(fromRow, toRow) + 1) * columnLength
      val maxRight = maxLeft - dp2px(context, 12f).toInt()
      LineXY(x, minRight, x, maxRight)
    } else {
      // Any other pair yields the all-zero line that isEmpty reports, so onDraw draws nothing for
      // it.
      LineXY(0, 0, 0, 0)
    }
  }

  data class LineXY(val x1: Int, val y1: Int, val x2: Int, val y2: Int) {
    fun isEmpty() = (x1 == 0 && x2 == 0 && y1 == 0 && y2 == 0)
  }
}
