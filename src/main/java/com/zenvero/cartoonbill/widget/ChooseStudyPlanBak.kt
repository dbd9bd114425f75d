/*
 * A horizontal ruler of tick columns picks one value from a list, and every label shows five times
 * the stored value. setStartTimeLimit fills llContainer with a left spacer, filler ticks below the
 * first value, one tick per list value and a right spacer. The layout is arranged so that
 * scrolling by k tick widths brings the k-th value to the scroller's centre. When the scroller
 * reports IDLE, the listener snaps to the nearest tick, writes its index through isSelectedIndex
 * and shows that value in tvSelectedTime. The index itself lives in whatever Int property was
 * passed to bind or setProperty.
 */
package com.zenvero.cartoonbill.widget

import ai.spirits.bamboo.android.R

import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.cyralor.core.utils.UIUtils

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty

class ChooseStudyPlanBak : ConstraintLayout {

    lateinit var hsvTimeScroller: ScrollListenerHorizontalScrollView
    lateinit var llContainer: LinearLayout
    /**
     * Half the scroller width in px, recomputed on each setStartTimeLimit call; it sizes both end
     * spacers.
     */
    var iHalfScrollViewWidth = 0

    lateinit var tvSelectedTime: TextView
    var iShowRectWidth = 0
    /**
     * Width of one tick column in dp; each use converts it with dp2px, so the column width, filler
     * count and snap step all follow from it.
     */
    var fLittleViewWidth: Float = 60f

    /**
     * Reads and writes go through Binding to the bound property; the default 0 applies while none
     * is bound.
     */
    var isSelectedIndex by Binding(0)
    private var property: KMutableProperty0<Int>? = null

    /**
     * Values behind the real ticks, in column order; the IDLE snap indexes into it by tick
     * position.
     */
    var arrTime: ArrayList<Int> = arrayListOf()
    fun setStartTimeLimit(arr: ArrayList<Int>) {
        // Before the first measure pass the width is 0, so half the screen width less 25 dp serves
        // as an estimate.
        if (hsvTimeScroller.measuredWidth == 0) {
            iHalfScrollViewWidth = UIUtils.getScreenWidth(context).div(2) - UIUtils.dp2px(25f).toInt()
        } else {
            iHalfScrollViewWidth = hsvTimeScroller.measuredWidth.div(2)
        }
        llContainer.removeAllViews()
        arrTime.removeAll(arrTime)
        // arr must not be empty, because first() and arrTime[0] below throw on an empty list.
        arrTime.addAll(arr)

        // Half the scroller minus half a tick, so the first real tick's centre lands at
        // iHalfScrollViewWidth when scrollX is 0.
        val iSelfWidth = iHalfScrollViewWidth - (UIUtils.dp2px(fLittleViewWidth / 2))
        val param = LinearLayout.LayoutParams(iSelfWidth.toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        val arrayListOf = arrayListOf<Int>()
        val iOverWidth = iSelfWidth / UIUtils.dp2px(fLittleViewWidth)
        // Labels below the first real value fill the left gap. For example, half width 540 px and
        // a 180 px tick give iSelfWidth 450 and iOverWidth 2.5. With a first value of 10, the loop
        // adds 8 and 9, shown as 40 and 45.
        val iStart = arrTime.first() - iOverWidth.toInt() + 1
        for (i in iStart..arrTime.first()) {
            arrayListOf.add(i - 1)
        }


        // 判断填充数据数组是否超长
        if (iSelfWidth >= (arrayListOf.size) * UIUtils.dp2px(fLittleViewWidth)) {
            // The filler count is iOverWidth rounded down, so this spacer takes the leftover. In
            // the 540/180 px example, 450 minus two fillers of 180 leaves 90, and the first real
            // tick starts at 450.
            val view = TextView(context)
            view.layoutParams = LinearLayout.LayoutParams((iSelfWidth - (arrayListOf.size) * UIUtils.dp2px(fLittleViewWidth)).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
            llContainer.addView(view)
        }

        // Filler ticks only pad the left and are not in arrTime; scroll offset 0 already maps to
        // arrTime[0].
        arrayListOf.forEach {
            addView(it)
        }

        arrTime.forEach { iTime ->
            addView(iTime)
        }

        // A trailing spacer of the same width lets the last real tick scroll to the centre.
        val view = TextView(context)
        view.layoutParams = param
        llContainer.addView(view)
        // Resets the view to index 0, matching the label set below; isSelectedIndex is not written
        // here.
        hsvTimeScroller.smoothScrollTo(0, 0)
        // 外部传入开始数据
        tvSelectedTime.text = (arrTime[0] * 5).toString()
    }

    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.view_choose_study_limite_bak, this)
        tvSelectedTime = findViewById(R.id.tvSelectedTime)
        hsvTimeScroller = findViewById(R.id.hsvTimeScroller)
        llContainer = findViewById(R.id.llContainer)
        hsvTimeScroller.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
            }
        })
        hsvTimeScroller.setOnScrollStateChangedListener {
            when (it) {
                ScrollListenerHorizontalScrollView.ScrollType.IDLE -> {
                    // The settled offset in px, divided by the tick width in px, gives a
                    // fractional tick index.
                    val fPoint = hsvTimeScroller.scrollX.div(UIUtils.dp2px(fLittleViewWidth))
                    var iPoint = fPoint.toInt()
                    // This rounds up from a fractional part of 0.5. For example, scrollX 261 with
                    // a 180 px tick gives 1.45, and 14.5 % 10 = 4.5, so the snap stays at tick 1.
                    if (fPoint * 10 % 10 >= 5) {
                        iPoint++
                    }
                    // Keeps the index inside arrTime after rounding up.
                    iPoint = iPoint.coerceAtMost(arrTime.size - 1)
                    // Scrolling by whole tick widths puts the chosen tick's centre at the
                    // scroller's centre.
                    hsvTimeScroller.smoothScrollTo(UIUtils.dp2px(fLittleViewWidth).toInt() * iPoint, 0)
                    // Goes through Binding, so it only sticks if a property is bound.
                    isSelectedIndex = iPoint
                    // Reads the index back through Binding, so the label follows the bound
                    // property's value.
                    tvSelectedTime.text = (arrTime[isSelectedIndex] * 5).toString()
                    Log.i("ScrollX", "${hsvTimeScroller.scrollX}")
                }
                else -> {
                }
            }
        }
    }

    /**
     * Same setup as the one-argument constructor; Android's layout inflater uses this form for
     * views declared in XML.
     */
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        inflate(getContext(), R.layout.view_choose_study_limite_bak, this)
        tvSelectedTime = findViewById(R.id.tvSelectedTime)
        hsvTimeScroller = findViewById(R.id.hsvTimeScroller)
        llContainer = findViewById(R.id.llContainer)
        hsvTimeScroller.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
            }
        })
        hsvTimeScroller.setOnScrollStateChangedListener {
            when (it) {
                ScrollListenerHorizontalScrollView.ScrollType.IDLE -> {
                    val fPoint = hsvTimeScroller.scrollX.div(UIUtils.dp2px(fLittleViewWidth))
                    var iPoint = fPoint.toInt()
                    if (fPoint * 10 % 10 >= 5) {
                        iPoint++
                    }
                    iPoint = iPoint.coerceAtMost(arrTime.size - 1)
                    hsvTimeScroller.smoothScrollTo(UIUtils.dp2px(fLittleViewWidth).toInt() * iPoint, 0)
                    isSelectedIndex = iPoint
                    tvSelectedTime.text = (arrTime[isSelectedIndex] * 5).toString()
                    Log.i("ScrollX", "${hsvTimeScroller.scrollX}")
                }
                else -> {
                }
            }
        }
    }

    /**
     * Same setup again, with a default style attribute passed on to ConstraintLayout.
     */
    constructor(context: Context, attributeSet: AttributeSet, style: Int) : super(context, attributeSet, style) {
        inflate(getContext(), R.layout.view_choose_study_limite_bak, this)
        tvSelectedTime = findViewById(R.id.tvSelectedTime)
        hsvTimeScroller = findViewById(R.id.hsvTimeScroller)
        llContainer = findViewById(R.id.llContainer)
        hsvTimeScroller.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
            }
        })
        hsvTimeScroller.setOnScrollStateChangedListener {
            when (it) {
                ScrollListenerHorizontalScrollView.ScrollType.IDLE -> {
                    val fPoint = hsvTimeScroller.scrollX.div(UIUtils.dp2px(fLittleViewWidth))
                    var iPoint = fPoint.toInt()
                    if (fPoint * 10 % 10 >= 5) {
                        iPoint++
                    }
                    iPoint = iPoint.coerceAtMost(arrTime.size - 1)
                    hsvTimeScroller.smoothScrollTo(UIUtils.dp2px(fLittleViewWidth).toInt() * iPoint, 0)
                    isSelectedIndex = iPoint
                    tvSelectedTime.text = (arrTime[isSelectedIndex] * 5).toString()
                    Log.i("ScrollX", "${hsvTimeScroller.scrollX}")
                }
                else -> {
                }
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // 这里获取现实view宽度
        iShowRectWidth = right - left
        super.onLayout(changed, left, top, right, bottom)
    }

    /**
     * This must be called for isSelectedIndex to keep a value; setProperty assigns the same field.
     */
    fun bind(property0: KMutableProperty0<Int>) {
        this.property = property0
    }

    /**
     * Delegate that forwards to property. With none set, getValue returns default and setValue
     * drops the value.
     */
    inner class Binding(val default: Int) : ReadWriteProperty<Any, Int> {
        override fun getValue(thisRef: Any, property0: KProperty<*>): Int {
            return getProperty()?.get() ?: default
        }

        override fun setValue(thisRef: Any, property0: KProperty<*>, value: Int) {
            getProperty()?.set(value)
        }

    }

    fun getProperty(): KMutableProperty0<Int>? {
        return property
    }

    fun setProperty(property: KMutableProperty0<Int>?) {
        this.property = property
    }

    /**
     * Takes an Int and adds to llContainer, not to this layout, unlike ViewGroup.addView. Each
     * column is fLittleViewWidth dp wide. Its top half, weight 1, centres a 3 × 8 dp line, and its
     * bottom half, also weight 1, shows iPoint × 5 at 14 sp, so 9 shows 45.
     */
    fun addView(iPoint: Int) {
        val llParent = LinearLayout(context)
        llParent.layoutParams = LinearLayout.LayoutParams(UIUtils.dp2px(fLittleViewWidth).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        llContainer.addView(llParent)
        llParent.gravity = Gravity.CENTER_HORIZONTAL
        llParent.orientation = LinearLayout.VERTICAL

        val rlLineStain = RelativeLayout(context)
        val paramsStain = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
        paramsStain.weight = 1f
        rlLineStain.layoutParams = paramsStain
        llParent.addView(rlLineStain)

        val viewLine = TextView(context)
        val param = RelativeLayout.LayoutParams(UIUtils.dp2px(3f).toInt(), UIUtils.dp2px(8f).toInt())
        param.addRule(RelativeLayout.CENTER_IN_PARENT)
        viewLine.layoutParams = param
        viewLine.background = context.getDrawable(R.drawable.shape_custom_little_ver_line)
        rlLineStain.addView(viewLine)

        val tvText = TextView(context)
        val param2 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0)
        param2.weight = 1f
        tvText.layoutParams = param2
        tvText.text = (iPoint * 5).toString()
        tvText.textSize = 14f
        tvText.setTextColor(context.getColor(R.color.c41197F))
        tvText.gravity = Gravity.CENTER
        llParent.addView(tvText)
    }
}
