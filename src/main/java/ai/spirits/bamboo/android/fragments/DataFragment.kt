/*
 * Shows a child's study data in three tabs chosen by the tvTaskMode, tvPlaneMode and tvFreeMode
 * labels. The task tab shows a ViewPager of task analysis pages for one selected day. The other
 * two tabs show a paged history list and differ only in the plan status they send. Click handlers,
 * the date picker and the calendar widget update the selected date, mode and page offset, then
 * call request with QUERY_TASKLIST or QUERY_LEARNING; doInBackground turns those same codes into
 * BambooAction calls, and onSuccess parses the returned BaseBean data for the matching code.
 * History pages accumulate in tempOriData, and onLoaded flattens them into tempContentDataArray
 * with per-day totals before the adapter is notified.
 */
package ai.spirits.bamboo.android.fragments

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.activity.DataReportActivity
import ai.spirits.bamboo.android.adapters.StudyHistoryAdapter
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.Content
import ai.spirits.bamboo.android.bean.HistoryDataBean
import ai.spirits.bamboo.android.bean.StudyDataTimelineBean
import ai.spirits.bamboo.android.studytask.TaskInfoInDataFragmentAdapter
import ai.spirits.bamboo.android.studytask.ZoomOutPageTransformer
import ai.spirits.bamboo.android.studytask.bean.StudyTaskAnalysisListBean
import ai.spirits.bamboo.android.utils.TimeUtils
import ai.spirits.bamboo.android.widget.DateCalendar.DateBean
import ai.spirits.bamboo.android.widget.DateCalendar.DateCalendarOnDateClickListener
import ai.spirits.bamboo.android.widget.DateCalendar.DateCalendarWidget
import ai.spirits.bamboo.android.wxapi.ViewPagerAdapter

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager.VERTICAL
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.cyralor.core.BaseFragment
import com.cyralor.core.async.TokenException

import java.io.IOException
import java.io.Serializable
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DataFragment : BaseFragment(){

    /**
     * X offset in pixels where the tab underline was last moved to; linePositionTranslate animates
     * from here to the next tab.
     */
    var iLineStartPosition = 0
    /**
     * Zero-based page index sent with QUERY_LEARNING. It is reset to 0 whenever a new list starts
     * and incremented by the scroll listener to fetch the next page.
     */
    var iOffset = 0
    /**
     * Plan status sent with QUERY_LEARNING: 1 after the plan tab is clicked, 0 after the free tab.
     */
    var iPlanStatus = 0
    private var iSelectedYear = 0
    /**
     * The month is kept 1-based, so it can go straight into the request strings and the title.
     */
    private var iSelectedMonth = 0
    private var iSelectedDate = 0
    /**
     * Pages for the task ViewPager. onSuccess replaces it with a new list before initViewPager
     * appends to it, which is why initViewPager can use !! on it.
     */
    var pageViews: ArrayList<View>? = null
    companion object{
        /**
         * Flattened history rows built by onLoaded: Content items interleaved with Int daily
         * totals. Because it lives in the companion object, it is one list shared by every
         * DataFragment instance.
         */
        val tempContentDataArray = arrayListOf<Any>()
    }
    val QUERY_LEARNING = 1000
    val QUERY_TASKLIST = 1001
    private val mStudyHistoryAdapter: StudyHistoryAdapter by lazy {
        StudyHistoryAdapter()
    }
    var calendar = Calendar.getInstance(Locale.CHINA)
    /**
     * Last visible adapter position. It is refreshed on every scroll and read when scrolling stops
     * to decide whether to fetch another page.
     */
    var lastVisibleItemPosition = -1
    /**
     * All Content received for the current history query, across pages, in arrival order; onLoaded
     * regroups it from scratch each time.
     */
    val tempOriData = arrayListOf<Content>()
    /**
     * True while the task tab is active; the date picker uses it to choose which query to rerun.
     */
    var bTaskModel = true
    /**
     * Guards the one-time automatic click on the free tab in onResume, which makes the free-mode
     * list the first thing loaded.
     */
    var bIsFirst = true
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        iSelectedYear = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is 0-based, so 1 is added.
        iSelectedMonth = calendar.get(Calendar.MONTH) + 1
        iSelectedDate = calendar.get(Calendar.DATE)

        initView(view)

        iOffset = 0
        // Numbers are not zero-padded, so month 3 shows as 3月.
        requireView().findViewById<TextView>(R.id.tvDate).text = "${iSelectedYear}年${iSelectedMonth}月"
    }

    override fun onResume() {
        super.onResume()
        if (!bIsFirst)return
        // The 200 ms delay lets the view settle before the click. The null check skips the click
        // if the view was destroyed meanwhile, and bIsFirst is cleared only after a click really
        // happened.
        CoroutineScope(Dispatchers.Main).launch {
            delay(200)
            if (view == null) return@launch
            requireView().findViewById<TextView>(R.id.tvFreeMode).callOnClick()
            bIsFirst = false
        }
    }

    fun initView(view: View){
        val manager = LinearLayoutManager(context)
        manager.orientation = VERTICAL
        requireView().findViewById<RecyclerView>(R.id.rlvDateList).layoutManager = manager
        requireView().findViewById<RecyclerView>(R.id.rlvDateList).adapter = mStudyHistoryAdapter
        // Messages with what == 0 carry the tapped Content. Its id becomes the recordId of a
        // StudyDataTimelineBean, which is passed to DataReportActivity as a Serializable extra. A
        // Content with a null id throws at the !!.
        mStudyHistoryAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (msg.what == 0) {
                    val c = msg.obj as Content
                    print(c)
                    val bean = StudyDataTimelineBean()
                    bean.recordId = c.id!!
                    val intent =
                        Intent(this@DataFragment.context, DataReportActivity::class.java)
                    intent.putExtra("StudyDataTimelineBean", bean as Serializable)
                    startActivity(intent)
                }
            }
        })

        requireView().findViewById<RecyclerView>(R.id.rlvDateList).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // childCount < itemCount means the list does not fit on screen; without that
                    // check, a short list would refetch every time scrolling stopped.
                    val childCount = manager.childCount
                    val itemCount = manager.itemCount
                    // Load the next page once the list has been scrolled to its last item
                    if (childCount < itemCount && lastVisibleItemPosition == itemCount - 1) {
                        // The offset moves before the request, so doInBackground sends the next
                        // page number.
                        iOffset++
                        request(QUERY_LEARNING)
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                lastVisibleItemPosition = manager.findLastVisibleItemPosition()
            }
        })

        requireView().findViewById<LinearLayout>(R.id.llDateContainer).setOnClickListener {
            // The picker shows only year and month, so the day is reset to 1. "yyyy-MM" puts the
            // year at indices 0-3 and the month at 5-6, skipping the hyphen at index 4.
            TimePickerBuilder(context) { star, _ ->
                val strDate =
                    TimeUtils.DateToString(star, "yyyy-MM").substring(0, 4)
                iSelectedYear = strDate.toInt()
                iSelectedMonth =
                    TimeUtils.DateToString(star, "yyyy-MM").substring(5, 7).toInt()
                iSelectedDate = 1
                requireView().findViewById<TextView>(R.id.tvDate).text =
                    TimeUtils.DateToString(star, "yyyy年MM") + "月"
                iOffset = 0
                // Both branches reset the offset and clear the shared rows, so the new month
                // starts from page 0.
                if (bTaskModel) {
                    tempContentDataArray.clear()
                    request(QUERY_TASKLIST)
                } else {
                    tempContentDataArray.clear()
                    request(QUERY_LEARNING)
                }
                // Moves the calendar widget to the first day of the picked month so it matches the
                // request just made.
                requireView().findViewById<DateCalendarWidget>(R.id.dateCalendar).setDate(iSelectedYear,iSelectedMonth,iSelectedDate)
            }
                .setCancelText("取消")
                .setCancelColor(ContextCompat.getColor(requireContext(), R.color.c888888))
                .setTitleText("请选择日期")
                .setTitleColor(ContextCompat.getColor(requireContext(), R.color.c1E2843))
                .setSubmitText("完成")
                .setSubmitColor(ContextCompat.getColor(requireContext(), R.color.c41197F))
                .setTextColorCenter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.c41197F
                    )
                )
                .setTextColorOut(ContextCompat.getColor(requireContext(), R.color.c888888))
                .setItemVisibleCount(5)
                .isAlphaGradient(true)
                .setLineSpacingMultiplier(3F)
                .setType(booleanArrayOf(true, true, false, false, false, false))
                .setLabel("年", "月", "", "", "", "")
                .build()
                .show()
        }

        requireView().findViewById<TextView>(R.id.tvTaskMode).setOnClickListener {
            linePositionTranslate(0)
            requireView().findViewById<LinearLayout>(R.id.llTaskModeContainer).setVisibility(VISIBLE)
            requireView().findViewById<RecyclerView>(R.id.rlvDateList).setVisibility(GONE)
            bTaskModel = true
            // Unlike the other two tabs, this one neither resets iOffset nor clears the history
            // rows, and shows no progress bubble.
            request(QUERY_TASKLIST)
        }

        requireView().findViewById<TextView>(R.id.tvPlaneMode).setOnClickListener {
            linePositionTranslate(1)
            requireView().findViewById<LinearLayout>(R.id.llTaskModeContainer).setVisibility(GONE)
            requireView().findViewById<RecyclerView>(R.id.rlvDateList).setVisibility(View.VISIBLE)

            iPlanStatus = 1
            iOffset = 0
            bTaskModel = false
            tempContentDataArray.clear()
            request(QUERY_LEARNING)
            // The bubble is hidden again at the start of onSuccess, for any request code.
            showProgressBubble(requireContext())
        }

        requireView().findViewById<TextView>(R.id.tvFreeMode).setOnClickListener {
            linePositionTranslate(2)
            requireView().findViewById<LinearLayout>(R.id.llTaskModeContainer).setVisibility(GONE)
            requireView().findViewById<RecyclerView>(R.id.rlvDateList).setVisibility(View.VISIBLE)

            iPlanStatus = 0
            iOffset = 0
            bTaskModel = false
            tempContentDataArray.clear()
            request(QUERY_LEARNING)
            showProgressBubble(requireContext())
        }

        // Tapping a day only changes the selection and reruns the task query, whichever tab is
        // active.
        requireView().findViewById<DateCalendarWidget>(R.id.dateCalendar).setDate(iSelectedYear,iSelectedMonth,iSelectedDate,object : DateCalendarOnDateClickListener {
            override fun onDateCelected(mDateBean: DateBean) {
                iSelectedYear = mDateBean.iYear
                iSelectedMonth = mDateBean.iMonth
                iSelectedDate = mDateBean.iDay
                request(QUERY_TASKLIST)
            }
        })
    }

    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requestCode: Int):Any? {
        if (requestCode == QUERY_TASKLIST){
            // Builds year-month-day without padding; for example, month 3 and day 7 give year-3-7.
            return BambooAction.get(requireContext()).GetTaskPlaneData("${iSelectedYear}-${iSelectedMonth}-${iSelectedDate}")
        }else if (requestCode == QUERY_LEARNING){
            // Sends the selected child id, year-month, page offset and plan status; the selected
            // day is not used here.
            return BambooAction.get(requireContext()).QueryLearning(BambooApplication.strSelectedChildId,"$iSelectedYear-$iSelectedMonth", iOffset, iPlanStatus)
        }
        // Any other code yields null, which onSuccess ignores.
        return null
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        hideProgressBubble()
        // A null result returns only after the bubble has already been hidden.
        if (result==null)return

        if (requestCode == QUERY_TASKLIST){
            if ((result as BaseBean).code == 0){
                try {
                    requireView().findViewById<RelativeLayout>(R.id.rlNoData).visibility = GONE

                    // Each parsed item becomes one page; initViewPager appends it and reattaches
                    // the pager adapter each time.
                    val plane = JSONArray.parseArray(result.data, StudyTaskAnalysisListBean::class.java)
                    println(plane)
                    // 创建一个View对象的列表
                    pageViews = ArrayList()

                    plane?.let {
                        for (item in plane){
                            initViewPager(item)
                        }
                    }
                    // When no pages were built, an adapter over the empty list replaces any old
                    // pages, and the no-data view is shown again.
                    if (pageViews!!.isEmpty()) {
                        requireView().findViewById<ViewPager>(R.id.vpTaskList).adapter = ViewPagerAdapter(pageViews)
                        requireView().findViewById<RelativeLayout>(R.id.rlNoData).visibility = VISIBLE
                    }
                } catch (e: Exception) {
                    // Any parse or page-building failure ends here and shows the no-data view.
                    // This includes first() on an empty result list in initViewPager, which is not
                    // an IOException.
                    e.printStackTrace()
                    requireView().findViewById<RelativeLayout>(R.id.rlNoData).visibility = VISIBLE
                }
            }else{
                requireView().findViewById<RelativeLayout>(R.id.rlNoData).visibility = VISIBLE
                // A non-zero code shows the no-data view and removes the pager's child views.
                requireView().findViewById<ViewPager>(R.id.vpTaskList).removeAllViews()
            }
        }else if (requestCode == QUERY_LEARNING){
            // A non-zero code for the history query changes nothing on screen.
            if ((result as BaseBean).code == 0){

                val bean = JSONObject.parseObject(result.data,HistoryDataBean::class.java)
                // An empty first page means there is nothing for the month. An empty later page
                // falls through and just rebuilds the same rows.
                if (bean.content!!.isEmpty() && iOffset == 0){
                    requireView().findViewById<RelativeLayout>(R.id.rlNoData).visibility = VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.rlvDateList).visibility = GONE
                }else{
                    requireView().findViewById<RelativeLayout>(R.id.rlNoData).visibility = GONE
                    requireView().findViewById<RecyclerView>(R.id.rlvDateList).visibility = VISIBLE
                    // bean.first marks a first page, which discards earlier accumulated data so
                    // pages from different months or tabs are not mixed.
                    if (bean.first){
                        tempOriData.clear()
                        tempContentDataArray.clear()
                    }
                    tempOriData.addAll(bean.content!!)
                    onLoaded()
                }
            }
        }
    }

    private fun linePositionTranslate(iIndex:Int){
        // Highlights the chosen tab and greys the other two.
        when (iIndex) {
            0 -> {
                requireView().findViewById<TextView>(R.id.tvTaskMode).setTextColor(ContextCompat.getColor(requireContext(), R.color.c41197F))
                requireView().findViewById<TextView>(R.id.tvPlaneMode).setTextColor(ContextCompat.getColor(requireContext(), R.color.c888888))
                requireView().findViewById<TextView>(R.id.tvFreeMode).setTextColor(ContextCompat.getColor(requireContext(), R.color.c888888))
            }
            1 -> {
                requireView().findViewById<TextView>(R.id.tvTaskMode).setTextColor(ContextCompat.getColor(requireContext(), R.color.c888888))
                requireView().findViewById<TextView>(R.id.tvPlaneMode).setTextColor(ContextCompat.getColor(requireContext(), R.color.c41197F))
                requireView().findViewById<TextView>(R.id.tvFreeMode).setTextColor(ContextCompat.getColor(requireContext(), R.color.c888888))
            }
            2 -> {
                requireView().findViewById<TextView>(R.id.tvTaskMode).setTextColor(ContextCompat.getColor(requireContext(), R.color.c888888))
                requireView().findViewById<TextView>(R.id.tvPlaneMode).setTextColor(ContextCompat.getColor(requireContext(), R.color.c888888))
                requireView().findViewById<TextView>(R.id.tvFreeMode).setTextColor(ContextCompat.getColor(requireContext(), R.color.c41197F))
            }
        }
        // The underline slides from its previous position to a third of the container width times
        // the index. fillAfter keeps it there after the 100 ms animation.
        val animation = TranslateAnimation(iLineStartPosition.toFloat(), (requireView().findViewById<LinearLayout>(R.id.llLineContainer).getWidth() /3f)*iIndex, 0f, 0f)
        animation.fillAfter = true
        animation.duration = 100
        requireView().findViewById<TextView>(R.id.tvLine).startAnimation(animation)
        // The position is stored with integer division, so it can differ slightly from the float
        // target: a width of 1000 at index 2 animates to 666.67 but stores 666.
        iLineStartPosition = requireView().findViewById<LinearLayout>(R.id.llLineContainer).getWidth() /3*iIndex
    }

    private fun initViewPager(item: StudyTaskAnalysisListBean){
        val inflater = layoutInflater
        try {
            val page = inflater.inflate(R.layout.layout_task_detail, null)
            val adapter = TaskInfoInDataFragmentAdapter()
            val data = page.findViewById<RecyclerView>(R.id.rlvTaskInfo)
            val tvTime = page.findViewById<TextView>(R.id.tvTaskTime)
            data.adapter = adapter
            // Status 0 means not started, 1 running from beginTime until now, and 2 a closed
            // range; any other value leaves the layout's text untouched.
            when(item.status){
                0 ->{
                    tvTime.text = "未开始"
                }
                1 ->{
                    tvTime.text = "${subTime(item.beginTime)}-现在"
                }
                2 ->{
                    tvTime.text = "${subTime(item.beginTime)}-${subTime(item.endTime)}"
                }
            }

            val manager = LinearLayoutManager(context)
            manager.orientation = VERTICAL
            data.layoutManager = manager

            adapter.mContext = requireContext()
            // The largest planTimes among the results becomes the adapter's scale maximum; for
            // example, planTimes 20, 45 and 30 give 45f.
            var max = item.result.first().planTimes
            item.result.drop(1).forEach {
                if (max < it.planTimes){
                    max = it.planTimes
                }
            }
            adapter.setAllData(item.result as ArrayList<StudyTaskAnalysisListBean.TaskAnalyseResult>)
            adapter.setMaxMinutes(max.toFloat())
            adapter.notifyDataSetChanged()
            // Only a page that was built completely is added.
            pageViews!!.add(page)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // The adapter is recreated on every call, so after the last item it covers all pages.
        // offscreenPageLimit 2 keeps two pages on each side alive.
        requireView().findViewById<ViewPager>(R.id.vpTaskList).setPageTransformer(true, ZoomOutPageTransformer())
        requireView().findViewById<ViewPager>(R.id.vpTaskList).adapter = ViewPagerAdapter(pageViews)
        requireView().findViewById<ViewPager>(R.id.vpTaskList).offscreenPageLimit = 2
    }

    /**
     * Returns the part from the first space onward with the space kept, so "x 10:30" becomes "
     * 10:30"; a string without a space comes back whole.
     */
    fun subTime(str: String): String {
        if (str.contains(" ")) {
            val splStr = str.substring(str.indexOf(" "), str.length)
            return splStr
        } else {
            return str
        }
    }

    fun onLoaded() {
        // Rebuilds the rows from all accumulated pages. Items are grouped by the first 10
        // characters of endTime. When the group changes, the previous group's running total is
        // appended as an Int, and the last group's total is added after the loop.
        tempContentDataArray.clear()
        var timeSplit = ""
        var temp = 0
        for (itemData in tempOriData) {
            val pre = timeSplit
            timeSplit = itemData.endTime!!.substring(0, 10)
            // The first item also differs from the empty start value, but no total is added then
            // because the list is still empty.
            if (pre != timeSplit) {
                if (tempContentDataArray.isNotEmpty()) {
                    tempContentDataArray.add(temp)
                }
                temp = 0
            }
            temp += itemData.times
            tempContentDataArray.add(itemData)
        }
        // For example, items on days A, A, B with times 5, 3, 4 give [a1, a2, 8, b1, 4]. With no
        // items, the list holds just 0.
        tempContentDataArray.add(temp)
        mStudyHistoryAdapter.notifyDataSetChanged()
    }
}
