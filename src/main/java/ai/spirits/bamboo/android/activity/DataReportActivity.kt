/*
 * Shows a study data report: it plots score against time in a zoomable line chart, lists study log
 * entries, fills in summary and comparison text, and can share a screenshot of the report.
 * onCreate builds the paints and the chart's data source, reads an optional timeline bean, then
 * requests DATA_REPORT. doInBackground chooses which id to query, and onSuccess parses the reply,
 * rebuilds mDataArray and reloads the chart. The data source reads mDataArray on demand and caches
 * computed points in each ChartData and axis scales in degreeCache. The title text set in onCreate
 * later decides whether the plan completion rate and plan end line are drawn.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.DataReportBean
import ai.spirits.bamboo.android.bean.StudyDataTimelineBean
import ai.spirits.bamboo.android.expand.ConvertToDate
import ai.spirits.bamboo.android.expand.convertToHMS
import ai.spirits.bamboo.android.expand.dateWithCurrectFormate
import ai.spirits.bamboo.android.expand.dp2px
import ai.spirits.bamboo.android.expand.getBitmapByLinearLayout
import ai.spirits.bamboo.android.expand.getScreenWidth
import ai.spirits.bamboo.android.expand.isDarkMode
import ai.spirits.bamboo.android.expand.letDatePlusMinutes
import ai.spirits.bamboo.android.expand.letDatePlusMinutes1
import ai.spirits.bamboo.android.expand.minusTwoDate
import ai.spirits.bamboo.android.utils.ImageUtils2
import ai.spirits.bamboo.android.utils.TimeUtils
import ai.spirits.bamboo.android.utils.WXUtils
import ai.spirits.bamboo.android.widget.StudyLog

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.alibaba.fastjson.JSONObject
import com.zenvero.widgetcollection.NMDChart.ChartData
import com.zenvero.widgetcollection.NMDChart.DrawLineData
import com.zenvero.widgetcollection.NMDChart.LineContainerCanvasDataSource
import com.zenvero.widgetcollection.NMDChart.ScaleStyle
import com.zenvero.widgetcollection.NMDChart.ZoomLineChart
import com.cyralor.core.async.TokenException

import java.io.IOException
import java.text.DecimalFormat
import java.util.Date

class DataReportActivity : BambooActivity() {
    /**
     * All three line paints are built in initPaint, which initView calls first, so they exist
     * before the chart's data source can be asked for a point.
     */
    lateinit var normalPaint: Paint//数据线
    lateinit var leavePaint: Paint//数据线
    lateinit var offLinePaint: Paint//数据线

    /**
     * Shared by every ScaleStyle built in xAxisScale, together with degreeLabelPaint for the tick
     * text.
     */
    lateinit var degreePaint: Paint//刻度
    lateinit var degreeLabelPaint:Paint

    /**
     * Only passed to requestPermissions; onRequestPermissionsResult does not compare the code and
     * re-checks the permissions directly.
     */
    private val REQUEST_CODE_PERMISSIONS = 666
    /**
     * True only when both storage permissions are granted; one missing permission makes the share
     * button show the prompt instead of taking the screenshot.
     */
    private fun albumPermissionsGranted(): Boolean {
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        )
        return permissions.all { ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_report)

        // initView runs before the extra is read. The chart only reads mDataArray when it asks for
        // points, and mDataArray is empty until onSuccess fills it.
        initView()
        // When present, the bean's ids pick the report that doInBackground queries. The title text
        // set here is checked again in onSuccess to skip the completion rate and end line.
        if(intent.hasExtra("StudyDataTimelineBean")){
            mStudyDataTimelineBean = intent.getSerializableExtra("StudyDataTimelineBean") as StudyDataTimelineBean
            findViewById<TextView>(R.id.tvbcxxjhtitle).text = "本次任务时长"
        }
        // DATA_REPORT is the request code matched in doInBackground and in onSuccess.
        request(DATA_REPORT)
    }

    private fun initPaint(){
        normalPaint = Paint()
        normalPaint.isAntiAlias = true
        // Stroke widths go through dp2px so line thickness stays the same across screen densities;
        // degreePaint uses a fixed pixel width instead.
        normalPaint.strokeWidth = this.context!!.dp2px(2F)
        normalPaint.strokeCap = Paint.Cap.BUTT
        normalPaint.style = Paint.Style.STROKE
        normalPaint.color = ContextCompat.getColor(this.context!!, R.color.cFF9779)

        leavePaint = Paint()
        leavePaint.isAntiAlias = true
        leavePaint.strokeWidth = this.context!!.dp2px(2F)
        leavePaint.strokeCap = Paint.Cap.BUTT
        leavePaint.style = Paint.Style.STROKE
        leavePaint.color = ContextCompat.getColor(this.context!!, R.color.cFEECE7)

        offLinePaint = Paint()
        offLinePaint.isAntiAlias = true
        offLinePaint.strokeWidth = this.context!!.dp2px(2F)
        offLinePaint.strokeCap = Paint.Cap.BUTT
        offLinePaint.style = Paint.Style.STROKE
        offLinePaint.color = ContextCompat.getColor(this.context!!, R.color.cFEECE7)

        degreePaint = Paint()
        degreePaint.isAntiAlias = true
        degreePaint.strokeWidth = 5F
        degreePaint.strokeCap = Paint.Cap.BUTT
        degreePaint.style = Paint.Style.STROKE
        degreePaint.color = ContextCompat.getColor(this.context!!, R.color.cf4f4f4)

        degreeLabelPaint = Paint()
        degreeLabelPaint.isAntiAlias = true
        degreeLabelPaint.strokeWidth = 1F
        // The label size is converted from dp like the line widths, unlike degreePaint's raw 5px
        // stroke.
        degreeLabelPaint.textSize = this.context!!.dp2px(9F)

        degreeLabelPaint.strokeCap = Paint.Cap.BUTT
        degreeLabelPaint.style = Paint.Style.FILL
        degreeLabelPaint.color = ContextCompat.getColor(this.context!!, R.color.c1E2843)

    }


    fun initView(){
        initPaint()
        findViewById<ImageView>(R.id.ivGoBackADR).setOnClickListener { finish() }
        // Left inset is 40dp; the second value is 20dp plus a fifth of the screen width.
        findViewById<ZoomLineChart>(R.id.myZoomLineChart).setContentInset(this.context!!.dp2px(40F).toInt(),(this.context!!.dp2px(20F) + this.context!!.getScreenWidth().div(5)).toInt())
        findViewById<ZoomLineChart>(R.id.myZoomLineChart).setDataSource(object : LineContainerCanvasDataSource{
            override fun numbersOfLine(): Int {
                // The chart draws a single series, so section is ignored in every callback below.
                return 1
            }

            override fun datasOfLine(section: Int): Int {
                return mDataArray.size
            }

            override fun pointOfData(section: Int, row: Int): DrawLineData {
                // A point is computed once and stored in its ChartData. onSuccess replaces every
                // ChartData on reload, so stale cached points do not carry over.
                mDataArray[row].cache?.let {
                    return@pointOfData it
                }
                // x is measured from the first data point, so the first point always sits at x =
                // 0.
                var x = Date().minusTwoDate(mDataArray.first().createDate,mDataArray[row].createDate)
                // Maps 300 x units onto the screen width minus 60dp. For example, at 1080px width
                // and density 3: (1080 - 180) / 300 = 3px per unit.
                val xScale = (this@DataReportActivity!!.context!!.getScreenWidth()-this@DataReportActivity.context!!.dp2px(60F))/ 300F
                // At density 3, 175dp is 525px, giving 5.25px per score point across the 0–100
                // range.
                val yScale = this@DataReportActivity!!.context!!.dp2px(175F) / 100f//根据y轴亿科布调整这个坐标系统.

                val type = mDataArray[row].type
                // Listed type codes get the leave or offline paint; any other type, including
                // null, is drawn with normalPaint.
                val paint = when(type){
                    "B2000" -> leavePaint
                    "B2006" -> leavePaint
                    "B2008" -> offLinePaint
                    "B2009" -> leavePaint
                    "B2010" -> leavePaint
                    else -> normalPaint
                }
                // y is (100 - score) * yScale + 30dp, so higher scores sit higher on screen. At
                // density 3, score 80 gives 20 * 5.25 + 90 = 195px and score 100 gives 90px.
                mDataArray[row].cache = DrawLineData(paint,(x * xScale).toInt(), (50 - 50 + (100 - mDataArray[row].score) * yScale + this@DataReportActivity.context!!.dp2px(30F)).toInt())
                return mDataArray[row].cache!!
            }

            override fun onScrolledChanged(x: Int, yaxisDx: Int) {}

            override fun xAxisInterval(zoom: Float): Int {
                // One tick every fifth of the usable width. With the numbers above that is 900 / 5
                // = 180px, which is 60 x units at 3px per unit.
                return  (this@DataReportActivity!!.context!!.getScreenWidth()-this@DataReportActivity.context!!.dp2px(60F)).div(5).toInt()
            }

            override fun xAxisScale(zoom: Float, index: Int, x: Int): ScaleStyle {

                // Cached scales are returned as is. Nothing here clears degreeCache, so labels
                // built once stay for the life of the activity.
                if(degreeCache.indices.contains(index)){
                    return degreeCache[index]
                }


                var label = ""
                // With data, every fifth tick gets a clock label from the first point's createDate
                // shifted by index via letDatePlusMinutes. Other ticks get durations, e.g. 7 ->
                // "7分", 61 -> "1时1分". Without data, 120 -> "2时".
                if(mDataArray.isNotEmpty() && index % 5 == 0){
                    label = Date().letDatePlusMinutes(mDataArray.first().createDate,index)
                }else if(index < 60){
                    label = "${index}分"
                }else if(index % 60 == 0){
                    label = "${(index/60).toString()}时"
                }else{
                    label = "${(index/60)}时${index%60}分"
                }


                val sc  = ScaleStyle(BambooApplication.yZero,BambooApplication.chartHeight,degreePaint,label,degreeLabelPaint,0)
                // Only appends when index is the next free slot, so the cache stays contiguous; an
                // out-of-order index is built but not cached.
                if(index == degreeCache.size){//缓存countinset 变化时不会变
                    degreeCache.add(sc)
                }
                return sc
            }
        })
        // Forces the chart to query the data source once; at this point mDataArray is still empty.
        findViewById<ZoomLineChart>(R.id.myZoomLineChart).reloadAllData()

        findViewById<ImageView>(R.id.ivShare).setOnClickListener {

            if (albumPermissionsGranted()){
                //分享
                jietu()
            }else{
                // The Handler is the prompt's callback; the permission request only starts from
                // it, and the result comes back in onRequestPermissionsResult.
                BambooApplication.mMessageUtils.showMessage(this.context,"“小叶精灵”想要获取您的存储空间权限","用于学习数据报告分享","好的",object : Handler(){
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                        ActivityCompat.requestPermissions(this@DataReportActivity,
                            arrayOf(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            ), REQUEST_CODE_PERMISSIONS
                        )
                    }})
            }
        }
    }

    //分享截屏
    fun jietu(){

        // Captures llContainer as a bitmap, so only what that layout holds appears in the shared
        // image.
        val bitmap = this.context!!.getBitmapByLinearLayout(this@DataReportActivity.findViewById(R.id.llContainer))
        // API 30 and later use saveImageToGallery2; older versions use saveImageToGallery. Either
        // result is passed as uri to both share choices.
        var uri = if (Build.VERSION.SDK_INT >= 30) {
            ImageUtils2.saveImageToGallery2(context, bitmap)
        }else{
            ImageUtils2.saveImageToGallery(context, bitmap)
        }
        BambooApplication.mMessageUtils.ShowShareView(this.context,this,object : Handler(){
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // what 1 and 2 differ only in the boolean passed to weixinShare; any other value
                // does nothing.
                when(msg.what){
                    1 -> WXUtils.weixinShare(this@DataReportActivity.context!!,uri,true)
                    2 -> WXUtils.weixinShare(this@DataReportActivity.context!!,uri,false)
                }
            }
        })
    }

    val DATA_REPORT = 1000
    /**
     * Rebuilt from chatList in onSuccess; each entry's cache holds its computed chart point.
     */
    var mDataArray = ArrayList<ChartData>()
    /**
     * Default instance when no extra is passed, so doInBackground still has ids to compare.
     */
    var mStudyDataTimelineBean = StudyDataTimelineBean()
    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {
        when(requsetCode){
            DATA_REPORT -> {
                // A non-empty childId is queried with true; otherwise recordId is queried with
                // false.
                if(mStudyDataTimelineBean.childId != ""){
                    return  BambooAction.get(this.context!!).DataReport(mStudyDataTimelineBean.childId,true)
                }else{
                    return BambooAction.get(this.context!!).DataReport(mStudyDataTimelineBean.recordId,false)
                }

            }
            else ->  super.doInBackground(requsetCode)
        }
        return null
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        // A null result ends handling here, so no view below is changed.
        result ?: return
        when(requestCode){
            DATA_REPORT -> {
                (result as BaseBean).apply {
                    // Any code other than 0 leaves every view as it was.
                    if(code == 0){

                        JSONObject.parseObject(data,DataReportBean::class.java).apply {

                            var jsonInfo=this.toString()
                            print(jsonInfo)

                            // chatList!! throws if the list is null. An empty list keeps the
                            // previous points and chart contents.
                            chatList!!.apply {
                                if(isNotEmpty()){
                                    this@DataReportActivity.mDataArray.clear()

                                   // Clears series 0 along with mDataArray, so old points are not
                                   // mixed with the new ones before the reload.
                                   findViewById<ZoomLineChart>(R.id.myZoomLineChart).clearData(0)
                                    forEach {
                                        var mChartData = ChartData()
                                        mChartData.score = it.score
                                        mChartData.createDate = it.createDate.ConvertToDate()
                                        mChartData.type = it.type
                                        this@DataReportActivity.mDataArray.add(mChartData)
                                    }
                                    findViewById<ZoomLineChart>(R.id.myZoomLineChart).reloadAllData()
                                }
                            }


                            // Reversed so entries are added to llStudyLog in the opposite order to
                            // how the server lists them.
                            messageList!!.reversed().forEach { mes ->
                                val sl = StudyLog(this@DataReportActivity.context!!)
                                var msg : String = ""
                                // In dark mode two color hex codes inside the message markup are
                                // swapped for other values; light mode uses the text unchanged and
                                // throws if msg is null.
                                if (this@DataReportActivity.context.isDarkMode()){
                                    msg = mes.msg.toString().replace("1E2843","C1CBE6").replace("41197F","AF87ED")
                                }else{
                                    msg = mes.msg!!
                                }
                                sl.setTimeNText(mes.createDate!!,msg)
                                sl.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
                                this@DataReportActivity.findViewById<LinearLayout>(R.id.llStudyLog).addView(sl)
                            }
                            findViewById<TextView>(R.id.tvStudyTime).setText("${TimeUtils.stampToDataTime1(beginTime)}-${TimeUtils.stampToDataTime1(endTime)}")

                            val SDZZTime = time5
                           // A null beforeDate hides every comparison view; otherwise they are all
                           // shown, so a reload can switch between the two states.
                           if(beforeDate == null){

                               findViewById<View>(R.id.dashline).setVisibility(View.GONE)
                               findViewById<TextView>(R.id.textView2).setVisibility(View.GONE)
                               findViewById<TextView>(R.id.tvText).setVisibility(View.GONE)//与上次学习
                               findViewById<TextView>(R.id.tvDataLine1).setVisibility(View.GONE)
                               findViewById<TextView>(R.id.tvDataLine2).setVisibility(View.GONE)
                               findViewById<TextView>(R.id.tvPrevStudyTime).setVisibility(View.GONE)
                           }else{

                              findViewById<View>(R.id.dashline).setVisibility(View.VISIBLE)
                              findViewById<TextView>(R.id.textView2).setVisibility(View.VISIBLE)
                              findViewById<TextView>(R.id.tvText).setVisibility(View.VISIBLE)//与上次学习
                              findViewById<TextView>(R.id.tvDataLine1).setVisibility(View.VISIBLE)
                              findViewById<TextView>(R.id.tvDataLine2).setVisibility(View.VISIBLE)
                              findViewById<TextView>(R.id.tvPrevStudyTime).setVisibility(View.VISIBLE)
                           }


                            findViewById<TextView>(R.id.tvYXXXTime).setText("${this.validTime.convertToHMS()}")
                            findViewById<TextView>(R.id.tvSDZZTime).setText("${SDZZTime.convertToHMS()}")
                            findViewById<TextView>(R.id.tvZZLScore).setText("${this.score}分")
                            findViewById<TextView>(R.id.tvZZLlv).setText(this.levelName.toString())
                            findViewById<TextView>(R.id.tvPrevStudyTime).setText(this.beforeDate.toString())

                            // beforeTime and beforeTime5 are parsed with toInt. A null or
                            // non-numeric value throws and falls to the catch, which prints the
                            // raw values without the sign wording.
                            try{
                                findViewById<TextView>(R.id.tvDataLine1).setText(Html.fromHtml(
                                    "学习时间${if(  beforeTime!!.toInt()  >0)"增加"  else   "减少"}<font color=\"#41197F\">${(Math.abs(beforeTime!!.toInt())).convertToHMS()}</font>，" +
                                            "深度专注时长${if(  beforeTime5!!.toInt()  <=0)"减少"  else   "增加"}<font color=\"#41197F\">${(Math.abs(beforeTime5!!.toInt())).convertToHMS()}</font>，"))

                            }catch (e:Exception){
                                findViewById<TextView>(R.id.tvDataLine1).setText(Html.fromHtml(
                                    "学习时间<font color=\"#41197F\">${beforeTime}</font>，" +
                                            "深度专注时长增加<font color=\"#41197F\">${beforeTime5}</font>,"))
                            }

                            try{

                                var increase = true
                                // Zero or below counts as a decrease, but zero is caught next and
                                // shown as "不变".
                                if (beforeScore!!.toFloat() <= 0 ){
                                    increase=false
                                }else{
                                    increase=true
                                }
                                var pingfen = "";
                                var degree = Math.abs(beforeScore!!.toFloat());
                                if(degree==0f) {
                                    pingfen = "<font color=\"#ED1E77\">不变</font>"
                                } else {
                                    // e.g. beforeScore -1.5 gives "降低" with 1.5分; the magnitude
                                    // keeps one decimal.
                                    pingfen = "${ if(increase) "提升" else "降低" }<font color=\"#ED1E77\">${String.format( "%.1f", degree)}分</font>"
                                }
                                findViewById<TextView>(R.id.tvDataLine2).setText(Html.fromHtml(
                                    "专注力评分<font color=\"#ED1E77\">${pingfen}</font>，" +
                                            "专注力评级<font color=\"#F65528\">${getBeforeLeveName()}</font>"))


                            }catch (e:Exception){
                                findViewById<TextView>(R.id.tvDataLine2).setText(Html.fromHtml(
                                    "专注力评分<font color=\"#ED1E77\">${beforeScore}分</font>，" +
                                            "专注力评级<font color=\"#F65528\">${getBeforeLeveName()}</font>"))
                            }

                           // A zero plan time hides the whole plan block, including the completion
                           // rate and end line.
                           if(planTime == 0){
                               findViewById<RelativeLayout>(R.id.rlStudyPlane).setVisibility(View.GONE)
                           }else{
                               findViewById<RelativeLayout>(R.id.rlStudyPlane).setVisibility(View.VISIBLE)
                               //计划学习的时间：
                               findViewById<TextView>(R.id.tvStudyPlaneMinutes).setText("${planTime}分")
                               //完成时间
                               val decimal = DecimalFormat("#.00")
                               // Skipped in task mode, i.e. when onCreate set this title because
                               // the timeline bean extra was present.
                               if(findViewById<TextView>(R.id.tvbcxxjhtitle).text !="本次任务时长"){
                                   // Rate is (validTime / 60) / planTime * 100. Example: validTime
                                   // 1800 and planTime 30 give 30 / 30 = 1, shown as 100.00%.
                                   var wfz = (((validTime!! / 60.0) / planTime!!) * 100.0)

                                   if(((validTime!! / 60) -planTime!!) >0){

                                       findViewById<TextView>(R.id.tvOverTime).setText("达成:${decimal.format(wfz)}%")
                                   }else{
                                       findViewById<TextView>(R.id.tvOverTime).setText("达成:${decimal.format(wfz)}%")
                                   }

                                  var lineChart = findViewById<ZoomLineChart>(R.id.myZoomLineChart)
                                   // Draws the plan end marker at planTime minutes after the first
                                   // data point.
                                   setEndLine(lineChart,planTime!!)

                              }


                           }
                        }
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Re-checks both permissions instead of reading grantResults, so a partial grant does not
        // start the screenshot.
        if (albumPermissionsGranted()) {
            jietu()
        }
    }


    //记录每个刻度
    var degreeCache = ArrayList<ScaleStyle>()


    /**
     * Holds the single end-line marker so repeated setEndLine calls move it instead of adding
     * another.
     */
    var endLineImage: ImageView? = null


    @SuppressLint("UseCompatLoadingForDrawables")
    private fun getEndLine(chart: ZoomLineChart): ImageView {
        // Created only once; later calls return the same view without adding it to the chart
        // again.
        if (endLineImage == null) {
            endLineImage = ImageView(chart.context).apply {

                setBackground(ContextCompat.getDrawable(chart.context, R.mipmap.androidjihuahongxian))
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    chart.context.dp2px(180F).toInt()
                )
            }
            // Added in a post so it joins the container after the current layout pass rather than
            // during it.
            chart.fChartContainer.post {
                chart.fChartContainer.addView(endLineImage)
            }
        }
        return endLineImage!!
    }

    /**
     * Only stores the given view as the marker; chart is not used.
     */
    private fun setEndLine(chart: ZoomLineChart, endLineImage: ImageView) {
        this.endLineImage = endLineImage
    }


    private fun setEndLine(chart: ZoomLineChart, endTime: Int) {
        // 计算实际计划线所在的时间
        if (mDataArray.isEmpty()) return
        // days is the distance from the first point to that point plus endTime, computed by
        // minusTwoDate just like x in pointOfData, so the marker lines up with the data.
        val days = Date().minusTwoDate(
            mDataArray.first().createDate.dateWithCurrectFormate(),
            Date().letDatePlusMinutes1(
                mDataArray.first().createDate,
                endTime
            )
        )

        // Same scale as pointOfData, so the marker and the data points share one x axis.
        val xScale = (chart.context.getScreenWidth()-chart.context.dp2px(60F)) / 300f

        val x = days * xScale
        // Posted to the marker so its width is measured before it is centered.
        getEndLine(chart).post {

            // Centers the marker on x plus the chart's left inset. For example, days 30 at 3px per
            // unit with a 120px inset puts its center at 210px.
            getEndLine(chart).x = x + chart.contentInsetLeft - getEndLine(chart).width / 2
            // Fixed 25dp from the top, independent of the data.
            getEndLine(chart).y = 0f + chart.context.dp2px(25F)
        }
    }

}
