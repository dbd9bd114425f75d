/*
 * Keeps one child's live study state and mirrors it onto whichever GenerateADeviceOperateView card
 * is bound to it. VMChild registers with EventBus when it is built, and onBambooMsg turns incoming
 * messages into changes to its properties. Most property setters push each change to the bound
 * card through the member extension functions declared here, and those functions usually post
 * their view work to the main dispatcher. bindCard links a card and its VMChild in both
 * directions, and updateALL repaints everything. InitChart installs the data source through which
 * the zoom chart reads chartDatas, and that source caches point and scale results.
 */
package ai.spirits.bamboo.android.vm

import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.activity.DataHistoryActivity
import ai.spirits.bamboo.android.activity.GoldLeafGiftLIstActivity
import ai.spirits.bamboo.android.activity.TrainingActivity
import ai.spirits.bamboo.android.bean.BambooMsgBean
import ai.spirits.bamboo.android.bean.ChildrenInDevData
import ai.spirits.bamboo.android.bean.StudyDataBean
import ai.spirits.bamboo.android.bean.StudyDataInDayBean
import ai.spirits.bamboo.android.bean.StudyDataTimelineBean
import ai.spirits.bamboo.android.expand.ConvertToDate
import ai.spirits.bamboo.android.expand.getSecondPast
import ai.spirits.bamboo.android.expand.letDatePlusMinutes
import ai.spirits.bamboo.android.expand.letDatePlusMinutes1
import ai.spirits.bamboo.android.expand.minus
import ai.spirits.bamboo.android.expand.minusTwoDate
import ai.spirits.bamboo.android.expand.dp2px
import ai.spirits.bamboo.android.inerface.TaskOperateInterface
import ai.spirits.bamboo.android.studytask.AddOrModifyTaskActivity
import ai.spirits.bamboo.android.studytask.bean.StudyTaskResponseBean
import ai.spirits.bamboo.android.widget.DialogType
import ai.spirits.bamboo.android.widget.ErrorType
import ai.spirits.bamboo.android.widget.GenerateADeviceOperateView

import android.content.Intent
import android.graphics.Paint
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.ScrollView
import android.widget.Toast

import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.zenvero.widgetcollection.NMDChart.ChartData
import com.zenvero.widgetcollection.NMDChart.DrawLineData
import com.zenvero.widgetcollection.NMDChart.LineContainerCanvasDataSource
import com.zenvero.widgetcollection.NMDChart.ScaleStyle

import java.io.IOException
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Every refresh call goes through card, so while no card is bound, state changes are only stored
 * and are not drawn.
 */
class VMChild(var child: ChildrenInDevData) {
    var card: GenerateADeviceOperateView? = null
    fun unbind() {
        card = null
    }

    /**
     * Registration lets onBambooMsg receive BambooMsgBean events on the main thread from the
     * moment the object exists.
     */
    init {
        EventBus.getDefault().register(this)

    }

    /**
     * Runs every refresh extension in a fixed order. InitChart comes before updateChart, so the
     * chart data source is installed before the chart is reloaded and before ScrollToRight scrolls
     * it.
     */
    fun updateALL() {
        card?.updateChildInfo()
        card?.InitChart()
        card?.updateChart()
        card?.updateLastMsg()
        card?.updateIsStudying()
        card?.updateStudyState()
        card?.UpdateTodoList()
        card?.ShowTodayStudyHistory()
        card?.SetViewOperation()
        card?.ScrollToRight()


    }

    /**
     * Detaches this VM from its old card. It also makes the new view drop the VM it held before,
     * so one card never shows two children. The link is then set both ways and the new card is
     * repainted completely.
     */
    fun bindCard(view: GenerateADeviceOperateView?) {
        unbind()
        view?.apply {
            childVM?.unbind()
            childVM = this@VMChild
            card = view
        }
        updateALL()
    }

    /**
     * Counts the seconds since the last C1002 message for this child. When it reaches 120, the
     * timer in onBambooMsg marks the child as not studying.
     */
    var iTimeCounter = 0
    /**
     * The timer is cancelled as soon as it is created, so the first C1002 message can call cancel
     * and purge on it and then replace it with a live Timer.
     */
    var timer: Timer = Timer().apply { cancel() }
    /**
     * Records when totalStudyLength last changed. getSecondPast on this value supplies the seconds
     * that onBambooMsg adds to the total.
     */
    var modifyStudyLengthTimestamp: Long = 0L
    /**
     * This setter can be called from the Timer thread. The card update it triggers launches on the
     * main dispatcher.
     */
    var isStudying: Boolean = false
        set(value) {
            field = value
            card?.updateIsStudying()
        }

    /**
     * Wires the card's buttons. Most of them store the selected child in BambooApplication before
     * starting the Activity they open.
     */
    fun GenerateADeviceOperateView.SetViewOperation() {
        finishPlaneOrTask.setOnClickListener {
            // When several tasks have status 1, the loop keeps the id of the last one. When no
            // task has status 1, an empty id is passed to finishTask.
            var taskId = ""
            for (item in taskList) {
                if (item.status == 1) {
                    taskId = item.id
                }
            }
            card?.finishTask(taskId)
        }
        ivTrainingGame.setOnClickListener {

            BambooApplication.selectedChild = childInDevData
            BambooApplication.strSelectedChildId = childInDevData.bobyId
            val intent = Intent(context, TrainingActivity::class.java)
            this.context.startActivity(intent)
        }
        ivHistoryData.setOnClickListener {
            BambooApplication.strSelectedChildId = childInDevData.bobyId
            var intent = Intent(context, DataHistoryActivity::class.java)
            context.startActivity(intent)
        }
        ivShoppingStore.setOnClickListener {

            BambooApplication.selectedChild = childInDevData
            BambooApplication.strSelectedChildId = childInDevData.bobyId
            var intent = Intent(context, GoldLeafGiftLIstActivity::class.java)
            context.startActivity(intent)
        }
        rbTask.setOnClickListener {
            BambooApplication.strSelectedChildId = childInDevData.bobyId
            BambooApplication.strDeviceNo = _strDevNo
            var intent = Intent(context, AddOrModifyTaskActivity::class.java)
            if (taskList.isNotEmpty()) {
                intent.putExtra("isModify", true)
            }

            context.startActivity(intent)
        }
        rbPlane.setOnClickListener {
            CoroutineScope(Dispatchers.Main).launch {
                // Kotlin reads the next condition as (non-empty and last planStatus == 1) or
                // studyState is neither "0" nor "4". In either case nothing happens; otherwise the
                // plan dialog is prepared. If the list is empty or its last type is B2010, the
                // toast is shown and the AI button is re-checked instead.
                if(chartDatas.isNotEmpty() && chartDatas.last().type!="B2010") {
                    if (chartDatas.isNotEmpty() && chartDatas.last().planStatus == 1 || (studyState != "0" && studyState != "4")) {

                    } else {
                        val firstData: ChartData? = chartDatas.firstOrNull()
                        firstData?.let {
                            var diff = Date().minusTwoDate(it.createDate, Date())
                            // Worked example: with minites = 12, currentPlusTimes = 5 − 2 + 12 + 5
                            // = 20. This is the next multiple of 5 above the elapsed time plus one
                            // more step, so the offered plan lengths run from 20/5 = 4 up to 24
                            // steps of 5.
                            var minites = diff / 60
                            var interval = 5
                            var currentPlusTimes = interval - (minites % interval) + minites + interval
                            // The old choices are cleared first so that choices from an earlier
                            // session do not stay in the list.
                            studyPlanTimeArray.removeAll(studyPlanTimeArray.toSet())
                            for (i in currentPlusTimes / interval..24L) {
                                studyPlanTimeArray.add(i.toInt())
                            }
                            var selectedBobyName = childInDevData.bobyName
                            // The array ends up empty once currentPlusTimes / 5 goes past 24,
                            // which is 24 × 5 = 120 minutes of steps. That matches the toast's
                            // two-hour limit.
                            if(studyPlanTimeArray.isEmpty()){
                                var toast = Toast.makeText(context,"学习计划最大支持2小时，请注意休息，劳逸结合哦！",Toast.LENGTH_SHORT)
                                toast.show()
                            }else {
                                chooseStudyPlan.setStartTimeLimit(studyPlanTimeArray, selectedBobyName, it.createDate)
                                showDialog(DialogType.JiHua)
                            }
                        }
                    }
                }else{

                    BambooApplication.mMessageUtils.showToast(context,"本次学习已结束，请重新开始学习吧")
                    rbAi.isChecked = true
                }

            }

        }

    }

    /**
     * Only a new copy of the same child (same bobyId) is accepted, and it triggers a full repaint.
     * A different bobyId throws, because one VM is tied to one child for its whole life.
     */
    var childInDevData: ChildrenInDevData = child
        get() {
            return field
        }
        set(value) {
            if (field.bobyId != value?.bobyId) {
                throw Exception("孩子不应该改变")
            } else {
                field = value
                updateALL()

            }
        }

    /**
     * Each change stamps modifyStudyLengthTimestamp, so the next getSecondPast counts only the
     * time since this change.
     */
    var totalStudyLength: Int = 0
        set(value) {
            field = value
            modifyStudyLengthTimestamp = System.currentTimeMillis()
            card?.UpdateChildStudyTime()
        }

    /**
     * The setter runs only when the whole list is replaced. Calling remove on the list, as
     * DeleteTask does, skips it, and UpdateTodoList must then be called by hand.
     */
    var taskList: MutableList<StudyTaskResponseBean> = mutableListOf()
        set(value) {
            field = value
            card?.UpdateTodoList()
        }

    /**
     * Used by updateLastMsg only as a fallback when strLaseMessage is empty.
     */
    var lastMessage: List<StudyDataTimelineBean> = listOf()

    var strLaseMessage: String = ""
        set(value) {
            field = value
            card?.updateLastMsg()
        }

    var studyState: String = ""
        set(value) {
            field = value
            card?.updateStudyState()
        }

    var sameDayList: List<StudyDataInDayBean> = listOf()
        set(value) {
            field = value
            card?.ShowTodayStudyHistory()
        }

    /**
     * As with taskList, the setter runs only when the whole list is replaced. Points added with
     * add() need addChartData to reach the chart.
     */
    var chartDatas: MutableList<ChartData> = mutableListOf()
        set(value) {
            field = value
            card?.updateChart()
            card?.ScrollToRight()
        }
    var planTimes = ""

    /**
     * Loads the child's picture clipped to a circle, hides the face error container and shows the
     * consume value. It then refreshes the study-time progress shown under them.
     */
    fun GenerateADeviceOperateView.updateChildInfo() {
        CoroutineScope(Dispatchers.Main).launch {
            llFaceErrContainer.visibility = View.GONE
            Glide.with(context).load(childInDevData.img).apply(
                RequestOptions.bitmapTransform(
                    RoundedCorners(
                        context.dp2px(35.0f).toInt()
                    )
                )
            ).transform(CircleCrop()).into(ivChildImg)

            tvGoldLeafInDO.text = childInDevData.consume
            UpdateChildStudyTime()
        }
    }

    fun GenerateADeviceOperateView.UpdateChildStudyTime() {
        CoroutineScope(Dispatchers.Main).launch {

            // Worked example: totalStudyLength = 5400 gives progress 90 and f = 1.5, shown as
            // "1.5". The FLOOR mode truncates, so 1.23456 becomes "1.23". A value above 10000
            // wraps, so 10000.5 is shown as 0.5.
            pbLearnProgress.progress = totalStudyLength / 60
            var df = DecimalFormat("0.##")
            df.roundingMode = RoundingMode.FLOOR
            var f = totalStudyLength / 60f / 60f
            if (f > 10000) {
                f %= 10000f
            }
            var progressStr = df.format(f)

            tvProgress.text = "一万小时定律告诉我们，练习时间是区分天才和庸才的决定性因素(${progressStr}/10000)"
            // Status 2 shows the hint asking for a new photo; any other status hides it.
            if (childInDevData.status == 2) {
                tvNeedNewPhoto.visibility = View.VISIBLE
            } else {
                tvNeedNewPhoto.visibility = View.GONE
            }
        }
    }


    /**
     * Maps the state code to a mode button. "0" and "4" both mean AI mode, "1" means plan and "2"
     * means task, and only task mode shows the finish button. Any other code leaves the views
     * unchanged.
     */
    fun GenerateADeviceOperateView.updateStudyState() {
        CoroutineScope(Dispatchers.Main).launch {

            when (studyState) {
                "0" -> {
                    rbAi.isChecked = true
                    finishPlaneOrTask.visibility = View.GONE
                }
                "1" -> {
                    rbPlane.isChecked = true
                    tvStudyHint.text = childInDevData.bobyName + "计划学习模式开始"
                    finishPlaneOrTask.visibility = View.GONE
                }
                "2" -> {
                    rbTask.isChecked = true
                    finishPlaneOrTask.visibility = View.VISIBLE
                }
                "4" -> {
                    rbAi.isChecked = true
                    finishPlaneOrTask.visibility = View.GONE
                }
            }


        }
    }

    fun GenerateADeviceOperateView.updateIsStudying() {
        CoroutineScope(Dispatchers.Main).launch {
            if (isStudying) {
                ivStudying.visibility = View.VISIBLE
            } else {
                ivStudying.visibility = View.GONE
            }
        }
    }

    /**
     * The 500 ms pause runs off the main thread. The scroll then runs back on Main, after view
     * work posted before it has had time to finish.
     */
    fun GenerateADeviceOperateView.ScrollToRight() {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                delay(500)
            }
            myZoomLineChart.scrollview.fullScroll(ScrollView.FOCUS_RIGHT)
        }


    }

    /**
     * After a reload, the chart follows the newest point only if the user is already looking near
     * the end. The line must have more than 3 points, and the second-to-last point must lie in a
     * window that starts a third of a width left of scrollX and spans one width. Example: scrollX
     * 1000 and width 900 give the window 700..1600, so a point at x 1500 causes a scroll right
     * after 300 ms.
     */
    fun GenerateADeviceOperateView.addChartData() {
        myZoomLineChart.reloadAllData();
        val item = myZoomLineChart.container.lineDataArray[0]
        if (item.size > 3) {

            val lastIndex = item.size - 2
            var currentStartXAxis =
                myZoomLineChart.scrollview.scrollX - myZoomLineChart.scrollview.width / 3
            var currentEndXAxis = currentStartXAxis + myZoomLineChart.scrollview.width
            var endLineX = item[lastIndex].x
            if (currentStartXAxis <= endLineX && endLineX < currentEndXAxis) {
                val th = object : Thread() {
                    override fun run() {

                        super.run()
                        sleep(300)
                        // The sleep runs on a plain background thread, so the scroll is posted
                        // back to the chart's UI thread.
                        myZoomLineChart.post {
                            myZoomLineChart.scrollview.fullScroll(ScrollView.FOCUS_RIGHT)
                        }

                    }
                }
                th.start()

            }
        }


    }

    /**
     * When there are neither chart points nor same-day records, the card shows the no-data error
     * and the chart is not reloaded. Otherwise the error is hidden, the mode label is set as in
     * updateStudyState, and the same follow-the-end check as addChartData runs.
     */
    fun GenerateADeviceOperateView.updateChart() {
        if (chartDatas.isEmpty() && sameDayList.isEmpty()) {
            this.showError(ErrorType.NoStudyData, this@VMChild)
            return

        }
        this.hideError()
        CoroutineScope(Dispatchers.Main).launch {
            when (studyState) {
                "0" -> {
                    tvStudyTypeNow.text = "AI模式"
                    finishPlaneOrTask.visibility = View.GONE
                }
                "1" -> {
                    tvStudyTypeNow.text = "计划模式"
                    finishPlaneOrTask.visibility = View.GONE
                }
                "2" -> {
                    tvStudyTypeNow.text = "任务模式"
                    finishPlaneOrTask.visibility = View.VISIBLE
                }
                "4" -> {
                    tvStudyTypeNow.text = "AI模式"
                    finishPlaneOrTask.visibility = View.GONE
                }
            }

            myZoomLineChart.reloadAllData();
            val item = myZoomLineChart.container.lineDataArray[0]
            if (item.size > 3) {

                val lastIndex = item.size - 2
                var currentStartXAxis =
                    myZoomLineChart.scrollview.scrollX - myZoomLineChart.scrollview.width / 3
                var currentEndXAxis = currentStartXAxis + myZoomLineChart.scrollview.width
                var endLineX = item[lastIndex].x
                if (currentStartXAxis <= endLineX && endLineX < currentEndXAxis) {
                    val th = object : Thread() {
                        override fun run() {

                            super.run()
                            sleep(300)
                            myZoomLineChart.post {
                                myZoomLineChart.scrollview.fullScroll(ScrollView.FOCUS_RIGHT)
                            }

                        }
                    }
                    th.start()

                }
            }
        }
    }

    /**
     * A non-empty strLaseMessage always wins. The newest timeline message is used only when that
     * string is empty, and if both are empty the hint is set from an empty string.
     */
    fun GenerateADeviceOperateView.updateLastMsg() {
        CoroutineScope(Dispatchers.Main).launch {
            if (strLaseMessage == "" && lastMessage.isNotEmpty()) {
                card?.tvStudyHint?.text = Html.fromHtml(lastMessage.last().msg)
            } else {
                card?.tvStudyHint?.text = Html.fromHtml(strLaseMessage)
            }

        }
    }

    /**
     * The delete listener removes the tasks from taskList, passes the deletion to
     * mDeviceOperation, and then calls this function again to redraw the list. Only tasks with
     * status 0 and rest 0 are handed to the adapter.
     */
    fun GenerateADeviceOperateView.UpdateTodoList() {
        mWillDoTaskAdapter.setListener(object : TaskOperateInterface {
            override fun DeleteTask(task: List<StudyTaskResponseBean>, taskId: String) {
                for(item in task)
                {
                    taskList.remove(item)
                }
                mDeviceOperation?.DeleteTask(task, taskId)
                this@UpdateTodoList.UpdateTodoList()
            }

        })
        CoroutineScope(Dispatchers.Main).launch {
            var list: MutableList<StudyTaskResponseBean> = mutableListOf()
            for (taskItem in taskList) {
                if (taskItem.status == 0 && taskItem.rest == 0) {
                    list.add(taskItem)
                }
            }
            mWillDoTaskAdapter.addData(list)
        }

    }

    /**
     * The dotted vertical line is shown only when there is at least one same-day record to hang on
     * it.
     */
    fun GenerateADeviceOperateView.ShowTodayStudyHistory() {

        CoroutineScope(Dispatchers.Main).launch {
            mStudyHistoryInMainPageAdapter.addData(sameDayList)
            if (sameDayList.isEmpty()) {
                vVerticalDotLine.visibility = View.GONE
            } else {
                vVerticalDotLine.visibility = View.VISIBLE
            }
        }

    }

    /**
     * Handles two kinds of event. The first is the per-child "StudyLen" code, which adds the span
     * of the current chart to the study total. The second is C1002 for this child, which carries
     * the study state, a timeline message and one study data point.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBambooMsg(mBambooMsgBean: BambooMsgBean) {
        if (mBambooMsgBean.code == "StudyLen" + childInDevData.bobyId) {
            // An empty chartDatas (no study yet today) leaves the study length as it is.
            if (chartDatas.isNotEmpty() && chartDatas.last().type != "B2000") {
                // Adds the time between the first and last chart points. This is skipped when the
                // last point is B2000, so an ended session is not counted here.
                totalStudyLength += minus(
                    chartDatas.last().createDate,
                    chartDatas.first().createDate
                ).toInt()

                card?.UpdateChildStudyTime()
            }
        } else if (mBambooMsgBean.code == "C1002") {
            if (mBambooMsgBean.bobyId == childInDevData.bobyId) {
                isStudying = true

                // Every C1002 message restarts the two-minute watchdog from zero. isStudying
                // therefore falls back to false only after 120 one-second ticks with no new
                // message.
                timer.cancel()
                timer.purge()
                iTimeCounter = 0
                timer = Timer()
                //如果超过两分钟没有收到学习数据，则认为孩子没有学习
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        try {
                            iTimeCounter += 1
                            if (iTimeCounter == 120) {
                                isStudying = false
                                //重置状态
                                timer.cancel()
                                timer.purge()
                                iTimeCounter = 0

                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }, 1000, 1000)
                studyState = mBambooMsgBean.planStatus
                if (mBambooMsgBean.message != "") {
                    // The message string is parsed as a timeline bean, and only its msg text is
                    // kept. Setting strLaseMessage refreshes the hint on the card.
                    var data = JSONObject.parseObject(
                        mBambooMsgBean.message,
                        StudyDataTimelineBean::class.java
                    );
                    strLaseMessage = data.msg

                }
                if (mBambooMsgBean.data.length > 0) {
                    var data = JSONObject.parseObject(
                        mBambooMsgBean.data,
                        StudyDataBean::class.java
                    );

                    // B2001 opens a new session. The points, the cached axis labels, the chart's
                    // line data and the end line are all cleared, and a zero-score point is added
                    // as the new origin. Assigning a new empty list runs the chartDatas setter
                    // before the point is added, and updateALL then redraws with that point.
                    if (data.type == "B2001") {


                        chartDatas = mutableListOf()
                        card?.degreeCache?.clear()
                        card?.myZoomLineChart?.clearData(0)
                        card?.removeEndline()
                        var chartData: ChartData = ChartData()
                        chartData.score = 0f
                        chartData.createDate = data.time.ConvertToDate()
                        chartData.type = data.type
                        // A missing time is replaced by the current time, and isEmptyDateScore
                        // marks the point so the substitution can be recognised later.
                        if (data.time == "") {
                            chartData.createDate = Date()
                            chartData.isEmptyDateScore = true
                        }
                        chartDatas.add(chartData)
                        updateALL()

                    } else if (data.type == "B2000" && mBambooMsgBean.message.contains("本次学习结束")) {

                        // A B2000 message saying the session ended adds the seconds since the last
                        // change to the total, stops the watchdog and clears the studying flag.
                        // Any other B2000 message only clears the flag.
                        totalStudyLength += modifyStudyLengthTimestamp.getSecondPast()
                        modifyStudyLengthTimestamp = System.currentTimeMillis()
                        timer.cancel()
                        timer.purge()
                        iTimeCounter = 0
                        isStudying = false
                    } else if (data.type == "B2000") {
                        isStudying = false
                    } else {

                        // Any other type is treated as a live score sample. The elapsed seconds
                        // are added, the point is appended, and addChartData redraws the chart.
                        totalStudyLength += modifyStudyLengthTimestamp.getSecondPast()
                        modifyStudyLengthTimestamp = System.currentTimeMillis()
                        isStudying = true
                        var chartData: ChartData = ChartData()
                        chartData.score = data.score
                        chartData.createDate = data.time.ConvertToDate()
                        chartData.type = data.type
                        if (data.time == "") {
                            chartData.createDate = Date()
                            chartData.isEmptyDateScore = true
                        }

                        chartDatas.add(chartData)
                        card?.addChartData()

                    }
                    if (chartDatas.isNotEmpty()) {
                        Log.i(
                            "Last Study Time",
                            "最后一条学习时间" + Date().letDatePlusMinutes1(
                                chartDatas.last().createDate,
                                0
                            )
                        )
                    }

                }

            }
        }


    }

    /**
     * The post runs after the chart has been measured. Each inset is 20dp + (width − 40dp) / 2,
     * which equals half the chart width. Example: width 1000px with 40dp = 120px gives 60 + 440 =
     * 500.
     */
    fun GenerateADeviceOperateView.InitChart() {
        myZoomLineChart.post {
            var contentInset =
                ((myZoomLineChart.measuredWidth.toFloat() - context.dp2px(40f)) / 2).toInt()
            myZoomLineChart.setContentInset(
                context.dp2px(20f).toInt() + contentInset,
                context.dp2px(20f).toInt() + contentInset
            )
        }
        myZoomLineChart.setDataSource(object : LineContainerCanvasDataSource {
            override fun datasOfLine(lineIndex: Int): Int {

                return chartDatas.size;


            }

            // Each point's geometry is stored on its ChartData and reused. The cache is dropped
            // only when the list is replaced, as happens on B2001.
            override fun pointOfData(lineIndex: Int, dataIndex: Int): DrawLineData {
                if (chartDatas[dataIndex].cache != null) {
                    return chartDatas[dataIndex].cache!!
                }
                // x is the point's interval from the first point multiplied by 1.3333333dp.
                // Because xAxisInterval is 80dp, each axis step covers 60 of these interval units.
                var allinterval =
                    Date().minusTwoDate(chartDatas.first().createDate ?: Date(), chartDatas[dataIndex].createDate)
                var pixelInterval = context.dp2px(1.3333333f)
                // y equals 20dp + 0.75dp × (100 − score). A score of 100 sits at 20dp, a score of
                // 0 at 95dp, and a score of 60 at 20 + 30 = 50dp.
                var y = context.dp2px(75f) / 100
                var pointPaint: Paint

                // B2008 points use the offline paint, B2000, B2006, B2009 and B2010 points use the
                // leave paint, and all other types use the normal paint.
                when (chartDatas[dataIndex].type) {
                    "B2006" -> {
                        pointPaint = leavePaint
                    }
                    "B2008" -> {
                        pointPaint = offLinePaint

                    }
                    "B2000" -> {
                        pointPaint = leavePaint
                    }
                    "B2009" -> {
                        pointPaint = leavePaint

                    }
                    "B2010" -> {
                        pointPaint = leavePaint

                    }
                    else -> {
                        pointPaint = normalPaint
                    }
                }

                chartDatas[dataIndex].cache =
                    DrawLineData(
                        pointPaint,
                        (allinterval * pixelInterval).toInt(),
                        (context.dp2px(20f) + y * (100 - chartDatas[dataIndex].score)).toInt()
                    )
                return chartDatas[dataIndex].cache!!
            }

            override fun xAxisInterval(zoom: Float): Int {
                return context.dp2px(80f).toInt()
            }

            // Labels are cached by index in degreeCache. A new style is appended only when its
            // index equals the cache size, so the cache stays a run starting at 0, and indices
            // outside it are rebuilt on every call.
            override fun xAxisScale(zoom: Float, index: Int, x: Int): ScaleStyle {
                if (degreeCache.indices.contains(index)) {
                    return degreeCache[index]
                }
                var text = ""
                // Every fifth index gets its label from letDatePlusMinutes, using the first
                // point's date and the index. Other indices are written as elapsed time, for
                // example 45 → "45分", 120 → "2时" and 75 → "1时15分". With no points, even multiples
                // of 5 use the elapsed form.
                if (chartDatas.isNotEmpty() && index % 5 == 0) {
                    text = Date().letDatePlusMinutes(chartDatas.first().createDate, index)
                } else {
                    if (index < 60) {
                        text = index.toString() + "分"
                    } else {
                        var aChange = index % 60
                        if (aChange == 0) {
                            text = (index / 60).toString() + "时"
                        } else {
                            text = (index / 60).toString() + "时" + "${aChange}分"
                        }

                    }

                }

                var degreeStyle = ScaleStyle(
                    context.dp2px(95f).toInt(),
                    BambooApplication.chartHeight,
                    degreePaint,
                    text,
                    degreeLabelPaint,
                    0
                )
                if (index == degreeCache.size) {
                    degreeCache.add(degreeStyle)
                }
                return degreeStyle
            }

            override fun numbersOfLine(): Int {
                return 1
            }

            // Converts scrollX back into interval units and selects the point nearest to that
            // position for SwitchAnimation.
            override fun onScrolledChanged(scrollX: Int, scrollY: Int) {
                if (chartDatas.isEmpty()) {
                    return
                }
                var v =
                    scrollX / context.dp2px(1.3333333f)
                val fiDate: Date = chartDatas.first().createDate
                for (item in chartDatas) {
                    Date().minusTwoDate(fiDate, item.createDate)
                }
                //找到距离最近的元素
                var minDistanceItemIndex = 0
                var minDistance = v
                // The walk starts at index 0, whose distance is v, and stops at the first index
                // that is not closer than the best so far. It finds the true nearest point when
                // the times rise along the list. Example: v = 100 and points at 0, 60, 130, 200
                // give distances 100, 40, 30, 100, so index 2 is chosen.
                for (index in 1 until chartDatas.size) {
                    var timeInterval =
                        Math.abs(Date().minusTwoDate(fiDate, chartDatas[index].createDate) - v)
                    if (timeInterval < minDistance) {
                        minDistance = timeInterval
                        minDistanceItemIndex = index
                    } else {
                        break
                    }
                }
                SwitchAnimation(chartDatas[minDistanceItemIndex])
            }
        })
        // Reloads and scrolls to the right right away, so a freshly bound card opens on the newest
        // data.
        myZoomLineChart.reloadAllData()
        myZoomLineChart.scrollview.fullScroll(ScrollView.FOCUS_RIGHT)
    }

    /**
     * The reset is posted to the end line view so it runs on the UI thread. It moves the line to x
     * = −20 and y = 25dp.
     */
    fun GenerateADeviceOperateView.removeEndline() {
        var endLine = myZoomLineChart.endLine
        endLine.post {
            myZoomLineChart.endLine.x = -20f
            myZoomLineChart.endLine.y = context.dp2px(25f)
        }


    }


}
