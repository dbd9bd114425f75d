/*
 * Hosts a sideways-scrolling line chart built from the view_charts_dev_ctl layout: a
 * HorizontalScrollView holds a frame layout that holds a LineContainerCanvas. reloadAllData fills
 * the canvas's lineDataArray from the data source, and addData and clearData change one line. Each
 * change resizes the frame to the largest x plus both insets before repainting at the current
 * scroll offset. Every scroll change is passed to the data source's onScrolledChanged, while the
 * canvas repaints only after the offset drifts more than 200 px from its selfScrollX.
 */
package com.zenvero.widgetcollection.NMDChart

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.expand.dp2px
import ai.spirits.bamboo.android.expand.getScreenWidth

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.RelativeLayout
import kotlin.math.abs

class ZoomLineChartInDevCtl : RelativeLayout {

    var contentInsetLeft: Int = 0
    var contentInsetRight: Int = 0

    lateinit var scrollview: HorizontalScrollView
    lateinit var fChartContainer: FrameLayout
    lateinit var container: LineContainerCanvas

    var showContentWidth: Int = 0

    /**
     * All three constructors repeat this setup and differ only in the superclass call.
     */
    constructor(context: Context) : super(context){
        inflate(context, R.layout.view_charts_dev_ctl,this)
        scrollview = findViewById(R.id.horizontalScrollView)
        fChartContainer = findViewById(R.id.flChartContainer)

        container = LineContainerCanvas(getContext())
        fChartContainer.addView(container)

        // Redraw the canvas only once the scroll position has moved far enough
        scrollview.setOnScrollChangeListener { view, scrollX , scrollY, oldScrollX, oldScrollY ->
            if (abs((scrollX-container.selfScrollX)) > 200){
                container.selfScrollX = scrollX
                container.invalidate()
            }
            // Runs on every scroll event, including ones that do not repaint, so the data source
            // sees each offset.
            container.dataSource.onScrolledChanged(scrollX,scrollY)
        }
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context,attributeSet){
        inflate(context, R.layout.view_charts_dev_ctl,this)

        scrollview = findViewById(R.id.horizontalScrollView)
        fChartContainer = findViewById(R.id.flChartContainer)

        container = LineContainerCanvas(getContext())
        fChartContainer.addView(container)

        scrollview.setOnScrollChangeListener { view, scrollX, scrollY, oldScrollX, oldScrollY ->
            if (abs((scrollX-container.selfScrollX)) > 200){
                container.selfScrollX = scrollX
                container.invalidate()
            }
            container.dataSource.onScrolledChanged(scrollX,scrollY)
        }
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context,attributeSet, defStyleAttr){
        inflate(context, R.layout.view_charts_dev_ctl,this)
        scrollview = findViewById(R.id.horizontalScrollView)
        fChartContainer = findViewById(R.id.flChartContainer)

        container = LineContainerCanvas(getContext())
        fChartContainer.addView(container)

        scrollview.setOnScrollChangeListener { view, scrollX, scrollY, oldScrollX, oldScrollY ->
            if (abs((scrollX-container.selfScrollX)) > 200){
                container.selfScrollX = scrollX
                container.invalidate()
            }
            container.dataSource.onScrolledChanged(scrollX,scrollY)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Net width is the view width less 20 dp; at density 3, a 1080 px view gives 1080 - 120 +
        // 60 = 1020.
        showContentWidth = (r-l-dp2px(context,40.0f)+dp2px(context,20.0f)).toInt()

        // Canvas width is fixed at three scroll-view widths and reapplied on every layout pass,
        // independent of the frame width set by resizeFrameLayout.
        container.layoutParams = FrameLayout.LayoutParams(scrollview.width*3, ViewGroup.LayoutParams.MATCH_PARENT)

        super.onLayout(changed, l, t, r, b)
    }

    fun setDataSource(ds: LineContainerCanvasDataSource){
        container.dataSource = ds
    }

    fun reloadAllData(){
        container.lineDataArray.clear()
        var maxXValue = 0

        val arrLine = container.dataSource.numbersOfLine()
        if (arrLine > 0){
            for (i in 0 until arrLine){
                // A line with a count of zero or less still gets an empty list, so list positions
                // match line indexes.
                val lineData = container.dataSource.datasOfLine(i)
                val arrLineData = ArrayList<DrawLineData>()
                if (lineData > 0){
                    for (index in 0 until lineData){
                        val data = container.dataSource.pointOfData(i,index)
                        arrLineData.add(data)
                        maxXValue = Math.max(data.x,maxXValue)
                    }
                }

                container.lineDataArray.add(arrLineData)
            }
        }

        // With no points the frame is only the two insets wide.
        resizeFrameLayout(maxXValue)

        container.xAxisInterval = container.dataSource.xAxisInterval(1f)
        reDraw()
    }

    fun addData(lineIndex: Int){
        // Indexes at or past the loaded line count are ignored rather than throwing.
        if (lineIndex >= container.lineDataArray.size) return

        // The data source must supply the point at the line's current size.
        val index = container.lineDataArray[lineIndex].size
        val data = container.dataSource.pointOfData(lineIndex,index)
        container.lineDataArray[lineIndex].add(data)
        // The frame only grows here: a 1200 px frame with insets of 40 each gives a limit of 1120,
        // and x 1500 resizes to max(1500, screen - 80) + 80, which is 1580 on a 1080 px screen.
        if (data.x > (fChartContainer.width-contentInsetLeft-contentInsetRight)){
            val maxXValue = Math.max(data.x,getScreenWidth(context)-contentInsetLeft-contentInsetRight)
            resizeFrameLayout(maxXValue)
        }
        reDraw()
    }

    fun clearData(lineIndex: Int){
        container.lineDataArray[lineIndex].clear()
        // Shrinks to the widest remaining line, at least one screen of content. The clamp stops
        // wide insets giving a negative width.
        var maxXValue = getScreenWidth(context) - contentInsetLeft - contentInsetRight
        for (line in container.lineDataArray) for (data in line) maxXValue = Math.max(data.x,maxXValue)
        resizeFrameLayout(Math.max(0,maxXValue))
        reDraw()
    }

    fun reDraw(){
        // Syncing selfScrollX restarts the listener's 200 px threshold from the current offset;
        // postInvalidate allows calls from off the UI thread.
        container.selfScrollX = scrollview.scrollX
        container.postInvalidate()
    }

    fun resizeFrameLayout(width: Int) {
        // Posted to the frame's queue, so the insets are read when it runs; the layout params and
        // setSelfWidth get the same width.
        findViewById<MyFrameLayout>(R.id.flChartContainer).post{
            val w = width + ( contentInsetLeft + contentInsetRight )
            val layoutParams = fChartContainer.layoutParams
            layoutParams.width = w
            fChartContainer.layoutParams = layoutParams
            findViewById<MyFrameLayout>(R.id.flChartContainer).setSelfWidth(w)
        }
    }

    fun setContentInset(left: Int, right: Int){
        contentInsetLeft = left
        contentInsetRight = right
        // Only the left inset goes to the canvas, and nothing is resized or redrawn until the next
        // data change.
        container.contantInsetLeft = left
    }
}
