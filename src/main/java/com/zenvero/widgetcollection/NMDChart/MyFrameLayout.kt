/*
 * A FrameLayout whose measured width is whatever setSelfWidth last stored, whatever the parent's
 * width spec says, while its height follows the height spec. setSelfWidth stores the width and
 * remeasures at once with the current height.
 */
package com.zenvero.widgetcollection.NMDChart

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class MyFrameLayout : FrameLayout {
    private var iWidth : Int = 0

    constructor(context: Context) : super(context)
    constructor(context: Context,attributeSet: AttributeSet) : super(context,attributeSet)
    constructor(context: Context,attributeSet: AttributeSet,defStyleAttr:Int) : super(context,attributeSet,defStyleAttr)

    fun setSelfWidth(width: Int){
        iWidth = width
        // Uses the current laid-out height, which is 0 before the first layout.
        measure(MeasureSpec.makeMeasureSpec(iWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The result is discarded; the width always comes from iWidth.
        getMySize(widthMeasureSpec)
        val heightSize = getMySize(heightMeasureSpec)


        // iWidth stays 0 until setSelfWidth is called.
        setMeasuredDimension(iWidth,heightSize)
    }

    private fun getMySize(measureSpec: Int): Int {
        val mode = MeasureSpec.getMode(measureSpec)
        var size = 0
        val mSize = MeasureSpec.getSize(measureSpec)
        when (mode) {
            MeasureSpec.EXACTLY -> size = mSize
            MeasureSpec.AT_MOST -> size = mSize
            // An unbounded height spec yields a height of 0.
            MeasureSpec.UNSPECIFIED -> size = 0
        }
        return size
    }
}
