package com.zenvero.cartoonbill.widget

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

/**
 * HorizontalScrollView that reports its scroll state. A drag reports TOUCH_SCROLL. After the finger
 * lifts, scrollX is checked every 50 ms on the handler given to setHandler: FLING while it still
 * moves, then IDLE once, when it has stopped. Nothing is checked until setHandler is called.
 */
class ScrollListenerHorizontalScrollView(context: Context, attrs: AttributeSet) :
    HorizontalScrollView(context, attrs) {

    enum class ScrollType { IDLE, TOUCH_SCROLL, FLING }

    fun interface ScrollViewListener {
        fun onScrollChanged(scrollType: ScrollType)
    }

    private var mHandler: Handler? = null
    private var mListener: ScrollViewListener? = null
    // scrollX at the previous check
    private var iLastScrollX = 0

    private val checkScroll = object : Runnable {
        override fun run() {
            if (scrollX == iLastScrollX) {
                mListener?.onScrollChanged(ScrollType.IDLE)
                return
            }
            iLastScrollX = scrollX
            mListener?.onScrollChanged(ScrollType.FLING)
            mHandler?.postDelayed(this, 50)
        }
    }

    fun setHandler(handler: Handler) {
        mHandler = handler
    }

    fun setOnScrollStateChangedListener(listener: ScrollViewListener) {
        mListener = listener
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_MOVE -> {
                mHandler?.removeCallbacks(checkScroll)
                mListener?.onScrollChanged(ScrollType.TOUCH_SCROLL)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                mHandler?.removeCallbacks(checkScroll)
                iLastScrollX = scrollX
                mHandler?.postDelayed(checkScroll, 50)
            }
        }
        return super.onTouchEvent(ev)
    }
}
