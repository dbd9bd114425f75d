/*
 * Builds a horizontal time picker: setStartTimeLimit fills a scroll row with one fixed-width
 * column per value, each showing a tick and the value times five, with spacers at both ends so any
 * column can sit at the viewport's centre. When the scroller reports IDLE, each constructor's
 * listener rounds scrollX to the nearest column, scrolls there, stores the index in
 * isSelectedIndex and rewrites the selected label and the progress sentence. isSelectedIndex keeps
 * no value of its own; through Binding it reads and writes whatever property was passed to bind.
 * setStartTimeLimit must run after the scroller is measured, since the spacers are sized from its
 * width.
 */
package com.zenvero.cartoonbill.widget

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.expand.dateWithCurrectFormate
import ai.spirits.bamboo.android.expand.minusTwoDate
import android.content.Context
import android.os.Handler
import android.os.Message
import android.text.Html
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.cyralor.core.utils.UIUtils
import java.util.Date
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty

/**
 * All three constructors inflate the same layout and wire identical listeners, so a change to the
 * snapping logic has to be made in each of them.
 */
class ChooseStudyPlan : ConstraintLayout {

     /**
      * Minutes already spent, set in setStartTimeLimit; the remaining minutes are the selected
      * value times five minus this.
      */
     var iPassTime : Long = 0
    /**
     * Half of the scroller's measured width, captured in setStartTimeLimit and used to size the
     * end spacers.
     */
    var iHalfScrollViewWidth = 0
    /**
     * Delegates to Binding: until bind is called, reads give 0 and writes are discarded.
     */
    var isSelectedIndex by Binding(0)
    /**
     * Raw values from setStartTimeLimit; every label and sentence shows value * 5, so 6 reads as
     * 30.
     */
    var arrTime : ArrayList<Int> = arrayListOf()
    /**
     * Column width in dp, converted with dp2px at each use, so the snapping divisor and the column
     * layout params use the same width.
     */
    var fLittleViewWidth = 60f
    lateinit var tvSelectedTime : TextView
    lateinit var hsvTimeScroller :ScrollListenerHorizontalScrollView
    lateinit var llContainer : LinearLayout
    lateinit var tvStudyPlanLog :TextView
    constructor(context: Context) : super(context){
        inflate(context,R.layout.view_choose_study_limite_bak,this)
        tvSelectedTime = findViewById(R.id.tvSelectedTime)
        hsvTimeScroller = findViewById(R.id.hsvTimeScroller)
        llContainer = findViewById(R.id.llContainer)
        tvStudyPlanLog = findViewById(R.id.tvStudyPlanLog)
        hsvTimeScroller.setHandler(object : Handler(){
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
            }
        })
        // Only the IDLE state is handled; other scroll states fall into the empty else branch.
        hsvTimeScroller.setOnScrollStateChangedListener(object : ScrollListenerHorizontalScrollView.ScrollViewListener{
            override fun onScrollChanged(scrollType: ScrollListenerHorizontalScrollView.ScrollType) {
                when(scrollType){
                    ScrollListenerHorizontalScrollView.ScrollType.IDLE->{ //滚动停止后对齐到最近的刻度
                        // Snaps to the nearest column once scrolling stops. With 60px columns and
                        // scrollX 150, iBasic is 2.5; its fraction reaches half a column, so
                        // iSource becomes 3. At scrollX 140 (2.33) it stays 2.
                        val iBasic = hsvTimeScroller.scrollX / UIUtils.dp2px(fLittleViewWidth)
                        var iSource = iBasic.toInt()
                        if(iBasic * 10 % 10 >= 5){
                            iSource += 1
                        }
                        hsvTimeScroller.smoothScrollTo(UIUtils.dp2px(fLittleViewWidth).toInt() * iSource,0)
                        isSelectedIndex = iSource
                        // arrTime is indexed directly here, so setStartTimeLimit must have filled
                        // it before the user scrolls.
                        tvSelectedTime.text = (arrTime[isSelectedIndex] * 5).toString()
                        // smoothScrollTo animates, so the scrollX logged here can still be the
                        // position from before the snap.
                        Log.i("ScrollX",hsvTimeScroller.scrollX.toString())
                        // For a value of 6 and 12 minutes passed, the sentence asks for 18 more
                        // minutes; the figure goes negative once iPassTime exceeds the chosen
                        // time.
                        tvStudyPlanLog.post {
                            tvStudyPlanLog.text = Html.fromHtml("<font color=#41497f size=12>"+strChildName+"已经学习了"+iPassTime+"分钟，再学习</font><font color=#41197f size=12>"+(arrTime[isSelectedIndex] * 5 - iPassTime)+"分钟</font><font color=#41497f size=12>，就可以完成本次学习计划啦~</font>")
                        }
                    }
                    else -> {}
                }
            }

        })

    }
    /**
     * Same setup as the single-argument constructor, for inflation from XML.
     */
    constructor(context: Context, attributeSet :AttributeSet) : super(context,attributeSet) {
        inflate(context,R.layout.view_choose_study_limite_bak,this)
        tvSelectedTime = findViewById(R.id.tvSelectedTime)
        hsvTimeScroller = findViewById(R.id.hsvTimeScroller)
        llContainer = findViewById(R.id.llContainer)
        tvStudyPlanLog = findViewById(R.id.tvStudyPlanLog)
        hsvTimeScroller.setHandler(object : Handler(){
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
            }
        })
        hsvTimeScroller.setOnScrollStateChangedListener(object : ScrollListenerHorizontalScrollView.ScrollViewListener{
            override fun onScrollChanged(scrollType: ScrollListenerHorizontalScrollView.ScrollType) {
                when(scrollType){
                    ScrollListenerHorizontalScrollView.ScrollType.IDLE->{ //滚动停止后对齐到最近的刻度
                        // Same rounding as the first constructor: the tenths digit of scrollX
                        // divided by the column width decides whether the index moves up by one.
                        val iBasic = hsvTimeScroller.scrollX / UIUtils.dp2px(fLittleViewWidth)
                        var iSource = iBasic.toInt()
                        if(iBasic * 10 % 10 >= 5){
                            iSource += 1
                        }
                        hsvTimeScroller.smoothScrollTo(UIUtils.dp2px(fLittleViewWidth).toInt() * iSource,0)
                        isSelectedIndex = iSource
                        tvSelectedTime.text = (arrTime[isSelectedIndex] * 5).toString()
                        Log.i("ScrollX",hsvTimeScroller.scrollX.toString())
                        tvStudyPlanLog.post {
                            tvStudyPlanLog.text = Html.fromHtml("<font color=#41497f size=12>"+strChildName+"已经学习了"+iPassTime+"分钟，再学习</font><font color=#41197f size=12>"+(arrTime[isSelectedIndex] * 5 - iPassTime)+"分钟</font><font color=#41497f size=12>，就可以完成本次学习计划啦~</font>")
                        }
                    }
                    else -> {}
                }
            }

        })

    }

    /**
     * Same setup again, for inflation with a default style attribute.
     */
    constructor(context: Context, attributeSet :AttributeSet,i:Int) : super(context,attributeSet,i) {
        inflate(context,R.layout.view_choose_study_limite_bak,this)
        tvSelectedTime = findViewById(R.id.tvSelectedTime)
        hsvTimeScroller = findViewById(R.id.hsvTimeScroller)
        llContainer = findViewById(R.id.llContainer)
        tvStudyPlanLog = findViewById(R.id.tvStudyPlanLog)
        hsvTimeScroller.setHandler(object : Handler(){
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
            }
        })
        hsvTimeScroller.setOnScrollStateChangedListener(object : ScrollListenerHorizontalScrollView.ScrollViewListener{
            override fun onScrollChanged(scrollType: ScrollListenerHorizontalScrollView.ScrollType) {
                when(scrollType){
                    ScrollListenerHorizontalScrollView.ScrollType.IDLE->{ //滚动停止后对齐到最近的刻度
                        val iBasic = hsvTimeScroller.scrollX / UIUtils.dp2px(fLittleViewWidth)
                        var iSource = iBasic.toInt()
                        if(iBasic * 10 % 10 >= 5){
                            iSource += 1
                        }
                        hsvTimeScroller.smoothScrollTo(UIUtils.dp2px(fLittleViewWidth).toInt() * iSource,0)
                        isSelectedIndex = iSource
                        tvSelectedTime.text = (arrTime[isSelectedIndex] * 5).toString()
                        Log.i("ScrollX",hsvTimeScroller.scrollX.toString())
                        tvStudyPlanLog.post {
                            tvStudyPlanLog.text = Html.fromHtml("<font color=#41497f size=12>"+strChildName+"已经学习了"+iPassTime+"分钟，再学习</font><font color=#41197f size=12>"+(arrTime[isSelectedIndex] * 5 - iPassTime)+"分钟</font><font color=#41497f size=12>，就可以完成本次学习计划啦~</font>")
                        }
                    }
                    else -> {}
                }
            }

        })

    }

    var iShowRectWidth = 0

    var strChildName = ""
    var strStartTime = ""
     /**
      * Rebuilds the picker: clears old columns and values, copies arr, adds a leading spacer, one
      * column per value and a trailing spacer, then resets the selection to index 0. arr must be
      * non-empty, because first() and arrTime[0] throw on an empty list.
      */
     fun setStartTimeLimit(arr :ArrayList<Int>, childName :String, startTime :Date){
         strChildName = childName
         strStartTime = dateWithCurrectFormate(startTime)
        iHalfScrollViewWidth = hsvTimeScroller.measuredWidth / 2
        llContainer.removeAllViews()
        // Emptying and refilling keeps the same list instance, so the scroll listeners that read
        // arrTime see the new values.
        arrTime.removeAll(arrTime)
        arrTime.addAll(arr)
        // Spacer width is half the viewport minus half a column. With a 720px scroller and 180px
        // columns it is 360 - 90 = 270, so column i is centred at 360 + 180i and a scrollX of 180i
        // puts it in the middle.
        val lpLittle :LinearLayout.LayoutParams = LinearLayout.LayoutParams((iHalfScrollViewWidth - UIUtils.dp2px(fLittleViewWidth) / 2).toInt(),LayoutParams.MATCH_PARENT)
        val iZeroTime = ((iHalfScrollViewWidth - UIUtils.dp2px(fLittleViewWidth) / 2) / UIUtils.dp2px(fLittleViewWidth)).toInt()
        val arrZero = arrayListOf<Int>()
        for (j in arrTime.first() - iZeroTime .. arrTime.first() ){
            arrZero.add(j-1)
        }

        // The leading spacer lets column 0 sit centred when scrollX is 0.
        llContainer.addView(TextView(context).apply {
            layoutParams = lpLittle
        })
        // Calls this class's addView(Int), not ViewGroup.addView, so each value becomes a column
        // inside llContainer.
        for (i in arrTime){
            addView(i)
        }
        // The trailing spacer lets the last column reach the centre at maximum scroll.
        llContainer.addView(TextView(context).apply {
            layoutParams = lpLittle
        })

        // Returns to column 0 and selects it, matching the label set below.
        hsvTimeScroller.smoothScrollTo(0,0)
        isSelectedIndex = 0
        tvSelectedTime.text = (arrTime[0] * 5).toString()
        // Integer division by 60 truncates, so 150 becomes 2.
        iPassTime = minusTwoDate(Date(), startTime, Date()) / 60
        // Posted so the text update runs later from the view's message queue rather than inline.
        tvStudyPlanLog.post {
            tvStudyPlanLog.text =Html.fromHtml("<font color=#41497f size=12>"+strChildName+"已经学习了"+iPassTime+"分钟，再学习</font><font color=#41197f size=12>"+(arrTime[isSelectedIndex] * 5 - iPassTime)+"分钟</font><font color=#41497f size=12>，就可以完成本次学习计划啦~</font>")
        }
    }
    /**
     * Target of the Binding delegate; stays null until bind is called.
     */
    var property: KMutableProperty0<Int>? = null
    /**
     * Takes a property reference such as someObject::field; afterwards every read and write of
     * isSelectedIndex goes to that field.
     */
    fun bind(property0: KMutableProperty0<Int>){
        this.property = property0
    }

    /**
     * 记录View的显示宽度
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Stores the width this view was laid out with before the base class positions its
        // children.
        iShowRectWidth = right - left
        super.onLayout(changed, left, top, right, bottom)
    }

    /**
     * Holds no backing value; default is returned only while no property is bound.
     */
    inner class Binding(val default :Int) :ReadWriteProperty<Any,Int>{
        override fun getValue(thisRef: Any, property0: KProperty<*>): Int {
            return  this@ChooseStudyPlan.property?.get()?: default
        }

        override fun setValue(thisRef: Any, property0: KProperty<*>, value: Int) {
            this@ChooseStudyPlan.property?.set(value)
        }

    }

    /**
     * Builds one column as a vertical LinearLayout of the column width, split by equal weights
     * into a tick area on top and a label below.
     */
    fun addView(value:Int){
        LinearLayout(context).apply layout@{
            layoutParams = LinearLayout.LayoutParams(UIUtils.dp2px(fLittleViewWidth).toInt(), LayoutParams.MATCH_PARENT)
            // Attached to llContainer first, so the columns appear in the order of the calls.
            llContainer.addView(this)
            setGravity(1)
            orientation = LinearLayout.VERTICAL
            RelativeLayout(context).apply {
                val lp = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0)
                lp.weight = 1f
                layoutParams =lp
                // this@layout names the column, since inside this apply the receiver is the
                // RelativeLayout.
                this@layout.addView(this)
                TextView(context).apply {
                    // A 3dp by 8dp tick, drawn with shape_custom_little_ver_line.
                    val lp = RelativeLayout.LayoutParams(UIUtils.dp2px(3f).toInt(), UIUtils.dp2px(8f).toInt())
                    lp.addRule(13)
                    layoutParams = lp
                    background =context.getDrawable(R.drawable.shape_custom_little_ver_line)
                    // Resolves to the RelativeLayout's addView, the nearest receiver that has one,
                    // so the tick sits in the top half.
                    addView(this)
                }
            }
            TextView(context).apply {
                val lp =LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0)
                lp.weight =1f
                layoutParams =lp
                // Shows the value times five, matching the selected label, so value 6 is labelled
                // 30.
                text ="${value * 5}"
                textSize =  14f
                setTextColor(context.getColor(R.color.c41197F))
                gravity = Gravity.CENTER
                // Here the nearest receiver with addView is the column LinearLayout, so the label
                // fills the bottom half.
                addView(this)
            }
        }
    }

}
