/*
 * Shows a horizontally scrollable ruler of time items and snaps the scroll to whole items once
 * scrolling goes idle. setStartTimeLimit copies the values into arrTime and builds one row with
 * generateView: leading placeholder items first, then one item per value. When the scroll view
 * reports IDLE, the listener rounds scrollX to the nearest item, scrolls there, stores the index
 * in isSelectedIndex and shows that entry times five in tvSelectedTime. isSelectedIndex has no
 * storage of its own; it reads and writes whatever property was passed to bind.
 */
package com.zenvero.cartoonbill.widget

import ai.spirits.bamboo.android.R

import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.cyralor.core.utils.UIUtils

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty

class ChooseStudyPlanTestFrameLayout : ConstraintLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    )

    var property: KMutableProperty0<Int>? = null
    /**
     * Width of one item in dp. Every size and snap calculation converts it with dp2px, so changing
     * it rescales the items, the placeholders and the snapping together.
     */
    var fLittleViewWidth = 60F
    var iHalfScrollViewWidth: Int = 0
    var tvSelectedTime: TextView
    var hsvTimeScroller: ScrollListenerHorizontalScrollView
    var flContainer: FrameLayout
    var iShowRectWidth: Int = 0
    /**
     * Delegated to Binding. Until bind is called, writes are discarded and reads return 0.
     */
    var isSelectedIndex: Int by Binding(0)
    var arrTime: ArrayList<Int> = arrayListOf()

    init {
        inflate(context, R.layout.view_choose_study_limite, this)
        tvSelectedTime = findViewById(R.id.tvSelectedTime)
        hsvTimeScroller = findViewById(R.id.hsvTimeScroller)
        flContainer = findViewById(R.id.flContainer)

        hsvTimeScroller.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
            }
        })
        hsvTimeScroller.setOnScrollStateChangedListener(object :
            ScrollListenerHorizontalScrollView.ScrollViewListener {
            override fun onScrollChanged(scrollType: ScrollListenerHorizontalScrollView.ScrollType) {
                when (scrollType) {
                    ScrollListenerHorizontalScrollView.ScrollType.IDLE -> {
                        // Snap to the nearest item once scrolling stops
                        val result =
                            hsvTimeScroller.getScrollX() / UIUtils.dp2px(fLittleViewWidth)
                        var index = result.toInt()
                        // Rounds half up using the first decimal digit. With items 180 px wide,
                        // scrollX 390 gives 2.17 and index 2, while scrollX 450 gives 2.5 and
                        // index 3.
                        if (result * 10 % 10 >= 5F) {
                            index++
                        }
                        hsvTimeScroller.smoothScrollTo(
                            (UIUtils.dp2px(fLittleViewWidth)
                                .toInt()) * index, 0
                        )
                        isSelectedIndex = index
                        // Reads back through the binding, so the entry shown is picked by the
                        // bound property's current value.
                        tvSelectedTime.text = (arrTime[isSelectedIndex] * 5).toString()
                        Log.i("ScrollX", hsvTimeScroller.getScrollX().toString())
                    }
                    else -> {

                    }
                }
            }
        })
    }

    fun setStartTimeLimit(arr: ArrayList<Int>) {
        // The scroller's measured width is 0 before it is measured, so half the screen width minus
        // 25 dp is used as an estimate instead.
        iHalfScrollViewWidth = if (hsvTimeScroller.measuredWidth == 0) {
            UIUtils.getScreenWidth(context) / 2 - UIUtils.dp2px(25F).toInt()
        } else {
            hsvTimeScroller.measuredWidth / 2
        }
        flContainer.removeAllViews()
        // Empties arrTime and then copies arr in. arr must be non-empty, because first() below
        // throws on an empty list.
        arrTime.removeAll(arrTime)
        arrTime.addAll(arr)
        // Number of leading placeholder items needed to fill half of the scroller
        val grayGenSize =
            ((iHalfScrollViewWidth - UIUtils.dp2px(fLittleViewWidth / 2)) / UIUtils.dp2px(
                fLittleViewWidth
            )) - 1
        val arrGray = arrayListOf<Int>()
        // Produces the truncated grayGenSize plus one placeholder values, running from first - n -
        // 1 up to first - 1. For example, half width 540 px and items 180 px give (540 - 90) / 180
        // - 1 = 1.5, so two placeholders; with a first value of 1 these are -1 and 0.
        for (i in (arrTime.first() - grayGenSize.toInt())..arrTime.first()) {
            arrGray.add(i - 1)
        }
        arrGray.size
        UIUtils.dp2px(fLittleViewWidth)
        flContainer.post {
            // Covers every real item after the first, plus a half-scroller margin on each side.
            // For example, 5 items of 180 px with a half width of 540 give 4 × 180 + 1080 = 1800
            // px.
            flContainer.layoutParams.width = ((arr.size - 1)
                    * UIUtils.dp2px(fLittleViewWidth) + iHalfScrollViewWidth * 2).toInt()
        }
        val bgCont = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        for (i in arrGray) {
            val grayView = generateView(i)
            bgCont.addView(grayView)
        }
        for (j in arrTime) {
            val timeView = generateView(j)
            bgCont.addView(timeView)
        }
        // Posted after the width change, so both run in that order on the view's message queue.
        flContainer.post {
            flContainer.addView(bgCont)
        }

    }

    fun bind(property0: KMutableProperty0<Int>) {
        this.property = property0
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Records the laid-out width before normal layout proceeds.
        iShowRectWidth = r - l
        super.onLayout(changed, l, t, r, b)
    }

    /**
     * Builds one column, one item wide and as tall as its parent. Weights split it evenly between
     * a tick area on top and a label below.
     */
    fun generateView(value: Int): LinearLayout {
        val cl = LinearLayout(context)
        cl.layoutParams = LinearLayout.LayoutParams(
            UIUtils.dp2px(fLittleViewWidth).toInt(),
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        cl.gravity = Gravity.CENTER_HORIZONTAL
        cl.orientation = LinearLayout.VERTICAL
        val ll1 = RelativeLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0
            ).apply {
                weight = 1.0f
            }
        }
        cl.addView(ll1)

        val v1 = TextView(context).apply {
            layoutParams =
                RelativeLayout.LayoutParams(
                    UIUtils.dp2px(3f).toInt(),
                    UIUtils.dp2px(8f).toInt()
                ).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
            background = context.getDrawable(R.drawable.shape_custom_little_ver_line)
        }
        ll1.addView(v1)
        val tv = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0
            ).apply {
                weight = 1.0f
            }

            // Only values above 1 get a label, shown as the value times five, so 4 becomes "20".
            // Smaller values, such as placeholders below a first value of 1, stay blank.
            if (value > 1) {
                text = (value * 5).toString()
            } else {
                text = ""
            }
            textSize = 14f
            setTextColor(context.getColor(R.color.c41197F))
            gravity = Gravity.CENTER

        }
        cl.addView(tv)
        return cl
    }

    /**
     * Forwards to the outer view's bound property. With nothing bound, getValue falls back to
     * default and setValue does nothing.
     */
    inner class Binding(val default: Int) : ReadWriteProperty<Any, Int> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Int {
            return this@ChooseStudyPlanTestFrameLayout.property?.get() ?: default
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Int) {
            this@ChooseStudyPlanTestFrameLayout.property?.set(value)
        }
    }

}
