/*
 * Shows a Sunday-first month grid of day cells, padded with days from the months before and after,
 * and a marker view (tvSelected) placed over the chosen day. setDate stores the chosen date,
 * builds dateArray and one TextView per cell into six row layouts, then places the marker once
 * layout has run. The grid starts collapsed to the chosen day's row; the toggle view expands all
 * rows and collapses them again, animating row and container heights at 40dp per row and rotating
 * the arrow. Tapping a current-month day moves the shared calendar to it, moves the marker,
 * collapses the grid if it is expanded and notifies the listener. The calendar field is reset by
 * several methods and read for DAY_OF_WEEK and WEEK_OF_MONTH by the marker maths, so its value at
 * each call matters.
 */
package ai.spirits.bamboo.android.widget.DateCalendar

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.expand.dp2px

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.util.Calendar
import java.util.Calendar.*
import java.util.Locale

import kotlinx.android.synthetic.main.view_data_calendar.view.*

/**
 * 自定义View:日历控件
 * 每一天item高度为：（40）dp
 */
class DateCalendarWidget : LinearLayout {

    //当前日历时间
    var calendar = Calendar.getInstance(Locale.CHINA)
    //日期行数
    var iDateLine: Int = 6
    //日期集合：需要更具实际行数设置长度
    var dateArray: MutableList<DateBean> = mutableListOf()

    // Set only through setDate; tapping a day before any listener was given notifies no one.
    lateinit var mDateCalendarOnDateClickListener: DateCalendarOnDateClickListener

    // The chosen date with a 1-based month, kept so generateDateData can move the calendar back
    // from the 1st to this day after building the grid.
    var tempYear: Int = 1
    var tempMonth: Int = 1
    var tempDay: Int = 1

    /**
     * 是否展开状态
     */
    var bSpread: Boolean = false

    // Inflating the layout creates the synthetic views (clRoot, flContainer, vdc_ll_*, tvSelected,
    // vZhanKai) that every other method uses; the grid stays empty until setDate runs. setDate
    // replaces calendar, so the Sunday setting here applies only to the first instance.
    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.view_data_calendar, this)
        calendar.firstDayOfWeek = Calendar.SUNDAY
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        inflate(getContext(), R.layout.view_data_calendar, this)
        calendar.firstDayOfWeek = Calendar.SUNDAY
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        inflate(getContext(), R.layout.view_data_calendar, this)
        calendar.firstDayOfWeek = Calendar.SUNDAY
    }

    /**
     * 设置日历当前时间
     */
    fun setDate(iYear: Int, iMonth: Int, iDay: Int, listener: DateCalendarOnDateClickListener? = null) {

        // A null listener keeps any listener given earlier.
        listener?.let { mDateCalendarOnDateClickListener = it }

        // Both branches yield 5; the expanded check in the cell click handler uses the grid's row count.
        iDateLine = when (iMonth) {
            2 -> {
                5
            }
            else -> {
                5
            }
        }

        //2、设置时间
        calendar = Calendar.getInstance(Locale.CHINA)
        // Calendar months are 0-based, so a 1-based month such as 3 is stored as 2.
        calendar.set(iYear, iMonth - 1, iDay)

        //记录当前时间
        tempYear = iYear
        tempMonth = iMonth
        tempDay = iDay

        /**
         * 设置日历选中位置
         */
        clRoot.post {
            // The posted block runs after the rest of setDate and after layout, so measuredWidth
            // is set and calendar has already been moved back to the chosen day.
            calendar.set(DAY_OF_MONTH, iDay)
            val iFirstDayOfWeek = GetFirstDayOfWeek(calendar) - 1
            // Integer division; for a width of 700px each column is 100px.
            val itemWidth = clRoot.measuredWidth / 7
            // Centres a 25dp-wide marker in its column: at density 2 a 100px column gives 3*100 +
            // (100-50)/2 = 325 for a Wednesday (DAY_OF_WEEK 4, minus 1).
            val increaseX = iFirstDayOfWeek * itemWidth + (itemWidth - dp2px(context, 25.0f)) / 2

            // Y stays 0 because the collapsed grid shows only the chosen day's row.
            selectedDate(increaseX, 0f)
            tvSelected.text = iDay.toString()
        }

        //1、从当月1号开始
        calendar.set(DAY_OF_MONTH, 1)
        //3、设置日历表单
        generateDateData(calendar)
    }

    /**
     * 获取日期是一个星期的第几天
     */
    private fun GetFirstDayOfWeek(mCalendar: Calendar): Int {
        // Java Calendar numbers days Sunday=1 to Saturday=7, which is also the grid's column order
        // plus one.
        return mCalendar[DAY_OF_WEEK] //礼拜天：1
    }

    /**
     * 设置日历可表单
     */
    private fun generateDateData(mCalendar: Calendar) {
        // Each rebuild clears the data and all six rows, so cells from a previous month never
        // remain.
        dateArray.clear()
        vdc_ll_one.removeAllViews()
        vdc_ll_two.removeAllViews()
        vdc_ll_three.removeAllViews()
        vdc_ll_four.removeAllViews()
        vdc_ll_five.removeAllViews()
        vdc_ll_six.removeAllViews()

        // The weekday of the 1st sets how many leading cells come from the previous month: a
        // Wednesday (4) gives 3.
        val iFirstDayOfWeek = GetFirstDayOfWeek(mCalendar)

        //1、添加上个月的日期
        for (iIndex in 1 until iFirstDayOfWeek) {
            val mDateBean = DateBean()
            // January wraps back to December of the previous year.
            mDateBean.iYear = if (mCalendar[MONTH] + 1 == 1) mCalendar[YEAR] - 1 else mCalendar[YEAR]
            mDateBean.iMonth = if (mCalendar[MONTH] + 1 == 1) 12 else mCalendar[MONTH] + 1 - 1
            // Fills the last days of the previous month in order: with 3 leading cells and a
            // 30-day previous month, iIndex 1..3 gives 28, 29, 30.
            mDateBean.iDay = getDaysOfMonth(mDateBean.iYear, mDateBean.iMonth) - (iFirstDayOfWeek - iIndex - 1)
            mDateBean.bChoosed = false
            mDateBean.bIsThisMonth = false
            dateArray.add(mDateBean)
        }

        //2、添加当月的日期
        for (iIndex in 1..getDaysOfMonth(mCalendar[YEAR], mCalendar[MONTH] + 1)) {
            // One cell per day of the shown month, from 1 up to its length.
            val mDateBean = DateBean()
            mDateBean.bChoosed = false
            mDateBean.bIsThisMonth = true
            mDateBean.iYear = mCalendar[YEAR]
            mDateBean.iMonth = mCalendar[MONTH] + 1
            mDateBean.iDay = iIndex
            dateArray.add(mDateBean)
        }

        //3、添加下个月的日期
        val iCoutnum = dateArray.size % 7
        // Pads the last row to seven cells: a 31-day month starting on Saturday has 6 + 31 = 37
        // cells, 37 % 7 = 2, so 5 next-month days are added, making 6 rows.
        if (iCoutnum != 0) {
            val iDay = 7 - iCoutnum
            for (iIndex in 1..iDay) {
                val mDateBean = DateBean()
                mDateBean.bChoosed = false
                mDateBean.bIsThisMonth = false
                // December wraps forward to January of the next year.
                mDateBean.iYear = if (mCalendar[MONTH] + 1 == 12) mCalendar[YEAR] + 1 else mCalendar[YEAR]
                mDateBean.iMonth = if (mCalendar[MONTH] + 1 == 12) 1 else mCalendar[MONTH] + 1 + 1
                mDateBean.iDay = iIndex
                dateArray.add(mDateBean)
            }
        }

        // Width 0 with weight 1 shares each row equally among its seven cells; all cells share
        // this one params object.
        val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)

        /**
         * 动态添加日历 textview
         */
        val mLineIndex = dateArray.size
        if (mLineIndex > 0) {
            for (iItemIndex in 0 until mLineIndex) {
                // Cell index divided by 7 picks the row: index 30 lands in row 4, the fifth
                // layout.
                when (iItemIndex / 7) {
                    0 -> vdc_ll_one.addView(generateTextView(iItemIndex, params, iItemIndex / 7))
                    1 -> vdc_ll_two.addView(generateTextView(iItemIndex, params, iItemIndex / 7))
                    2 -> vdc_ll_three.addView(generateTextView(iItemIndex, params, iItemIndex / 7))
                    3 -> vdc_ll_four.addView(generateTextView(iItemIndex, params, iItemIndex / 7))
                    4 -> {
                        // Rows five and six are made visible when cells reach them.
                        vdc_ll_five.visibility = View.VISIBLE
                        vdc_ll_five.addView(generateTextView(iItemIndex, params, iItemIndex / 7))
                    }
                    5 -> {
                        vdc_ll_six.visibility = View.VISIBLE
                        vdc_ll_six.addView(generateTextView(iItemIndex, params, iItemIndex / 7))
                    }
                }

            }
        }
        // Moves calendar, the same object as mCalendar, from the 1st back to the chosen day so
        // WEEK_OF_MONTH gives that day's row.
        calendar.set(tempYear, tempMonth - 1, tempDay)
        showLine(calendar.get(WEEK_OF_MONTH)) //当月第几周

        // showLine above flips bSpread, so it is set back to false here to mark the grid as
        // collapsed.
        bSpread = false
        //4、展开合并菜单
        vZhanKai.setOnClickListener {
            if (bSpread) {
                showLine(calendar.get(WEEK_OF_MONTH)) //当月第几周
                selectedDateAnimation(false)
            } else {
                showLine(0)
                selectedDateAnimation(true)
            }

        }
    }

    /**
     * 生成TextView
     * iItemIndex：item序列
     * lp:布局规则
     * iLineIndex：第几排
     */
    private fun generateTextView(iItemIndex: Int, lp: LinearLayout.LayoutParams, iLineIndex: Int): TextView {
        // dateArray must already hold this index, so cells are created only after all data is
        // added.
        val mDateBean = dateArray[iItemIndex]
        return TextView(context).apply {
            gravity = Gravity.CENTER
            if (mDateBean.bIsThisMonth) {
                setTextColor(ContextCompat.getColor(context, R.color.c1E2843))
            } else {
                setTextColor(ContextCompat.getColor(context, R.color.cffe0e0e0))
            }
            text = mDateBean.iDay.toString()
            layoutParams = lp

            // Only current-month cells get a click handler; padding days from the months around it
            // cannot be tapped.
            if (mDateBean.bIsThisMonth) {

                this.setOnClickListener {

                    //展开状态下点击：收起到所选行
                    if (this@DateCalendarWidget.flContainer.height == (dateArray.size / 7) * dp2px(context, 40.0f).toInt()) {
                        calendar.set(mDateBean.iYear, mDateBean.iMonth - 1, mDateBean.iDay)
                        this@DateCalendarWidget.tvSelected.text = mDateBean.iDay.toString()
                        animationHeight(this@DateCalendarWidget.flContainer,
                            dp2px(context, (40.0f * (dateArray.size / 7))).toInt(),
                            dp2px(context, 40.0f).toInt()
                        )
                        // showLine expects a 1-based row, so the 0-based row index is raised by
                        // one; this keeps only the tapped row and shrinks the container to one
                        // row.
                        showLine(iLineIndex + 1)
                        selectedDateAnimation(false)

                    } else {
                        calendar.set(mDateBean.iYear, mDateBean.iMonth - 1, mDateBean.iDay)
                        this@DateCalendarWidget.tvSelected.text = mDateBean.iDay.toString()
                        selectedDateAnimation(false)
                    }
                    if (this@DateCalendarWidget::mDateCalendarOnDateClickListener.isInitialized) {
                        mDateCalendarOnDateClickListener.onDateCelected(mDateBean)
                    }

                }
            }
        }
    }

    /**
     * 选择日期动画
     */
    private fun selectedDateAnimation(bIsShow: Boolean) {
        System.out.println(calendar.get(Calendar.YEAR).toString() + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH))
        // Subtracting 1 turns DAY_OF_WEEK into a 0-based column, Sunday being 0.
        val dayOfWeek = GetFirstDayOfWeek(calendar) - 1
        // WEEK_OF_MONTH minus one is used as the grid row, 40dp per row, to place the marker when
        // all rows are shown.
        val increaseY = (calendar.get(WEEK_OF_MONTH) - 1) * dp2px(context, 40.0f) //所在周的行偏移
        val itemWidth = clRoot.measuredWidth / 7
        val increaseX = dayOfWeek * itemWidth + (itemWidth - dp2px(context, 25.0f)) / 2

        // Expanded: the marker goes to the day's row; collapsed: it stays at y 0 on the single
        // visible row.
        if (bIsShow) {
            selectedDate(increaseX, increaseY)

        } else {
            selectedDate(increaseX, 0.0f)
        }
    }

    /**
     * 	选择日期增加动画效果
     */
    private fun selectedDate(targetX: Float, targetY: Float) {
        // With one value, each animator runs from the view's current translation to the target, so
        // the marker slides from where it last stopped.
        val animX = ObjectAnimator.ofFloat(tvSelected, "translationX", targetX)
        val animY = ObjectAnimator.ofFloat(tvSelected, "translationY", targetY)
        val set = AnimatorSet()
        set.playTogether(animX, animY)
        set.setDuration(300).start()
    }

    // Each frame writes the animated value into layoutParams.height and asks for a new layout; the
    // view first jumps to iStartHeight even if its real height differs.
    private fun animationHeight(view: View, iStartHeight: Int, iEndHeight: Int) {
        val anim = ValueAnimator.ofInt(iStartHeight, iEndHeight)
        anim.addUpdateListener { valueAnimator ->
            val iStatusBarHeight = valueAnimator.animatedValue as Int
            view.layoutParams.height = iStatusBarHeight
            view.requestLayout()
        }
        anim.duration = 300
        anim.start()
    }

    /**
     * 添加日历高度动画
     */
    private fun showLine(iIndex: Int) {
        // 40dp in pixels, the fixed height of one row.
        val lineOneHeight: Int = dp2px(context, 40.0f).toInt()

        val lineList = listOf(vdc_ll_one, vdc_ll_two, vdc_ll_three, vdc_ll_four, vdc_ll_five, vdc_ll_six)
        /**
         * 动画显示/隐藏日历
         */
        if (iIndex in 1..6) {
            lineList.forEachIndexed { index, linearLayout ->
                animationHeight(linearLayout, lineOneHeight, if (iIndex == index + 1) lineOneHeight else 0)
            }
        }else{
            lineList.forEachIndexed { _, linearLayout ->
                animationHeight(linearLayout, linearLayout.measuredHeight, lineOneHeight)
            }
        }
        /**
         * 展示合并按钮动画
         */
        if (iIndex > 0) {
            rotateZhanKaiImg(false)
            animationHeight(flContainer, flContainer.measuredHeight, lineOneHeight)
        } else {
            rotateZhanKaiImg(true)
            animationHeight(flContainer, flContainer.measuredHeight, lineOneHeight * (dateArray.size / 7))
        }

        // Every call flips bSpread, whether it expands or collapses.
        bSpread = !bSpread
    }

    /**
     * 展开收起按钮旋转动画
     * true:表示向下
     */
    private fun rotateZhanKaiImg(bIsShow: Boolean) {
        val start: Float
        val end: Float
        // True turns the arrow from 0° to 180°, false turns it back; fillAfter keeps the final
        // angle.
        if (bIsShow) {
            start = 0f
            end = 180f
        } else {
            start = 180f
            end = 0f
        }
        //创建旋转动画并设置部分属性：
        val rotateAnimation = RotateAnimation(start, end, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotateAnimation.fillAfter = true   //动画结束后，使其保持动画结束时的状态
        rotateAnimation.duration = 300     //设置动画时间
        rotateAnimation.interpolator = LinearInterpolator()  //设置插值器 匀速

        //开始动画
        ivZhanKai.startAnimation(rotateAnimation)
    }

    /**
     * 设置日历天数
     */
    fun getDaysOfMonth(iYear: Int, iMonth: Int): Int {
        // Months outside 1..12 give 0, so the current-month loop adds no days for them.
        return when (iMonth) {
            1 -> 31
            2 -> if (isLeapYear(iYear)) 29 else 28
            3 -> 31
            4 -> 30
            5 -> 31
            6 -> 30
            7 -> 31
            8 -> 31
            9 -> 30
            10 -> 31
            11 -> 30
            12 -> 31
            else -> 0
        }
    }

    /**
     * 是否闰年
     */
    fun isLeapYear(iYear: Int): Boolean {
        // Gregorian rule: century years are leap only when divisible by 400 (1900 no, 2000 yes),
        // other years when divisible by 4 (2024 yes).
        if (iYear % 100 == 0) {
            if (iYear % 400 == 0) {
                return true
            }
        } else {
            if (iYear % 4 == 0) {
                return true
            }
        }
        return false
    }
}
