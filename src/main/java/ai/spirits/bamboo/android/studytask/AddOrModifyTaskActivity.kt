/*
 * Lets the user build a new timed study plan or edit an existing one for the selected child, where
 * the list alternates task entries at even positions with rest entries at odd ones and usually
 * ends with a pair of placeholder entries. initData seeds tempTaskArray from the application's
 * cached task list and wires the duration picker and the soft-keyboard listener. initView wires
 * the start-time picker, the list adapter's edit, delete and stop messages, and the save controls.
 * Edits go through one shared panel (flFrame and clModifyTaskInfo) driven by iEditPosition, and
 * saveTaskItem writes that panel back into tempTaskArray. Server work is issued by request code: a
 * new plan is sent whole, while in modify mode changed entries are queued in modifyTaskArray, sent
 * with strFlag or as a deletion, and the plan is then reloaded.
 */
package ai.spirits.bamboo.android.studytask

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.BambooMsgBean
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.StudyDataBean
import ai.spirits.bamboo.android.expand.letDatePlusMinutes
import ai.spirits.bamboo.android.expand.letDatePlusMinutes3
import ai.spirits.bamboo.android.expand.getScreenHeight
import ai.spirits.bamboo.android.expand.isKeyboardShowing
import ai.spirits.bamboo.android.expand.showOrHideKeyboard
import ai.spirits.bamboo.android.expand.sp2px
import ai.spirits.bamboo.android.studytask.bean.StudyTaskResponseBean
import ai.spirits.bamboo.android.studytask.keyboardListener.SoftKeyBoardListener
import ai.spirits.bamboo.android.studytask.widget.TaskLimitSelect

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.cyralor.core.async.TokenException

import java.io.IOException
import java.util.Date

import kotlinx.android.synthetic.main.activity_add_or_modify_task.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddOrModifyTaskActivity : BambooActivity() {
    /**
     * Request codes passed to request(); doInBackground picks the server call by this value and
     * onSuccess picks the result handling by the same value.
     */
    private val GETTASKPLANE = 1000
    private val SETTASKPLANE = 1001
    private val MODIFYTASKPLANE = 1002
    private val DELETETASKPLANE = 1003
    internal val SETSTARTTASKTIME = 1004
    private val STOPONETASK = 1005
    var iEditPosition = -1//当前正在编辑的项目
    private val mTaskItemAdapter by lazy { TaskItemAdapter() }
    var strTaskId = ""
    /**
     * Panel y position taken from the keyboard height each time the keyboard shows.
     */
    var fNewPosition = 0f
    /**
     * Panel y position restored when the panel closes; showFlFrame copies it from the edited
     * entry's iOriYinScreen.
     */
    var fOriPosition = 0f
    var bIsModify = false
    /**
     * Rest duration in minutes captured when a rest entry opens for editing; the flFrame click
     * compares against it to choose add, delete, update or nothing.
     */
    var iPreviousRestTime = 0
    /**
     * Set by onStudyEvent; when true, saving with the position-0 start label makes the save button
     * ask whether to start now or delay five minutes.
     */
    var isStudying=false
    /**
     * Action sent with MODIFYTASKPLANE; modifyData sets it to "add" or "update" just before the
     * request.
     */
    var strFlag = ""
    var modifyTaskArray: MutableList<StudyTaskResponseBean> = ArrayList()//已经修改的任务
    var tempTaskArray: MutableList<StudyTaskResponseBean> = ArrayList()//所有任务，非修改的要从这个数组里取而不要从家里数组里取，和修改数组一样起一个中转作用
    /**
     * Start time for SETSTARTTASKTIME: "now" is sent as an empty string, any other value is sent
     * unchanged.
     */
    var setStartTime = ""
    var studyPlanTimeArray: ArrayList<Int> = ArrayList()//设置任务用的List
    var restPlanTimeArray: ArrayList<Int> = ArrayList()//设置休息用的List
    /**
     * Index into tempTaskArray of the entry to stop, set from the adapter's message 2 and read by
     * doInBackground and onSuccess for STOPONETASK.
     */
    var strQuestItemIndex=-1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_or_modify_task)
        // Read before initData, which branches on bIsModify to pick the plan id and which controls
        // to show.
        if (intent.hasExtra("isModify")) {
            bIsModify = intent.getBooleanExtra("isModify", false)
        }
        initData()
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun initData() {
        // True only on the first call, while the arrays are still empty; onSuccess reruns initData
        // after a failed reload, and this flag keeps the keyboard listener from being registered a
        // second time.
        val bFirstInit = studyPlanTimeArray.isEmpty()
        studyPlanTimeArray.clear()
        restPlanTimeArray.clear()
        // Study choices run from 5 to 120 minutes in steps of 5, so index i holds (i + 1) * 5; the
        // rest choices below start at 0, so index i holds i * 5.
        for (i in 1..24) {//初始化用来设置一次性任务时间选择器的Array
            studyPlanTimeArray.add(i * 5)
        }
        for (i in 0..24) {//初始化用来设置任务间休息选择器的Array
            restPlanTimeArray.add(i * 5)
        }
        // Entries are appended, so a rerun of initData relies on tempTaskArray being cleared
        // beforehand.
        BambooApplication.mAllDataWithDevice.deviceVMs[BambooApplication.strDeviceNo]?.selectedChildVM?.taskList?.let {
            tempTaskArray.addAll(it)
        }
        if (bIsModify&&tempTaskArray.size>0){
            // In modify mode the first entry's taskId identifies the plan for the modify and
            // delete calls.
            strTaskId=tempTaskArray.first().taskId
        }
        // An empty list becomes three entries, the first built with an extra true flag; a
        // non-empty list under 16 entries gets the trailing placeholder pair appended.
        if (tempTaskArray.size < 16) {
            if (tempTaskArray.isEmpty()) {
                tempTaskArray.add(StudyTaskResponseBean(0, true))
                tempTaskArray.add(StudyTaskResponseBean(1))
                tempTaskArray.add(StudyTaskResponseBean(0))
            } else {
                tempTaskArray.add(StudyTaskResponseBean(1))
                tempTaskArray.add(StudyTaskResponseBean(0))
            }
        }

        var strSelectedChildName = ""
        for (i in BambooApplication.mChildrenList) {
            if (i.bobyId == BambooApplication.strSelectedChildId) {
                strSelectedChildName = i.bobyName
            }
        }
        // Picker callback where what 1 carries the selected index; the parity of iEditPosition
        // decides whether the index is read from the study or rest array. Both the panel preview,
        // with its last two characters shrunk to 16sp, and the list duration are updated, and the
        // edited entry is marked no longer temporary.
        chooseTaskPlan.setHandler(object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    1 -> {
                        val index = msg.obj as Int
                        findViewById<TextView>(R.id.tvChooseTaskDuration).post {//设置一次性任务时长选择器当前Item的标题的方法
                            if (iEditPosition % 2 == 0) {
                                val taskTime = SpannableString(
                                    studyPlanTimeArray[index].toString()+ "分钟"
                                )
                                taskTime.setSpan(
                                    AbsoluteSizeSpan(
                                        this@AddOrModifyTaskActivity.sp2px(16f).toInt()
                                    ), taskTime.length - 2, taskTime.length,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                                findViewById<TextView>(R.id.tvChooseTaskDuration).text = taskTime
                            } else {
                                val restTime = SpannableString(
                                    restPlanTimeArray[index].toString()+ "分钟"
                                )
                                restTime.setSpan(
                                    AbsoluteSizeSpan(
                                        this@AddOrModifyTaskActivity.sp2px(16f).toInt()
                                    ), restTime.length - 2, restTime.length,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                                findViewById<TextView>(R.id.tvChooseTaskDuration).text = restTime
                            }
                        }
                        findViewById<TextView>(R.id.tvTaskDuration).post {//更新列表中当前Item的时长
                            findViewById<TextView>(R.id.tvTaskDuration).text =
                                if (iEditPosition % 2 == 0)
                                    "${studyPlanTimeArray[index]}分钟"
                                else
                                    "${restPlanTimeArray[index]}分钟"
                        }
                        tempTaskArray[iEditPosition].bIsTemp = false
                    }
                }
            }
        })
        // On keyboard show the panel moves to y equal to the keyboard height, and for an entry
        // being edited the picker scrolls to planTimes / 5 - 1 because the study array starts at
        // 5: a 30-minute task gives 6 - 1 = 5, whose value is 30.
        if (bFirstInit) SoftKeyBoardListener.setListener(this,
            object : SoftKeyBoardListener.OnSoftKeyBoardChangeListener {
                override fun keyBoardShow(height: Int) {
                    fNewPosition = (height - 0).toFloat()
                    findViewById<FrameLayout>(R.id.flFrame).visibility = View.VISIBLE
                    if (iEditPosition > -1) {
                        chooseTaskPlan.post {
                            val taskTime = SpannableString(
                                "${tempTaskArray[iEditPosition].planTimes}分钟"
                            )
                            taskTime.setSpan(
                                AbsoluteSizeSpan(
                                    this@AddOrModifyTaskActivity.sp2px(16f).toInt()
                                ), taskTime.length - 2, taskTime.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            findViewById<TextView>(R.id.tvChooseTaskDuration).text = taskTime
                            val position = tempTaskArray[iEditPosition].planTimes / 5
                            findViewById<TaskLimitSelect>(R.id.chooseTaskPlan).ScrollToTimePosition(
                                position - 1
                            )
                        }
                    }
                    findViewById<FrameLayout>(R.id.flFrame).post {
                        findViewById<ConstraintLayout>(R.id.clModifyTaskInfo).y = fNewPosition
                    }
                }

                // The panel is closed by the key listener and the flFrame click instead of here.
                override fun keyBoardHide(height: Int) {
                }
            }
        )
        // Modify mode hides the start-time picker and the save button; the header shows the first
        // entry's taskDate from its first space through the next five characters, so a value
        // shaped like "date HH:mm:ss" shows " HH:mm", and an empty taskDate shows the label the
        // start-time picker uses for position 0.
        if (bIsModify) {
            tvSelectedTime.visibility = View.GONE
            chooseTaskPlanStartTime.visibility = View.GONE
            btnSaveTaskList.visibility = View.GONE
            textView11.text = "任务清单整体开始时间"
            tvListStartTime.text = if (tempTaskArray.first().taskDate != "")
                tempTaskArray.first().taskDate.substring(
                    tempTaskArray.first().taskDate.indexOf(" "),
                    tempTaskArray.first().taskDate.indexOf(" ") + 6
                )
            else
                "立即开始"
        } else {
            tvSelectedTime.visibility = View.VISIBLE
            chooseTaskPlanStartTime.visibility = View.VISIBLE
            btnSaveTaskList.visibility = View.VISIBLE
            textView11.text = "设置任务清单整体开始时间"
        }
    }

    private fun initView() {
        findViewById<ImageView>(R.id.ivGoBackAAMT).setOnClickListener {
            finish()
        }

        // Start offsets in minutes: 0, 5, 10, 20, 30, then 60 to 360 every 30, sixteen values in
        // all; position 0 is later sent as an empty start time.
        var taskRestArr = ArrayList<Int>()
        taskRestArr.add(0)
        taskRestArr.add(5)
        taskRestArr.add(10)
        taskRestArr.add(20)
        taskRestArr.add(30)
        for (i in 60..360 step 30) {
            taskRestArr.add(i)
        }
        chooseTaskPlanStartTime.setStartTimeLimit(taskRestArr)
        chooseTaskPlanStartTime.setHandler(object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    1 -> {
                        // Negative positions are clamped to 0. Position 0 shows a fixed label at
                        // 34sp; any other position shows now plus taskRestArr[pos] minutes from
                        // letDatePlusMinutes3 followed by a two-character suffix. doInBackground
                        // parses this text back for SETTASKPLANE by dropping the suffix and
                        // appending ":00", so both places must stay in step.
                        val pos = if ((msg.obj as Int) > 0) msg.obj as Int else 0
                        if (pos == 0) {
                            findViewById<TextView>(R.id.tvSelectedTime).text = "立即开始"
                            findViewById<TextView>(R.id.tvSelectedTime).textSize = 34f
                        } else {
                            val strStartTime = SpannableString(
                                "${letDatePlusMinutes3(
                                    Date(),
                                    Date(),
                                    taskRestArr[pos]
                                )}开始"
                            )
                            strStartTime.setSpan(
                                AbsoluteSizeSpan(
                                    this@AddOrModifyTaskActivity.sp2px(16f).toInt()
                                ), strStartTime.length - 2, strStartTime.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            findViewById<TextView>(R.id.tvSelectedTime).text = strStartTime
                        }
                    }
                }
            }
        })
        chooseTaskPlanStartTime.post {
        }
        val linearLayoutManager = LinearLayoutManager(getContext())
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.rlvTaskList).layoutManager = linearLayoutManager//设置RecyclerView先定位与Linear模式
        // The adapter is handed tempTaskArray here and again after each change, because several
        // paths replace or reshape that list.
        mTaskItemAdapter.addData(tempTaskArray)
        findViewById<RecyclerView>(R.id.rlvTaskList).adapter = mTaskItemAdapter
        findViewById<RecyclerView>(R.id.rlvTaskList).addItemDecoration(AddOrModifyTaskActivity.MyItemDecoration())
        mTaskItemAdapter.setHandler(object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    0 -> {//对列表中某个项目请求他的编辑权限给他做回显
                        iEditPosition = msg.obj as Int
                        if (iEditPosition % 2 == 0) {//任务从0开始，0偶数为任务，1基数为休息
                            findViewById<TaskLimitSelect>(R.id.chooseTaskPlan).setStartTimeLimit(
                                studyPlanTimeArray
                            )//这时候是学习时间选择器
                        } else {
                            findViewById<TaskLimitSelect>(R.id.chooseTaskPlan).setStartTimeLimit(
                                restPlanTimeArray
                            )//这时候是休息时间选择器
                        }
                        showFlFrame()
                    }
                    1 -> {//对列表中的某个项目请求删除
                        val position = msg.obj as Int
                        // Deletion queues entries in modifyTaskArray: a three-entry list queues
                        // all of them; the last real task, three from the end just before the
                        // placeholder pair, is queued with the rest before it; any other task with
                        // the rest after it. With seven entries, deleting position 4 queues 3 and
                        // 4, while deleting position 2 queues 2 and 3.
                        if (tempTaskArray.size == 3) {
                            modifyTaskArray.addAll(tempTaskArray)
                        } else {
                            if (position == (tempTaskArray.size - 2) - 1) {
                                modifyTaskArray.add(tempTaskArray[position - 1])
                                modifyTaskArray.add(tempTaskArray[position])
                            } else {
                                modifyTaskArray.add(tempTaskArray[position])
                                modifyTaskArray.add(tempTaskArray[position + 1])
                            }

                            // Queued entries leave the local list at once; in modify mode the
                            // queue is then sent for deletion and the plan reloaded, while for a
                            // new plan the queue is simply cleared.
                            tempTaskArray.removeAll(modifyTaskArray)
                            mTaskItemAdapter.addData(tempTaskArray)
                            mTaskItemAdapter.notifyDataSetChanged()
                        }
                        // An unsaved plan has nothing to delete on the server: deleting its only
                        // task (all three entries queued) leaves a new plan's three entries.
                        if (bIsModify) request(DELETETASKPLANE) else {
                            if (modifyTaskArray.size == 3) {
                                tempTaskArray.clear()
                                tempTaskArray.add(StudyTaskResponseBean(0, true))
                                tempTaskArray.add(StudyTaskResponseBean(1))
                                tempTaskArray.add(StudyTaskResponseBean(0))
                                mTaskItemAdapter.addData(tempTaskArray)
                                mTaskItemAdapter.notifyDataSetChanged()
                            }
                            modifyTaskArray.clear()
                        }
                    }
                    2->{
                        // The index is kept in strQuestItemIndex because doInBackground and
                        // onSuccess read it later for STOPONETASK.
                        strQuestItemIndex=msg.obj as Int
                        request(STOPONETASK)
                    }
                }
            }
        })

        // Back is consumed only while the keyboard is showing, and otherwise falls through to the
        // default handling. Enter closes the panel and saves only when an item is being
        // edited.
        etTaskName.setOnKeyListener(object : View.OnKeyListener {
            // Returning true consumes the key; the ENTER branch also consumes the key-up, so only
            // the key-down closes the panel and saves.
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {//返回键
                        val imManager =
                            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        if (this@AddOrModifyTaskActivity.isKeyboardShowing()) {
                            if (v != null) {
                                this@AddOrModifyTaskActivity.showOrHideKeyboard(v, false)
                            }
                            findViewById<FrameLayout>(R.id.flFrame).visibility = View.GONE
                            return true
                        }
                    }
                    KeyEvent.KEYCODE_ENTER -> {
                        if (event?.action != KeyEvent.ACTION_DOWN) return true
                        if (v != null) {
                            this@AddOrModifyTaskActivity.showOrHideKeyboard(v, false)
                        }
                        findViewById<FrameLayout>(R.id.flFrame).visibility = View.GONE
                        // The panel goes back to the y stored for the edited entry before the item
                        // is saved.
                        findViewById<ConstraintLayout>(R.id.clModifyTaskInfo).y = fOriPosition
                        if (iEditPosition == -1) return true//如果当前没有编辑的项目，就直接跳过直接返回true去关闭键盘
                        saveTaskItem()
                        return true
                    }
                }
                return false
            }
        })

        // Tapping the frame commits the edit. Rest entries take their minutes from tvTaskDuration;
        // in modify mode an unchanged value sends nothing, a rest going from 0 to a positive value
        // is added, one set to 0 is deleted, and any other change is sent as an update. Task
        // entries are saved through saveTaskItem.
        findViewById<FrameLayout>(R.id.flFrame).setOnClickListener {
            if (tempTaskArray[iEditPosition].rest == 1) {//修改的是休息
                tempTaskArray[iEditPosition].planTimes =
                    tvTaskDuration.text.toString().replace("分钟", "").toInt()//更新临时List，这时候修改的是休息
                mTaskItemAdapter.addData(tempTaskArray)
                mTaskItemAdapter.notifyDataSetChanged()
                if (bIsModify) {
                    if (iPreviousRestTime == tempTaskArray[iEditPosition].planTimes) {
                        ;
                    } else {
                        modifyTaskArray.add(tempTaskArray[iEditPosition])
                        if (iPreviousRestTime == 0 && tempTaskArray[iEditPosition].planTimes > 0)
                            modifyData("add")
                        else if (tempTaskArray[iEditPosition].planTimes == 0)
                            request(DELETETASKPLANE)
                        else
                            modifyData("update")
                    }
                }
            } else {//修改的是任务
                if (iEditPosition != -1) {
                    if (iEditPosition <= tempTaskArray.size - 1) {
                        saveTaskItem()
                    } else if (!tempTaskArray.last().bIsTemp) {
                        saveTaskItem()
                    }
                }
            }
            // Whatever was edited, the keyboard and frame are hidden and the panel returns to
            // fOriPosition.
            this@AddOrModifyTaskActivity.showOrHideKeyboard(it, false)
            findViewById<FrameLayout>(R.id.flFrame).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clModifyTaskInfo).y = fOriPosition
        }

        val tmpViewList = debarHideKeyboardViewList
        tmpViewList.add(findViewById<FrameLayout>(R.id.flFrame))

        findViewById<Button>(R.id.btnSaveTaskList).setOnClickListener {
            Log.i("TaskArray","标题："+ tempTaskArray.first().title+",长度"+ tempTaskArray.size)
            // Saving needs more than three entries or a titled first entry, so a three-entry plan
            // is sent only once its first entry has a title.
            if (tempTaskArray.size > 3 || tempTaskArray.first().title != "") {
                // The dialog's what 0 sets "now", which doInBackground sends as an empty start
                // time, and what 1 sets now plus 5 minutes via letDatePlusMinutes; both then use
                // SETSTARTTASKTIME with the whole list.
                if(isStudying&&tvSelectedTime.text=="立即开始"){//如果用户这时请求立即开始，给供其提示推迟5分钟或立即停止
                    var strSelectedChildName=""
                    for (i in BambooApplication.allChildren) {
                        if (i.bobyId == BambooApplication.strSelectedChildId) {
                            strSelectedChildName = i.bobyName
                        }
                    }
                    BambooApplication.mMessageUtils.showTaskDelayMessage(getContext(),strSelectedChildName,object :Handler(){
                        override fun handleMessage(msg: Message) {
                            super.handleMessage(msg)
                            when (msg.what) {
                                0 -> {
                                    setStartTime="now"
                                    request(SETSTARTTASKTIME)
                                }
                                1->{
                                    setStartTime ="${letDatePlusMinutes(Date(),Date(),5)}"
                                    request(SETSTARTTASKTIME)
                                }
                            }
                        }
                    })
                }else {
                    // Otherwise the whole tempTaskArray is sent with the start time parsed from
                    // tvSelectedTime.
                    request(SETTASKPLANE)

                }
            }

        }
    }

    /**
     * Opens the edit panel for iEditPosition unless that entry's status is 1 or 2, the values
     * onSuccess gives a stopped entry and its successor, so those entries stay uneditable.
     */
    private fun showFlFrame() {
        if (tempTaskArray[iEditPosition].status != 1 && tempTaskArray[iEditPosition].status != 2){
            // Rest entries disable the name field and centre the panel vertically; the y is set in
            // a post so measuredHeight is already known, e.g. a 2000 screen and a 600 panel give y
            // = 700.
            if (tempTaskArray[iEditPosition].rest == 1) {//显示时判断一下是否是休息，如果是则关闭软键盘显示时长编辑框，并记录执行时长
                iPreviousRestTime = tempTaskArray[iEditPosition].planTimes
                findViewById<EditText>(R.id.etTaskName).isEnabled = false
                findViewById<FrameLayout>(R.id.flFrame).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.clModifyTaskInfo).post {
                    findViewById<ConstraintLayout>(R.id.clModifyTaskInfo).y =
                        this.getScreenHeight() / 2 - findViewById<ConstraintLayout>(R.id.clModifyTaskInfo).measuredHeight / 2f
                }
                if (tempTaskArray[iEditPosition].rest == 1) {
                    // The rest array starts at 0, so planTimes / 5 is the picker index directly:
                    // 15 minutes gives index 3, value 15, unlike the - 1 used for tasks on
                    // keyboard show.
                    val position = tempTaskArray[iEditPosition].planTimes / 5

                    findViewById<TaskLimitSelect>(R.id.chooseTaskPlan).ScrollToTimePosition(position)
                    findViewById<TextView>(R.id.tvChooseTaskDuration).post {
                        val taskTime = SpannableString(
                            tempTaskArray[iEditPosition].planTimes.toString() + "分钟"
                        )
                        taskTime.setSpan(
                            AbsoluteSizeSpan(this.sp2px(16f).toInt()),
                            taskTime.length - 2, taskTime.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        findViewById<TextView>(R.id.tvChooseTaskDuration).text = taskTime
                    }
                }
            }else{
                // Task entries enable the name field and show the keyboard; the keyboard listener
                // then positions the panel and scrolls the picker.
                findViewById<EditText>(R.id.etTaskName).isEnabled = true
                this@AddOrModifyTaskActivity.getContext().showOrHideKeyboard(
                    findViewById<EditText>(R.id.etTaskName),
                    true
                )
            }
            fOriPosition = tempTaskArray[iEditPosition].iOriYinScreen.toFloat()
            findViewById<EditText>(R.id.etTaskName).setText(tempTaskArray[iEditPosition].title)
            // The hint numbers tasks from 1 across pairs: position 4 gives (4 / 2) + 1 = 3, and
            // saveTaskItem uses the hint as the title when the field is left empty.
            findViewById<EditText>(R.id.etTaskName).hint = "挑战" + ((iEditPosition / 2) + 1)
            findViewById<EditText>(R.id.etTaskName).requestFocus()
            findViewById<TextView>(R.id.tvTaskDuration).text =
                tempTaskArray[iEditPosition].planTimes.toString() + "分钟"
        }
    }

    /**
     * Writes the panel's name and duration into tempTaskArray[iEditPosition], parsing the minutes
     * from tvTaskDuration after removing its unit suffix, so iEditPosition must already hold a
     * valid index.
     */
    fun saveTaskItem() {
        tempTaskArray[iEditPosition].title =
            if (etTaskName.text?.toString() == "") etTaskName.hint.toString() else etTaskName.text.toString()//更新临时List
        tempTaskArray[iEditPosition].planTimes =
            tvTaskDuration.text.toString().replace("分钟", "").toInt()
        tempTaskArray[iEditPosition].bIsTemp = false
        // Editing the last entry adds another placeholder pair while iEditPosition is under 15 and
        // the list under 16 entries, so the plan can keep growing at its end.
        if (iEditPosition == tempTaskArray.size - 1 && iEditPosition < 15 && tempTaskArray.size < 16) {
            tempTaskArray.add(StudyTaskResponseBean(1))
            tempTaskArray.add(StudyTaskResponseBean(0))
            mTaskItemAdapter.notifyItemChanged(iEditPosition + 1)
            mTaskItemAdapter.notifyItemChanged(iEditPosition + 2)
        }
        // In modify mode an entry with a server taskId is queued alone and sent as an update;
        // otherwise every entry still lacking a taskId is queued and sent as an add.
        if (bIsModify) {
            if (tempTaskArray[iEditPosition].taskId != "") {
                modifyTaskArray.add(tempTaskArray[iEditPosition])
                modifyData("update")
            } else {
                for (tempItem in tempTaskArray) {
                    if (tempItem.taskId == "")
                        modifyTaskArray.add(tempItem)
                }
                modifyData("add")
            }
        }
        mTaskItemAdapter.addData(tempTaskArray)
        mTaskItemAdapter.notifyDataSetChanged()
    }

    class MyItemDecoration : RecyclerView.ItemDecoration() {//重写列表之间的间距
        /**
         * Adds an 8-pixel gap below every list item; outRect values are raw pixels, not dp.
         */
        override fun getItemOffsets(outRect: Rect, position: Int, parent: RecyclerView) {
            outRect.set(0, 0, 0, 8)
        }
    }

    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {
        if (requsetCode == GETTASKPLANE) {
            // With no selected child, null is returned without calling the server.
            return if (BambooApplication.strSelectedChildId != "")
                BambooAction.get(getContext()).GetTaskPlane()
            else
                null
        }
        if(requsetCode==STOPONETASK){
            return BambooAction.get(getContext()).StopTask(tempTaskArray[strQuestItemIndex].id)
        }
        if (requsetCode == SETSTARTTASKTIME) {
            // "now" becomes an empty start time; any other setStartTime is passed unchanged.
            return BambooAction.get(getContext()).AddTask_Plane(tempTaskArray as ArrayList<StudyTaskResponseBean>,if(setStartTime!="now") setStartTime else "")
        }
        if (requsetCode == SETTASKPLANE) {
            // The position-0 label maps to an empty start time; otherwise the picker text loses
            // its two-character suffix and gains ":00".
            return BambooAction.get(getContext()).AddTask_Plane(tempTaskArray as ArrayList<StudyTaskResponseBean>, if(tvSelectedTime.text.toString()!="立即开始") tvSelectedTime.text.toString().replace("开始","")+":00" else "")
        }
        if (requsetCode == MODIFYTASKPLANE) {
            return BambooAction.get(getContext())
                .ModifyTaskPlane(strFlag, strTaskId, modifyTaskArray as ArrayList<StudyTaskResponseBean>)
        }
        if (requsetCode == DELETETASKPLANE) {
            return BambooAction.get(getContext())
                .DeleteTaskPlane(strTaskId, modifyTaskArray as ArrayList<StudyTaskResponseBean>)
        }
        return null
    }

    /**
     * Each branch casts result to BaseBean; every MODIFYTASKPLANE and DELETETASKPLANE result is
     * followed by a GETTASKPLANE reload.
     */
    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        if (requestCode == GETTASKPLANE) {
            result as BaseBean
            if (result.code == 0) {
                // A successful reload replaces tempTaskArray with a new parsed list, so the
                // adapter is handed that new object, with the placeholder pair appended when it
                // has fewer than 16 entries.
                tempTaskArray =
                    JSONObject.parseArray(result.data, StudyTaskResponseBean::class.java)
                if (tempTaskArray.size < 16) {
                    tempTaskArray.add(StudyTaskResponseBean(1))
                    tempTaskArray.add(StudyTaskResponseBean(0))
                    mTaskItemAdapter.notifyItemChanged(iEditPosition + 1)
                    mTaskItemAdapter.notifyItemChanged(iEditPosition + 2)
                }
                mTaskItemAdapter.addData(tempTaskArray)
            } else {
                // A failed reload clears the child's cached task list, switches to new-plan mode
                // and reruns initData on an emptied tempTaskArray; bFirstInit is then false, so
                // the keyboard listener is not added again.
                BambooApplication.mAllDataWithDevice.childrenMap[BambooApplication.strSelectedChildId]?.taskList = ArrayList()
                tempTaskArray.clear()
                bIsModify=false
                initData()
                mTaskItemAdapter.addData(tempTaskArray)
            }
        }
        if(requestCode==STOPONETASK){
            result as BaseBean
            if(result.code==0){
                GlobalScope.launch(Dispatchers.Main) {
                    // The stopped entry gets status 2 and the next entry, if it lies before the
                    // trailing placeholder pair, gets status 1: with seven entries, stopping index
                    // 2 marks index 3. The list redraw waits 8 seconds on the main dispatcher.
                    tempTaskArray[strQuestItemIndex].status=2
                    if(strQuestItemIndex+1<tempTaskArray.size-2){
                        tempTaskArray[strQuestItemIndex+1].status=1
                    }
                    delay(8000)
                    mTaskItemAdapter.notifyDataSetChanged()
                }
            }
        }
        if (requestCode == SETSTARTTASKTIME) {
            result as BaseBean
            if (result.code == 0) {
                // Success shows the server message with a confirm button and the activity passed
                // along; failure shows the message alone.
                BambooApplication.mMessageUtils.showMessage(getContext(),result.msg,"好的",this)
            }else{
                BambooApplication.mMessageUtils.showMessage(getContext(),result.msg)
            }
        }
        if (requestCode == DELETETASKPLANE) {
            result as BaseBean
            // The queue is emptied before the reload whatever code the result carries.
            modifyTaskArray.removeAll(modifyTaskArray)
            request(GETTASKPLANE)
        }
        if (requestCode == SETTASKPLANE) {
            result as BaseBean
            // The server message is shown whatever its code.
            BambooApplication.mMessageUtils.showMessage(getContext(),result.msg,"好的",this)
        }
        if (requestCode == MODIFYTASKPLANE) {
            result as BaseBean
            modifyTaskArray.removeAll(modifyTaskArray)
            request(GETTASKPLANE)
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStudyEvent(mBambooMsgBean: BambooMsgBean) {//判断当前是否是正在学习的消息
        if (mBambooMsgBean.code == "C1002") {
            if (mBambooMsgBean.bobyId.isEmpty() || mBambooMsgBean.bobyId == BambooApplication.strSelectedChildId) {
                if (mBambooMsgBean.data != "") {
                    var mStudyBean = JSONObject.parseObject(
                        mBambooMsgBean.data,
                        StudyDataBean::class.java
                    )
                    if (mStudyBean.type == "B2001") {
                        isStudying=true
                    }else if (mStudyBean.type == "B2000" && mBambooMsgBean.message.contains("本次学习结束")) {
                        isStudying=false
                    } else {
                        if (mStudyBean.type == "B2000")
                            isStudying=false
                        else
                            isStudying=true
                    }
                }
            }
        }
    }

    /**
     * Sets the action that doInBackground reads for MODIFYTASKPLANE and sends it; callers fill
     * modifyTaskArray first.
     */
    fun modifyData(flag: String) {
        strFlag = flag
        request(MODIFYTASKPLANE)
    }
}
