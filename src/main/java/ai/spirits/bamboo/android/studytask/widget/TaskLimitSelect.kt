/*
 * Builds a horizontal time ruler: a scroller holds one column per value, each a fixed number of dp
 * wide, with a short tick mark on top and the value's number below. setStartTimeLimit fills the
 * row and pads both ends with empty spacers so that the first and last ticks can reach the middle
 * of the scroller. When scrolling stops, the listener rounds the offset to the nearest column,
 * snaps to it and, if setHandler was called first, sends that column's index to the handler. bind
 * and Binding expose an external Int property as a delegate.
 */
package ai.spirits.bamboo.android.studytask.widget

import ai.spirits.bamboo.android.R
import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenvero.cartoonbill.widget.ScrollListenerHorizontalScrollView
import com.cyralor.core.utils.UIUtils
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty

/**
 * All three constructors run the same setup, so a change to the snap logic has to be made in each
 * of them.
 */
class TaskLimitSelect : ConstraintLayout {
    var iShowRectWidth: Int = 0
    lateinit var hsvTimeScroller: ScrollListenerHorizontalScrollView
    lateinit var llContainer: LinearLayout
    /**
     * Every pixel offset in this class is a multiple of this width after dp2px, so changing it
     * changes how scroll offsets map to indices.
     */
    var fLittleViewWidth: Float = 40f // 单位dp
    /**
     * Holds a copy of the list last passed to setStartTimeLimit, and is replaced on each call.
     */
    var arrTime: ArrayList<Int> = ArrayList()
    /**
     * This is the scroller's half width in pixels, which sets the width of each end spacer.
     */
    var iHalfScrollViewWidth: Int = 0
    /**
     * This is optional: the snap code checks isInitialized, so snapping works without it and only
     * skips the message.
     */
    lateinit var mHandler: Handler

    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.view_choose_task_limite, this)
        hsvTimeScroller = findViewById(R.id.hsvTimeScroller)
        llContainer = findViewById(R.id.llContainer)
        // This handler only calls the default handleMessage, so any message the scroller sends to
        // it has no effect here.
        hsvTimeScroller.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
            }
        })
        hsvTimeScroller.setOnScrollStateChangedListener(object : ScrollListenerHorizontalScrollView.ScrollViewListener {
            override fun onScrollChanged(scrollType: ScrollListenerHorizontalScrollView.ScrollType) {
                when (scrollType) {
                    ScrollListenerHorizontalScrollView.ScrollType.IDLE -> {
                        // Snap to the nearest tick once scrolling stops
                        var scrollerX = hsvTimeScroller.scrollX.toFloat()
                        // The offset becomes a fractional column count. Example: scrollX 130 px
                        // with an 80 px column gives 1.625.
                        scrollerX /= (UIUtils.dp2px(fLittleViewWidth))
                        var scrollerY = scrollerX.toInt()
                        val xishu = 10
                        // Multiplying by 10 and taking modulo 10 tests whether the fraction is at
                        // least 0.5. For 1.625, 16.25 % 10 = 6.25, so the index rounds up from 1
                        // to 2 and the scroller snaps to 160 px.
                        if (scrollerX * xishu % xishu >= 5) {
                            scrollerY++
                        }
                        hsvTimeScroller.smoothScrollTo(((UIUtils.dp2px(fLittleViewWidth)).toInt()) * scrollerY, 0)
                        // smoothScrollTo animates, so the value logged here can still be the
                        // offset from before the snap.
                        Log.i("ScrollX", hsvTimeScroller.scrollX.toString())
                        // The message's obj is the column index, not the value itself. Because of
                        // the leading spacer, index i is the tick for arrTime[i].
                        if (::mHandler.isInitialized) {
                            val msg = Message()
                            msg.what = 1
                            msg.obj = scrollerY
                            mHandler.sendMessage(msg)
                        }
                    }
                    else -> {
                    }
                }
            }

        })
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(getContext(), R.layout.view_choose_task_limite, this)
        hsvTimeScroller = findViewById(R.id.hsvTimeScroller)
        llContainer = findViewById(R.id.llContainer)
        hsvTimeScroller.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
            }
        })
        hsvTimeScroller.setOnScrollStateChangedListener(object : ScrollListenerHorizontalScrollView.ScrollViewListener {
            override fun onScrollChanged(scrollType: ScrollListenerHorizontalScrollView.ScrollType) {
                when (scrollType) {
                    ScrollListenerHorizontalScrollView.ScrollType.IDLE -> {
                        // Snap to the nearest tick once scrolling stops
                        var scrollerX = hsvTimeScroller.scrollX.toFloat()
                        scrollerX /= (UIUtils.dp2px(fLittleViewWidth))
                        var scrollerY = scrollerX.toInt()
                        val xishu = 10
                        if (scrollerX * xishu % xishu >= 5) {
                            scrollerY++
                        }
                        hsvTimeScroller.smoothScrollTo(((UIUtils.dp2px(fLittleViewWidth)).toInt()) * scrollerY, 0)
                        Log.i("ScrollX", hsvTimeScroller.scrollX.toString())
                        if (::mHandler.isInitialized) {
                            val msg = Message()
                            msg.what = 1
                            msg.obj = scrollerY
                            mHandler.sendMessage(msg)
                        }
                    }
                    else -> {
                    }
                }
            }

        })
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflate(getContext(), R.layout.view_choose_task_limite, this)
        hsvTimeScroller = findViewById(R.id.hsvTimeScroller)
        llContainer = findViewById(R.id.llContainer)
        hsvTimeScroller.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
            }
        })
        hsvTimeScroller.setOnScrollStateChangedListener(object : ScrollListenerHorizontalScrollView.ScrollViewListener {
            override fun onScrollChanged(scrollType: ScrollListenerHorizontalScrollView.ScrollType) {
                when (scrollType) {
                    ScrollListenerHorizontalScrollView.ScrollType.IDLE -> {
                        // Snap to the nearest tick once scrolling stops
                        var scrollerX = hsvTimeScroller.scrollX.toFloat()
                        scrollerX /= (UIUtils.dp2px(fLittleViewWidth))
                        var scrollerY = scrollerX.toInt()
                        val xishu = 10
                        if (scrollerX * xishu % xishu >= 5) {
                            scrollerY++
                        }
                        hsvTimeScroller.smoothScrollTo(((UIUtils.dp2px(fLittleViewWidth)).toInt()) * scrollerY, 0)
                        Log.i("ScrollX", hsvTimeScroller.scrollX.toString())
                        if (::mHandler.isInitialized) {
                            val msg = Message()
                            msg.what = 1
                            msg.obj = scrollerY
                            mHandler.sendMessage(msg)
                        }
                    }
                    else -> {
                    }
                }
            }

        })
    }

    fun setStartTimeLimit(arrStartTimeLimit: ArrayList<Int>) {
        // measuredWidth is 0 before the first measure pass. In that case half the screen width
        // minus 25 dp is used as an estimate.
        if (hsvTimeScroller.measuredWidth == 0) {
            iHalfScrollViewWidth = UIUtils.getScreenWidth(context) / 2 - (UIUtils.dp2px(25f)).toInt()
        } else {
            iHalfScrollViewWidth = hsvTimeScroller.measuredWidth / 2
        }
        // Both the views and arrTime are cleared first, so repeated calls replace the row instead
        // of adding to it.
        llContainer.removeAllViews()
        arrTime.removeAll(arrTime)
        arrTime.addAll(arrStartTimeLimit)
        // The spacer is half the scroller width minus half a column, so at scrollX 0 the first
        // tick's centre sits in the middle. Example: 540 px half width and an 80 px column give
        // 500 px.
        var iHalfLittleW: Float = (iHalfScrollViewWidth - UIUtils.dp2px(fLittleViewWidth / 2)).toFloat()
        // Both spacers share this params object. The -1 height is MATCH_PARENT.
        var littleWidthParam = LinearLayout.LayoutParams(iHalfLittleW.toInt(), -1)
        var morePrepare = iHalfLittleW / UIUtils.dp2px(fLittleViewWidth)
        var frontTimePrepare = ArrayList<Int>()
        // first() throws NoSuchElementException on an empty list, so the list passed in must have
        // at least one value.
        var frontTiemTemp = arrTime.first() - morePrepare.toInt()
        for (i in frontTiemTemp..arrTime.first()) {
            frontTimePrepare.add(i-1)
        }
        var occupyingID1 = TextView(context)
        occupyingID1.layoutParams = littleWidthParam
        llContainer.addView(occupyingID1)
        for (i in arrTime) {
            addView(i)
        }
        var occupyingID2 = TextView(context)
        occupyingID2.layoutParams = littleWidthParam
        llContainer.addView(occupyingID2)
        // Going back to 0 puts the first value under the centre. This may not send a message to
        // mHandler, since sending happens only when the scroller reports IDLE.
        hsvTimeScroller.smoothScrollTo(0, 0)
    }

    var property: KMutableProperty0<Int>? = null

    inner class Binding(val default: Int) : ReadWriteProperty<Any, Int> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Int {
            // Reads go through to the bound property, or return default if bind has not been
            // called yet.
            return this@TaskLimitSelect.property?.get() ?: default
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Int) {
            // Without a bound property this write is silently dropped.
            this@TaskLimitSelect.property?.set(value)
        }
    }

    fun bind(property: KMutableProperty0<Int>) {
        this.property = property
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // This is the view's own width, stored before the children are laid out.
        iShowRectWidth = right - left
        super.onLayout(changed, left, top, right, bottom)
    }

    fun setHandler(handler: Handler) {
        this.mHandler = handler
    }

    /**
     * Converts a column index to pixels with the same truncated column width that the snap uses,
     * so an index from the handler scrolls back to the same tick.
     */
    fun ScrollToTimePosition(iPosition: Int) {
        hsvTimeScroller.smoothScrollTo(iPosition * UIUtils.dp2px(fLittleViewWidth).toInt(),0)

    }
    /**
     * Builds one column for a value. It is private and takes an Int, so it does not override
     * ViewGroup.addView.
     */
    private fun addView (timeValue: Int) {
        var linearLayout = LinearLayout(context)
        linearLayout.layoutParams = LinearLayout.LayoutParams(UIUtils.dp2px(fLittleViewWidth).toInt(),-1)
        llContainer.addView(linearLayout)
        linearLayout.gravity = Gravity.CENTER_HORIZONTAL
        linearLayout.orientation = LinearLayout.VERTICAL
        var relativeLayout = RelativeLayout(context)
        // This half and the number below each take weight 1, so the tick and the label split the
        // column height equally.
        relativeLayout.layoutParams = LinearLayout.LayoutParams(-1,0).also { it.weight = 1f }
        linearLayout.addView(relativeLayout)
        var lineText = TextView(context)
        // A tick mark 2 dp by 4 dp, centred in the upper half.
        lineText.layoutParams = RelativeLayout.LayoutParams(UIUtils.dp2px(2f).toInt(),UIUtils.dp2px(4f).toInt()).also { it.addRule(RelativeLayout.CENTER_IN_PARENT)  }
        lineText.background = context.getDrawable(R.drawable.shape_custom_little_ver_line)
        relativeLayout.addView(lineText)
        var numText = TextView(context)
        numText.layoutParams = LinearLayout.LayoutParams(-2,0).also { it.weight = 1f }
        numText.text = timeValue.toString()
        numText.textSize = 12f
        numText.setTextColor(context.getColor(R.color.c41197F))
        numText.gravity = Gravity.CENTER
        linearLayout.addView(numText)
    }
}
