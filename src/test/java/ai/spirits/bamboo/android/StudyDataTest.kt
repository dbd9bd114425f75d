package ai.spirits.bamboo.android

import ai.spirits.bamboo.android.activity.DataHistoryActivity
import ai.spirits.bamboo.android.activity.DataReportActivity
import ai.spirits.bamboo.android.activity.StudyDataInDayActivity
import ai.spirits.bamboo.android.studytask.AddOrModifyTaskActivity
import ai.spirits.bamboo.android.studytask.widget.TaskLimitSelect
import ai.spirits.bamboo.android.vm.VMChild
import ai.spirits.bamboo.android.widget.GenerateADeviceOperateView
import ai.spirits.bamboo.stubs.Backend
import ai.spirits.bamboo.stubs.Store
import ai.spirits.bamboo.stubs.StudyRoutes
import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.cyralor.core.LocalData
import com.zenvero.widgetcollection.NMDChart.ZoomLineChart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** Study history and session reports, sharing a report, task lists. */
@RunWith(RobolectricTestRunner::class)
class StudyDataTest {
    private val backend get() = TestEnv.stand.backend
    /**
     * Used both to build session timestamps and to parse taskDate values read back from the
     * backend; SimpleDateFormat is not thread-safe, and only the test thread uses this one.
     */
    private val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * Set by card() or by a test itself; being lateinit, reading it before either has run throws.
     */
    private lateinit var main: ActivityController<NewMainActivity>

    @Before
    fun setUp() = TestEnv.fresh()

    @After
    fun tearDown() = TestEnv.end()

    /** The main screen, with the child's card bound. */
    private fun card(child: Store.Child): GenerateADeviceOperateView {
        main = TestEnv.launch(NewMainActivity::class.java)
        // The card is bound only after the app has loaded the child, so vm() can be null for a
        // while; hence the safe calls.
        TestEnv.waitUntil("card bound to the child") { vm(child)?.card != null }
        return vm(child)!!.card!!
    }

    /** A lamp with a child, its new-user gift already taken (so no gift box opens on the card). */
    private fun lamp(user: Store.User = TestEnv.signIn(), name: String = "小明") =
        TestEnv.lampWithChild(user, name).also { it.first.bigGiftStatus = 1 }

    /**
     * The child's view-model in the app-wide map keyed by child id, or null until the app has
     * loaded that child.
     */
    private fun vm(child: Store.Child) = BambooApplication.mAllDataWithDevice.childrenMap[child.id]

    /**
     * Advances the main looper's clock by ms and runs whatever falls due, whereas
     * TestEnv.waitUntil only runs what is already due.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A session as the lamp reports it: a start point, one scored point a minute, the end point. */
    private fun addSession(child: Store.Child, start: String, vararg scores: Int, planTime: Int = 0): String {
        // start must match f's pattern; parse and format below use the same default time zone, so
        // the times round-trip unchanged.
        val t0 = f.parse(start)!!.time
        val points = JSONArray()
        val messages = JSONArray()
        // The loop makes scores.size + 2 points: index 0 is the start, 1..size carry the scores
        // and the last is the end. With scores 60 and 70 at 09:00 this gives 09:00 start, 09:01
        // score 60, 09:02 score 70 and 09:03 end.
        for (i in 0..scores.size + 1) {
            val time = f.format(t0 + i * 60000L)
            val type = if (i == 0) "B2001" else if (i > scores.size) "B2000" else "B2003"
            points.add(JSONObject().fluentPut("time", time).fluentPut("type", type)
                .fluentPut("score", if (type == "B2003") scores[i - 1] else 0))
            // Each point also gets one log message with the same time, so a session of N points
            // has N log entries (five for the 19:00 session below).
            messages.add(JSONObject().fluentPut("createDate", time).fluentPut("msg", "记录$i"))
        }
        // The end is one minute past the last scored point, so k scores make a session of k + 1
        // minutes: three scores give 4 minutes, the 4分0秒 the history expects. Returns the id
        // StudyRoutes gives the session.
        return StudyRoutes.addSession(backend, JSONObject().fluentPut("bobyId", child.id).fluentPut("start", start)
            .fluentPut("end", f.format(t0 + (scores.size + 1) * 60000L)).fluentPut("planTime", planTime)
            .fluentPut("points", points).fluentPut("messages", messages))
    }

    /** Calls the backend stand-in as the signed-in app does. */
    private fun call(path: String, body: JSONObject? = null): JSONObject {
        val c = URL(backend.domain() + Backend.ROOT + path).openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", LocalData.token)
        // Without a body the connection stays a GET; with one it becomes a POST of the object's
        // JSON text.
        if (body != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            // The body must be written before inputStream is read, because reading sends the
            // request and the output can no longer be written after that.
            c.outputStream.use { it.write(body.toJSONString().toByteArray()) }
        }
        // Reading inputStream throws IOException on an error status, so a failed backend call
        // fails the test here instead of returning a body.
        return JSONObject.parseObject(c.inputStream.readBytes().toString(Charsets.UTF_8))
    }

    /** The child's task list as the backend keeps it. */
    private fun plan(child: Store.Child): JSONArray = call("/auth/user/get/findTodoList/" + child.id).getJSONArray("data") ?: JSONArray()

    /**
     * RecyclerView creates views only for rows that fit. Measuring it 1080 px wide and up to 6000
     * px tall, then laying it out at the measured height, makes every row within that height exist
     * as a child.
     */
    private fun rows(v: RecyclerView): List<View> {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.AT_MOST))
        v.layout(0, 0, 1080, v.measuredHeight)
        return (0 until v.childCount).map { v.getChildAt(it) }
    }

    /** Drags the ruler to a column and lets go; it reports the column when it stops. */
    private fun pick(select: TaskLimitSelect, column: Int) {
        // Lets the panel's pending show work run before the ruler is measured.
        idle()
        // The task panel shows with the soft keyboard, which never opens here: lay the ruler out.
        val width = select.resources.displayMetrics.widthPixels
        select.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        select.layout(0, 0, width, 200)
        // The scroll offset is column × 40 dp turned into pixels; at density 1, column 3 scrolls
        // to 120 px.
        select.hsvTimeScroller.scrollTo((column * 40 * select.resources.displayMetrics.density).toInt(), 0)
        // The scroller reports its column only when a touch ends, so an ACTION_UP is fed straight
        // to it with no ACTION_DOWN before it.
        select.hsvTimeScroller.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // Gives the ruler 300 ms of looper time to settle and report the column.
        idle(300)
    }

    /** Opens a row of the task screen, names it, picks its minutes (column of 5..120 or 0..120) and closes the panel. */
    private fun edit(screen: AddOrModifyTaskActivity, row: Int, name: String, column: Int) {
        // Tapping a row's name opens the edit panel for that row.
        rows(screen.findViewById(R.id.rlvTaskList))[row].findViewById<TextView>(R.id.tvTaskName).performClick()
        idle()
        screen.findViewById<EditText>(R.id.etTaskName).setText(name)
        // The tests' saved values show how columns map to minutes on the 5..120 ruler: column 1
        // gives 10 and column 3 gives 20.
        pick(screen.findViewById(R.id.chooseTaskPlan), column)
        // Tapping the frame outside the panel closes it, which applies the name and minutes.
        screen.findViewById<View>(R.id.flFrame).performClick()
        idle()
    }

    private fun taskScreen(card: GenerateADeviceOperateView): AddOrModifyTaskActivity {
        // The card's task button starts AddOrModifyTaskActivity; follow() checks that this class
        // was the one started, then builds it.
        card.rbTask.performClick()
        return TestEnv.follow(card.context as Activity, AddOrModifyTaskActivity::class.java).get()
    }

    /** The dialog on top once it shows the given view. */
    private fun dialogWith(id: Int): android.app.Dialog {
        // Waits until the newest dialog is showing and contains the view, since the dialog may
        // appear only after a request returns.
        TestEnv.waitUntil("a dialog") { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<View>(id) != null } == true }
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Fails through waitUntil if no dialog holding the view appears within 15 s.
     */
    private fun dialogText(id: Int) = dialogWith(id).findViewById<TextView>(id).text.toString()

    @Test
    fun monthHistoryListsDaysThenDaySessionsThenReportWithComparison() {
        val (_, child) = lamp()
        // Two sessions in December 2024: 3 minutes on the 2nd (two scores) and 4 minutes on the
        // 30th (three scores).
        addSession(child, "2024-12-02 09:00:00", 60, 70)
        addSession(child, "2024-12-30 19:00:00", 80, 90, 90)
        val card = card(child)

        card.ivHistoryData.performClick()
        val history = TestEnv.follow(card.context as Activity, DataHistoryActivity::class.java).get()
        // The history opens on the current month, which has no sessions, so the empty view shows
        // first.
        TestEnv.waitUntil("no data this month") { history.findViewById<View>(R.id.rlNoData).visibility == View.VISIBLE }

        // 31 December 2024 lies in the first week of 2025; the month picked is still 2024-12.
        history.findViewById<View>(R.id.llDateContainer).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog counts months from zero: 11 is December.
        picker.updateDate(2024, 11, 31)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val list = history.findViewById<RecyclerView>(R.id.rlvDateList)
        TestEnv.waitUntil("two days") { list.adapter!!.itemCount == 2 }
        assertEquals("2024年12月", history.findViewById<TextView>(R.id.tvDate).text.toString())
        assertEquals(View.GONE, history.findViewById<View>(R.id.rlNoData).visibility)
        val days = rows(list)
        // Days are listed newest first, and each day label is the month and the day on two lines.
        assertEquals(listOf("12\n30", "12\n02"), days.map { it.findViewById<TextView>(R.id.tvDay).text.toString() })
        assertEquals(listOf("4分0秒", "3分0秒"), days.map { it.findViewById<TextView>(R.id.tvTotalStudyTimes).text.toString() })

        days[0].findViewById<LinearLayout>(R.id.llRoot).performClick()
        val day = TestEnv.follow(history, StudyDataInDayActivity::class.java).get()
        // The day screen receives the chosen date as its Date extra.
        assertEquals("2024-12-30", day.intent.getStringExtra("Date"))
        val sessions = day.findViewById<RecyclerView>(R.id.rlvDataInDay)
        TestEnv.waitUntil("the day's session") { sessions.adapter!!.itemCount == 1 }
        val row = rows(sessions)[0]
        assertEquals("19:00:00", row.findViewById<TextView>(R.id.tvStartTime).text.toString())
        // The end reads 19:04:00 because addSession puts the end a minute after the third score.
        assertEquals("19:04:00", row.findViewById<TextView>(R.id.tvEndTime).text.toString())

        row.findViewById<TextView>(R.id.tvGoToSeeDetail).performClick()
        val report = TestEnv.follow(day, DataReportActivity::class.java).get()
        val log = report.findViewById<LinearLayout>(R.id.llStudyLog)
        // Five log entries, one for each point of the 19:00 session.
        TestEnv.waitUntil("the report") { log.childCount == 5 }
        assertEquals(5, report.mDataArray.size)
        assertEquals(5, report.findViewById<ZoomLineChart>(R.id.myZoomLineChart).container.lineDataArray[0].size)
        // The scored points are 80, 90 and 90, which average 86.67; the report shows 87.
        assertEquals("87分", report.findViewById<TextView>(R.id.tvZZLScore).text.toString())
        assertEquals(View.VISIBLE, report.findViewById<View>(R.id.tvDataLine1).visibility)
        // The comparison is made against the previous session, the one on 2 December.
        assertEquals("2024-12-02 09:00:00", report.findViewById<TextView>(R.id.tvPrevStudyTime).text.toString())
        // 4 minutes against the earlier 3 gives the 1-minute increase.
        assertTrue(report.findViewById<TextView>(R.id.tvDataLine1).text.startsWith("学习时间增加1分0秒"))

        // a month without sessions covers the earlier days: a tap where a day was opens nothing
        history.findViewById<View>(R.id.llDateContainer).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2025, 1, 1) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // updateDate(2025, 1, 1) is 1 February 2025, a month without sessions.
        TestEnv.waitUntil("no data in February") { history.findViewById<View>(R.id.rlNoData).visibility == View.VISIBLE }
        idle()
        // The touch goes to the list's parent, at a point where the first day row sat before the
        // list emptied.
        val frame = list.parent as View
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 20f, 20f, 0))
        idle()
        // follow() has already taken the activities started earlier, so any started activity found
        // here would come from this tap.
        assertNull(shadowOf(history).nextStartedActivity)
    }

    @Test
    fun reportFromTodaysListIsSavedAsImageAndHandedToWeChatForChatAndMoments() {
        val (device, child) = lamp()
        TestEnv.stand.lamps[device.deviceNo]!!.runStudySession(child.id, intArrayOf(70, 90))
        val card = card(child)
        TestEnv.waitUntil("today's session on the card") { card.rlvTodayStudyHistory.adapter!!.itemCount == 1 }
        rows(card.rlvTodayStudyHistory)[0].performClick()
        val report = TestEnv.follow(card.context as Activity, DataReportActivity::class.java).get()
        // Four points: the start, two scored points and the end.
        TestEnv.waitUntil("the report") { report.mDataArray.size == 4 }

        // Without storage permission a notice comes first, then the system request.
        report.findViewById<View>(R.id.ivShare).performClick()
        // The button on the notice dialog leads on to the system permission request.
        dialogWith(R.id.button).findViewById<View>(R.id.button).performClick()
        idle()
        // The request code the report screen passed; onRequestPermissionsResult below is called
        // with the same code.
        assertEquals(666, shadowOf(report).lastRequestedPermission.requestCode)
        // The permissions are granted in the shadow before the result is delivered, so the
        // screen's own permission check passes afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val resolver = shadowOf(report.contentResolver)
        // From this starting id the two image inserts are expected to land on the URIs ending in 1
        // and 2 that are registered below.
        resolver.setNextDatabaseIdForInserts(0)
        val images = (1..2).map { ByteArrayOutputStream() }
        images.forEachIndexed { i, out ->
            val uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + (i + 1))
            // Each URI gets its own stream to write into and a supplier that reads back what was
            // written, so the saved picture can be reread from the same URI.
            resolver.registerOutputStream(uri, out)
            resolver.registerInputStreamSupplier(uri) { ByteArrayInputStream(out.toByteArray()) }
        }
        // Cleared now so that the count at the end covers only the two share attempts.
        ShadowLog.clear()
        // A grant result of 0 is PERMISSION_GRANTED; delivering it directly takes the place of the
        // system dialog's answer, and the share dialog follows.
        report.onRequestPermissionsResult(666, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(0))
        dialogWith(R.id.ivWechat).findViewById<View>(R.id.ivWechat).performClick()
        idle()
        // The share button is pressed again to get a new dialog for the second target.
        report.findViewById<View>(R.id.ivShare).performClick()
        dialogWith(R.id.ivPyq).findViewById<View>(R.id.ivPyq).performClick()
        idle()

        // Only the last two inserts are checked, the ones these two shares made.
        assertEquals(listOf("image/jpeg", "image/jpeg"), resolver.insertStatements.takeLast(2).map { it.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE) })
        // Each saved stream starts with 0xFF, the first byte of a JPEG stream.
        images.forEach { assertEquals(0xFF.toByte(), it.toByteArray()[0]) }
        // WeChat is absent here: the SDK takes both requests and refuses them.
        assertEquals(2, ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").count { it.msg.startsWith("sendReq failed") })
    }

    @Test
    fun taskListMadeFromTheCardShowsInItsToDoListAndIsDeletedThere() {
        val (_, child) = lamp()
        val card = card(child)
        val screen = taskScreen(card)
        // Opened from a card that has no list, so the screen is in create mode.
        assertEquals(false, screen.intent.hasExtra("isModify"))
        // Rows 0 and 2 are tasks; row 1 between them becomes the rest that is saved as 休息 with 5
        // minutes.
        edit(screen, 0, "语文", 3)
        edit(screen, 2, "数学", 1)
        assertEquals(5, screen.findViewById<RecyclerView>(R.id.rlvTaskList).adapter!!.itemCount)
        // The start-time ruler is a second TaskLimitSelect; column 2 yields a clock time shown as
        // HH:mm开始.
        pick(screen.findViewById(R.id.chooseTaskPlanStartTime), 2)
        val start = screen.findViewById<TextView>(R.id.tvSelectedTime).text.toString()
        assertTrue(start, start.matches(Regex("\\d\\d:\\d\\d开始")))

        screen.findViewById<View>(R.id.btnSaveTaskList).performClick()
        // The success message sits in the dialog library's message view, not in one of the app's
        // own ids.
        assertEquals("任务清单设置成功", dialogText(com.hb.dialog.R.id.message))
        dialogWith(R.id.button).findViewById<View>(R.id.button).performClick()
        // Confirming the dialog finishes the task screen.
        assertTrue(screen.isFinishing)
        val saved = plan(child)
        assertEquals(listOf("语文", "休息", "数学"), saved.map { (it as JSONObject).getString("title") })
        // Minutes come from the ruler columns: column 3 gave 20, the rest 5 and column 1 gave 10.
        assertEquals(listOf(20, 5, 10), saved.map { (it as JSONObject).getIntValue("planTimes") })
        // The first task's date contains the start time chosen on the ruler.
        assertTrue(saved.getJSONObject(0).getString("taskDate").contains(start.removeSuffix("开始")))

        // Back on the main screen the cards are made anew.
        main.pause().resume()
        // A lambda, so each use fetches the card bound at that moment, since resuming rebuilds the
        // cards.
        val todo = { vm(child)!!.card!!.rlvTaskList }
        // Two rows on the card for the three saved items.
        TestEnv.waitUntil("the card's to-do list") { todo().adapter!!.itemCount == 2 }
        rows(todo())[0].findViewById<View>(R.id.ivDeleteTask).performClick()
        // Deleting the first task removes both it and the rest after it, which leaves only 数学.
        TestEnv.waitUntil("the task and its rest deleted") { plan(child).size == 1 }
        assertEquals("数学", plan(child).getJSONObject(0).getString("title"))
        TestEnv.waitUntil("the card's to-do list") { todo().adapter!!.itemCount == 1 }
        // the last task has no partner: it goes alone
        rows(todo())[0].findViewById<View>(R.id.ivDeleteTask).performClick()
        TestEnv.waitUntil("the last task deleted") { plan(child).size == 0 }
    }

    @Test
    fun deletingFromAnUnsavedListKeepsTheOtherTasks() {
        val (_, child) = lamp()
        val screen = taskScreen(card(child))
        edit(screen, 0, "语文", 3)
        edit(screen, 2, "数学", 1)
        val list = screen.findViewById<RecyclerView>(R.id.rlvTaskList)
        // Row 2 is 数学; deleting it from a list that was never saved changes only the screen.
        rows(list)[2].findViewById<View>(R.id.tvDelete).performClick()
        // time for a request to the backend and its reload, had one been sent
        repeat(10) { Thread.sleep(50); idle() }
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals("语文", rows(list)[0].findViewById<TextView>(R.id.tvTaskName).text.toString())
        // the only task left: the list is a new one's again
        rows(list)[0].findViewById<View>(R.id.tvDelete).performClick()
        idle()
        assertEquals(3, list.adapter!!.itemCount)
        // Neither delete reached the backend, so it still has no list.
        assertEquals(0, plan(child).size)
    }

    @Test
    fun runningListIsModifiedAndTrimmedAndItsTaskStopped() {
        val (device, child) = lamp()
        val items = JSONArray()
        listOf("A" to 0, "休息" to 1, "B" to 0, "休息" to 1, "C" to 0).forEach { (t, rest) ->
            items.add(JSONObject().fluentPut("title", t).fluentPut("rest", rest).fluentPut("planTimes", 30))
        }
        // data goes as a JSON string inside the JSON body, not as a nested array: five items of 30
        // minutes each, with the rests marked rest 1.
        call("/auth/user/addTodoList", JSONObject().fluentPut("bobyId", child.id).fluentPut("deviceNo", device.deviceNo).fluentPut("data", items.toJSONString()))
        val card = card(child)
        // The view-model holds all five items, rests included.
        TestEnv.waitUntil("the card's task list") { vm(child)!!.taskList.size == 5 }
        val screen = taskScreen(card)
        // With a list present the card opens the screen in modify mode, and the save button stays
        // hidden.
        assertEquals(true, screen.intent.getBooleanExtra("isModify", false))
        val list = screen.findViewById<RecyclerView>(R.id.rlvTaskList)
        assertEquals(7, list.adapter!!.itemCount)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.btnSaveTaskList).visibility)

        // Column 5 continues the 5-minute steps to 30, the same as before, so only the title
        // changes.
        edit(screen, 2, "英语", 5)
        // Item 2 on the backend is task B, which is now renamed.
        TestEnv.waitUntil("task modified") { plan(child).getJSONObject(2).getString("title") == "英语" }
        assertEquals(30, plan(child).getJSONObject(2).getIntValue("planTimes"))

        rows(list)[2].findViewById<View>(R.id.tvDelete).performClick()
        // Deleting B also removes its rest, leaving three items.
        TestEnv.waitUntil("task deleted with its rest") { plan(child).size == 3 }
        assertEquals(listOf("A", "休息", "C"), plan(child).map { (it as JSONObject).getString("title") })
        // The screen reloads from the backend and shows two rows fewer.
        TestEnv.waitUntil("list reloaded") { list.adapter!!.itemCount == 5 }

        val running = rows(list)[0]
        // The first task is the one running.
        assertEquals("进行中", running.findViewById<TextView>(R.id.tvTaskState).text.toString())
        running.findViewById<View>(R.id.tvStopItem).performClick()
        // Stopping sets the first task's status to 2, and the next item moves to status 1.
        TestEnv.waitUntil("task stopped") { plan(child).getJSONObject(0).getIntValue("status") == 2 }
        assertEquals(1, plan(child).getJSONObject(1).getIntValue("status"))
        // 8.1 s of looper time for the screen to refresh before the states are read.
        idle(8100)
        assertEquals(listOf("已完成", "进行中"), rows(list).take(2).map { it.findViewById<TextView>(R.id.tvTaskState).text.toString() })
    }

    @Test
    fun listToStartNowWhileTheChildStudiesOffersFiveMinutesLater() {
        val (device, child) = lamp()
        val screen = taskScreen(card(child))
        edit(screen, 0, "阅读", 0)
        // A lamp message as the broker would carry it: code C1002 with a B2001 point, the start
        // type addSession also uses, stamped with the current time.
        val studying = JSONObject().fluentPut("code", "C1002").fluentPut("bobyId", child.id).fluentPut("planStatus", "0")
            .fluentPut("data", JSONObject().fluentPut("type", "B2001").fluentPut("score", 0).fluentPut("time", f.format(Date())).toJSONString())
        // the app listens on the lamp's topic once its device list has registered it
        ai.spirits.bamboo.android.mqtt.MqttManager.instance.subscribe("ai-app-" + device.deviceNo)
        // The message is published again on every check because the app may not be subscribed yet
        // and would miss earlier ones; the timeout is raised to 30 s.
        TestEnv.waitUntil("the lamp reports study", 30000) {
            TestEnv.stand.broker.publish("ai-app-" + device.deviceNo, studying.toJSONString())
            Thread.sleep(100)
            idle()
            screen.isStudying
        }

        screen.findViewById<View>(R.id.btnSaveTaskList).performClick()
        // The dialog names the child who is studying.
        assertTrue(dialogText(R.id.message1).contains(child.name))
        // Taken before the choice, so the saved start can be measured from this moment.
        val before = System.currentTimeMillis()
        dialogWith(R.id.tvStartAfter5Min).findViewById<View>(R.id.tvStartAfter5Min).performClick()
        TestEnv.waitUntil("saved") { plan(child).size == 1 }
        val task = plan(child).getJSONObject(0)
        assertEquals("阅读", task.getString("title"))
        assertEquals(0, task.getIntValue("status"))
        val startsIn = f.parse(task.getString("taskDate"))!!.time - before
        // The saved start must fall between 4 minutes and 5 minutes 5 seconds after the tap.
        assertTrue("$startsIn", startsIn in 4 * 60000L..5 * 60000L + 5000)
    }

    @Test
    fun taskButtonOfALampNotShownMakesTheListForItsOwnChild() {
        val user = TestEnv.signIn()
        val children = listOf(lamp(user, "小明").second, lamp(user, "小红").second)
        main = TestEnv.launch(NewMainActivity::class.java)
        TestEnv.waitUntil("both cards bound") { children.all { vm(it)?.card != null } }
        // strSelectedChildId decides whose card is shown; the other child's card is bound all the
        // same.
        val shown = children.first { it.id == BambooApplication.strSelectedChildId }
        val other = children.first { it != shown }
        val screen = taskScreen(vm(other)!!.card!!)
        edit(screen, 0, "画画", 2)
        screen.findViewById<View>(R.id.btnSaveTaskList).performClick()
        assertEquals("任务清单设置成功", dialogText(com.hb.dialog.R.id.message))
        // The list lands only on the other child's plan.
        assertEquals(listOf("画画"), plan(other).map { (it as JSONObject).getString("title") })
        assertEquals(0, plan(shown).size)
    }

    @Test
    fun completionRateCountsPartOfThePlan() {
        val (_, child) = lamp()
        // Four scores at 10:00 with a 10-minute plan: six points, ending at 10:05.
        val id = addSession(child, "2024-05-06 10:00:00", 80, 80, 80, 80, planTime = 10)
        // Opened without a timeline entry, the report shows the plan's completion rate.
        val report = TestEnv.launch(DataReportActivity::class.java).get()
        report.mStudyDataTimelineBean.recordId = id
        // DATA_REPORT is the screen's own request code.
        report.request(report.DATA_REPORT)
        TestEnv.waitUntil("the report") { report.mDataArray.size == 6 }
        assertEquals("10分", report.findViewById<TextView>(R.id.tvStudyPlaneMinutes).text.toString())
        // 40% is 4 of the 10 planned minutes, the four scored minutes, not the five from start to
        // end.
        assertEquals("达成:40.00%", report.findViewById<TextView>(R.id.tvOverTime).text.toString())
    }
}
