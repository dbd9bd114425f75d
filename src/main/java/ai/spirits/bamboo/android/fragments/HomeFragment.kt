/*
 * Runs the home screen: a horizontal list of children, a zoomable line chart of the selected
 * child's study scores, a study log list and a study-plan chooser. Network work is keyed by
 * integer request codes: doInBackground maps a code to a BambooAction call, and onSuccess parses
 * the returned BaseBean with fastjson. onSuccess then updates the views and the shared
 * BambooApplication state: the children list, the selected child id and the device version. Live
 * updates arrive as EventBus BambooMsgBean events while the fragment is registered, which is from
 * onResume or onHiddenChanged(false) until onPause or onHiddenChanged(true). While a HOMECHART or
 * HOMEMESSAGE history request is outstanding, pushed points and log entries are buffered and
 * appended after the history, so history always comes first. Chart points are computed lazily by
 * the chart's data source from mDataArray and cached on each ChartData, and the end-of-plan line
 * and the animated marker are added to the chart container on first use.
 */
package ai.spirits.bamboo.android.fragments

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.activity.AddChildActivity
import ai.spirits.bamboo.android.activity.ConsummationActivity
import ai.spirits.bamboo.android.activity.DataReportActivity
import ai.spirits.bamboo.android.adapters.HorizontalChildAdapter
import ai.spirits.bamboo.android.adapters.StudyLogAdapter
import ai.spirits.bamboo.android.bean.BambooMsgBean
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.ChildrenInDevData
import ai.spirits.bamboo.android.bean.StudyDataBean
import ai.spirits.bamboo.android.bean.StudyDataTimelineBean
import ai.spirits.bamboo.android.bean.UserInfo
import ai.spirits.bamboo.android.expand.dateWithCurrectFormate
import ai.spirits.bamboo.android.expand.dp2px
import ai.spirits.bamboo.android.expand.getScreenWidth
import ai.spirits.bamboo.android.expand.showGuideViewSuspend
import ai.spirits.bamboo.android.expand.minusTwoDate
import ai.spirits.bamboo.android.expand.letDatePlusMinutes
import ai.spirits.bamboo.android.expand.letDatePlusMinutes1
import ai.spirits.bamboo.android.expand.ConvertToDate
import ai.spirits.bamboo.android.mqtt.MqttManager
import ai.spirits.bamboo.android.studytask.AddOrModifyTaskActivity
import ai.spirits.bamboo.android.studytask.bean.StudyTaskResponseBean

import android.app.ActivityOptions
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Html
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.animation.AnimatorSet
import android.animation.ObjectAnimator

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.zenvero.cartoonbill.widget.ChooseStudyPlan
import com.zenvero.widgetcollection.NMDChart.ChartData
import com.zenvero.widgetcollection.NMDChart.DrawLineData
import com.zenvero.widgetcollection.NMDChart.LineContainerCanvasDataSource
import com.zenvero.widgetcollection.NMDChart.ScaleStyle
import com.zenvero.widgetcollection.NMDChart.ZoomLineChart
import com.cyralor.core.BaseFragment
import com.cyralor.core.utils.LocalStoreUtils

import java.io.IOException
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Builds on BaseFragment's request/doInBackground/onSuccess cycle. Both callbacks tell work apart
 * only by comparing requestCode with the constants below, so each constant must stay unique.
 */
class HomeFragment : BaseFragment() {
    /**
     * Request codes passed to request() and matched by value in doInBackground and onSuccess.
     */
    private val CHILDRENLIST = 1001
    private val HOMECHART = 1002
    private val HOMEMESSAGE = 1003
    private val SETDEFAULTDEV = 1005
    private val DEVICEUPGRADE = 1006
    private val SETSTUDYPLAN = 1007
    private val GETTASKPLANE = 1008
    private val NEWESTVERSION = 1009
    private val TAKE_PHOTO = 1010
    private val GET_FREE_VIP = 1011
    private val USER_LEVEL = 1012
    private val CHECK_HAS_REQUEST = 1013
    private val NOVICE_GIFT = 1015
    private val CHECKDEVICEVERSION = 1016

    lateinit var rlvChildrenList: androidx.recyclerview.widget.RecyclerView
    lateinit var rlvStudyLog: RecyclerView

    /**
     * True from the moment doInBackground starts a HOMEMESSAGE request until onSuccess handles its
     * result. While it is set, pushed log entries go to tempStudyDataBeanList rather than straight
     * into the adapter.
     */
    var bRequestStudyLogHistory = false
    /**
     * Log entries pushed during a HOMEMESSAGE request. They are appended after the fetched history
     * and then cleared.
     */
    var tempStudyDataBeanList = ArrayList<StudyDataTimelineBean>()

    /**
     * True while a HOMECHART request is outstanding. ShowChildStudyData then buffers new chart
     * points in tempChartDataList rather than drawing them.
     */
    var bRequestChartHistory = false
    /**
     * Chart points pushed during a HOMECHART request. onSuccess appends them to mDataArray after
     * the fetched points.
     */
    var tempChartDataList = ArrayList<ChartData>()

    lateinit var myZoomLineChart: ZoomLineChart

    /**
     * One adapter for the whole fragment. notifyDataSetChanged is called on it from several places
     * after BambooApplication.mChildrenList changes.
     */
    private val mHorizontalChildAdapter: HorizontalChildAdapter by lazy {
        HorizontalChildAdapter()
    }
    private val mStudyLogAdapter: StudyLogAdapter by lazy {
        StudyLogAdapter()
    }
    /**
     * Line paints chosen per point type in pointOfData. initPaint must run before the chart asks
     * for any point or axis label.
     */
    lateinit var normalPaint: Paint
    lateinit var leavePaint: Paint
    lateinit var offLinePaint: Paint
    lateinit var degreePaint: Paint
    lateinit var degreeLabelPaint: Paint

    /**
     * Backing list for the chart's single line. Each entry caches its DrawLineData, so clearing
     * this list also drops every cached point.
     */
    var mDataArray = ArrayList<ChartData>()

    /**
     * Device id sent by the TAKE_PHOTO request.
     */
    var strWillTakephotoDevId = ""

    /**
     * Replaced by a fresh Timer on every C1002 event. A cancelled Timer cannot accept new tasks,
     * so it cannot be reused.
     */
    var timer = Timer()

    /**
     * Seconds since the last C1002 event. At 120 the learning highlight on the child list is
     * cleared.
     */
    var iTimeCounter = 0

    var iSetDefaultDevPosition = 0

    /**
     * Read and then flipped by showOrHideStudyPlane. true means the chooser is open, so the next
     * call closes it.
     */
    var bShowingChooseStudyPlane = false
    /**
     * A single popup is reused for every upgrade prompt. Checking isShowing on it keeps repeated
     * C1005 events from stacking dialogs.
     */
    var needUpgrade = PopupWindow()

    /**
     * X-axis labels indexed by tick. It is cleared whenever the chart data is reset, because
     * labels past tick 0 depend on the first point's date.
     */
    var degreeCache = ArrayList<ScaleStyle>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * initPaint must come before initView: initView installs the chart data source and calls
     * reloadAllData, and both draw with these paints.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initPaint()
        initView(view)

        request(NEWESTVERSION)
        // The guide runs only when nothing is stored under the user's id key and no device is
        // bound. showGuide stores that key after its second step, so the guide is not shown again.
        if (LocalStoreUtils.getInstance(context).getString(LocalStoreUtils.getInstance(context).userId)
                .isNullOrEmpty()
            && BambooApplication.strDeviceNo.isEmpty()
        ) {
            // Posting defers the guide until ivDevice has been laid out, so the guide has a
            // measured view to point at.
            requireView().findViewById<ImageView>(R.id.ivDevice).post {
                showGuide()
            }
        }

        if (BambooApplication.strDeviceNo.isEmpty()) {
            checkDeviceList()
        }
    }

    /**
     * When there are no children, shows the empty panel asking for a child. Otherwise it selects
     * the current child in the adapter and shows the re-add banner only if that child's status is
     * 2.
     */
    private fun checkChildList() {
        if (BambooApplication.mChildrenList.isEmpty()) {
            requireView().findViewById<ImageView>(R.id.ivAddChild).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.rlNoData).visibility =
                View.VISIBLE

            requireView().findViewById<ImageView>(R.id.ivNoData).background =
                ContextCompat.getDrawable(
                    context ?: BambooApplication.mAppContext,
                    R.drawable.nolittleuser
                )
            requireView().findViewById<TextView>(R.id.tvNoData)
                .setText(Html.fromHtml("您已绑定小叶精灵，请添加小主人信息"))

        } else {
            // Scans the adapter's own data rather than BambooApplication.mChildrenList. The
            // selection index is therefore the child's position in what the list shows.
            mHorizontalChildAdapter.getAllData().onEach { child ->
                if (child.bobyId == BambooApplication.strSelectedChildId) {
                    mHorizontalChildAdapter.setSelectIndex(
                        mHorizontalChildAdapter.getAllData().indexOf(child))

                    if (child.status == 2) {

                        requireView().findViewById<ConstraintLayout>(R.id.clChildNotRegisted).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvNoData1)
                            .setText(
                                Html.fromHtml("<b>${child.bobyName}</b>的照片添加失败，需要重新添加，请尽量选择正面、五官清晰、光线适中的照片进行上传，否则可能无法使用小叶精灵~")
                            )

                        requireView().findViewById<TextView>(R.id.tvDo)
                            .setOnClickListener {
                                val intent =
                                    Intent(context, AddChildActivity::class.java)
                                intent.putExtra("childData", child)
                                startActivity(intent)
                            }
                    } else {
                        requireView().findViewById<ConstraintLayout>(R.id.clChildNotRegisted).visibility =
                            View.GONE
                    }
                }
            }
        }
    }

    /**
     * Runs on the main dispatcher because it touches views. Each showGuideViewSuspend call is
     * awaited, so step two appears only after step one returns.
     */
    private fun showGuide() = GlobalScope.launch(Dispatchers.Main) {
        requireActivity().showGuideViewSuspend(
            requireView().findViewById<View>(R.id.ivDevice),
            requireView().findViewById<View>(R.id.clRoot),
            "第一步，先绑定设备",
            "我知道了啦(1/2)"
        )
        // Only a true result from the second step stores the user's id under its own key. That
        // stored value is what stops onViewCreated from showing the guide again.
        if (requireActivity().showGuideViewSuspend(
                requireView().findViewById<View>(R.id.ivAddChild),
                requireView().findViewById<View>(R.id.clRoot),
                "第2步，先绑定设备",
                "我知道了啦(2/2)"
            )
        ) {
            LocalStoreUtils.getInstance(context).setString(
                LocalStoreUtils.getInstance(context).userId,
                LocalStoreUtils.getInstance(context).userId
            )
        }
    }

    /**
     * Covers a fragment switched by show/hide, where onResume does not run again. Becoming visible
     * repeats onResume's refresh and registers for events. Becoming hidden unregisters so no
     * events reach a hidden screen.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            request(USER_LEVEL)
            request(CHECKDEVICEVERSION)

            mHorizontalChildAdapter.notifyDataSetChanged()
            // The guard is needed because onResume and onHiddenChanged can both register. EventBus
            // rejects a second registration of the same subscriber.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
            // The chart and log requests only make sense with at least one child. doInBackground
            // also returns null for them when the list is empty.
            if (BambooApplication.mChildrenList.isNotEmpty()) {
                request(HOMECHART)
                request(HOMEMESSAGE)
            }
            request(GETTASKPLANE)
        } else {
            EventBus.getDefault().unregister(this)
        }
        // The add-child button is hidden once three or more children exist. The same rule is
        // repeated in onResume.
        if (BambooApplication.mChildrenList.size >= 3) {
            requireView().findViewById<ImageView>(R.id.ivAddChild).visibility = View.GONE
        } else {
            requireView().findViewById<ImageView>(R.id.ivAddChild).visibility = View.VISIBLE
        }
        mHorizontalChildAdapter.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Refreshes everything on each resume. The CHILDRENLIST success handler requests HOMECHART and
     * HOMEMESSAGE again once the list arrives, so those two may run twice.
     */
    override fun onResume() {
        super.onResume()
        request(CHECKDEVICEVERSION)
        request(CHILDRENLIST)
        request(USER_LEVEL)
        request(HOMECHART)
        request(HOMEMESSAGE)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        request(GETTASKPLANE)
        if (BambooApplication.mChildrenList.size >= 3) {
            requireView().findViewById<ImageView>(R.id.ivAddChild).visibility = View.GONE
        } else {
            requireView().findViewById<ImageView>(R.id.ivAddChild).visibility = View.VISIBLE
        }
        mHorizontalChildAdapter.notifyDataSetChanged()

        request(CHECK_HAS_REQUEST)
    }

    /**
     * Wires the three lists and the chart to their data and installs every click handler. It runs
     * once per view, after initPaint.
     */
    private fun initView(view: View) {
        // The study plan chooser writes the selected index back through this property
        requireView().findViewById<ChooseStudyPlan>(R.id.chooseStudyPlan)
            .bind(this::iStudyPlaneSelectedIndex)

        rlvChildrenList = view.findViewById(R.id.rlvChildrenList)
        myZoomLineChart = view.findViewById(R.id.myZoomLineChart)
        rlvStudyLog = view.findViewById(R.id.rlvStudyLog)

        rlvChildrenList.run {
            layoutManager = LinearLayoutManager(context).apply {
                orientation = LinearLayoutManager.HORIZONTAL
            }
            adapter = mHorizontalChildAdapter
        }
        mHorizontalChildAdapter.setHandler(object : Handler() {
            // The adapter sends what=0 with the tapped ChildrenInDevData. Tapping the child who is
            // already selected opens ConsummationActivity, and any tap makes that child the
            // selected one.
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (msg.what == 0) {
                    val data = msg.obj as ChildrenInDevData
                    if (data.bobyId == BambooApplication.strSelectedChildId) {
                        val intent =
                            Intent(requireContext(), ConsummationActivity::class.java)
                        intent.putExtra("childData", data)
                        startActivity(intent)
                    }

                    // Uses the index in the global children list, so the adapter's rows must
                    // follow that list's order.
                    mHorizontalChildAdapter.setSelectIndex(
                        BambooApplication.mChildrenList.indexOf(data))
                    mHorizontalChildAdapter.notifyDataSetChanged()
                    // Sets the global selected id before the requests below, because
                    // doInBackground reads it when building them.
                    BambooApplication.strSelectedChildId = data.bobyId!!
                    request(GETTASKPLANE)
                    // Statuses 0 and 1 reload the chart and log. Status 2 shows the re-add banner
                    // without reloading. Any other status leaves the banner and the data as they
                    // were.
                    when (data.status) {
                        0, 1 -> {
                            requireView().findViewById<ConstraintLayout>(R.id.clChildNotRegisted).visibility =
                                View.GONE
                            request(HOMECHART)
                            request(HOMEMESSAGE)
                        }
                        2 -> {

                            requireView().findViewById<ConstraintLayout>(R.id.clChildNotRegisted).visibility =
                                View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tvNoData1)
                                .setText(
                                    Html.fromHtml("<b>${data.bobyName}</b>的照片添加失败，需要重新添加，请尽量选择正面、五官清晰、光线适中的照片进行上传，否则可能无法使用小叶精灵~")
                                )

                            requireView().findViewById<TextView>(R.id.tvDo)
                                .setOnClickListener {
                                    val intent =
                                        Intent(context, AddChildActivity::class.java)
                                    intent.putExtra("childData", data)
                                    startActivity(intent)
                                }
                        }
                    }
                }
            }
        })

        // Example: a 1080 px screen at density 3 gives a left inset of 120 px and a right inset of
        // 60 + 216 = 276 px. The extra right margin scales with the screen width.
        myZoomLineChart.setContentInset(
            left = dp2px(context = requireContext(), 40F).toInt(),
            right = (dp2px(context = requireContext(), 20F) + getScreenWidth(
                requireContext()
            ) / 5).toInt()
        )
        myZoomLineChart.setDataSource(object : LineContainerCanvasDataSource {
            override fun onScrolledChanged(scrollX: Int, scrollY: Int) {

            }

            // The chart draws exactly one line, so every lineIndex argument is 0 and the line is
            // backed by mDataArray.
            override fun numbersOfLine() = 1

            override fun datasOfLine(lineIndex: Int): Int {
                return mDataArray.size
            }

            // Computes a point once and stores it on the ChartData, so later redraws reuse it. x
            // is the time difference from the first point multiplied by unitWidth. y puts score
            // 100 at the top, 30 dp down.
            override fun pointOfData(lineIndex: Int, dataIndex: Int): DrawLineData {
                if (mDataArray[dataIndex].cache != null) {
                    return mDataArray[dataIndex].cache!!
                } else {
                    val totalDate = minusTwoDate(
                        Date(),
                        mDataArray.first().createDate,
                        mDataArray[dataIndex].createDate
                    )
                    // Example on a 1080 px, density 3 screen: unitWidth = (1080 - 180) / 300 = 3
                    // px. heightUnitWidth = 525 / 100 = 5.25 px. Score 80 gives y = 20 × 5.25 + 90
                    // = 195 px, and a difference of 100 gives x = 300 px.
                    val unitWidth = (getScreenWidth(requireContext()) -
                            dp2px(requireContext(), 60F))
                            .div(300F)
                    val heightUnitWidth = dp2px(requireContext(), 175F).div(100F)
                    // Types B2000, B2006, B2009 and B2010 use leavePaint, B2008 uses offLinePaint,
                    // and every other type, including null, uses normalPaint.
                    val cPaint = when (mDataArray[dataIndex].type) {
                        "B2000", "B2006", "B2009", "B2010" -> leavePaint
                        "B2008" -> offLinePaint
                        else -> normalPaint
                    }
                    mDataArray[dataIndex].cache = DrawLineData(
                        cPaint, (totalDate * unitWidth).toInt(),
                        ((100 - mDataArray[dataIndex].score)
                                .times(heightUnitWidth))
                                .plus(dp2px(requireContext(), 30F)).toInt()
                    )
                    return mDataArray[dataIndex].cache!!
                }
            }

            // A fixed tick spacing of one fifth of the screen width less 60 dp, whatever the zoom.
            // That is 180 px on a 1080 px, density 3 screen.
            override fun xAxisInterval(zoom: Float): Int {
                return ((getScreenWidth(requireContext()) -
                        dp2px(requireContext(), 60F)) / 5).toInt()
            }

            // Returns a cached label when the tick already has one. Otherwise it builds one: a
            // minute or hour label when there are no points or the tick is not a multiple of 5,
            // and a date label from the first point for every fifth tick.
            override fun xAxisScale(zoom: Float, index: Int, x: Int): ScaleStyle {

                if (degreeCache.indices.contains(index)) {
                    return degreeCache[index]
                } else {
                    var scaleStyle = ScaleStyle(
                        BambooApplication.yZero,
                        BambooApplication.chartHeight,
                        degreePaint,
                        (if (mDataArray.isEmpty() || index % 5 != 0) {
                            // Examples: tick 7 gives 7分, tick 120 gives 2时, tick 61 gives 1时1分.
                            // With points present, ticks 0, 5, 10 and so on use letDatePlusMinutes
                            // instead.
                            if (index < 60) {
                                "${index}分"
                            } else if (index % 60 == 0) {
                                "${index / 60}时"
                            } else {
                                "${index / 60}时${index % 60}分"
                            }
                        } else {
                            letDatePlusMinutes(
                                Date(),
                                mDataArray.first().createDate,
                                index
                            )
                        }),
                        degreeLabelPaint,
                        0
                    )
                    // Only the next tick in order is cached, so degreeCache stays a gap-free run
                    // from tick 0. A tick asked for out of order is rebuilt on every call.
                    if (index == degreeCache.size) {
                        degreeCache.add(scaleStyle)
                    }
                    return scaleStyle
                }
            }

        })
        myZoomLineChart.reloadAllData()

        // With reverseLayout the last adapter item sits at the bottom. That is why the code
        // scrolls to size - 1 to show the newest entry.
        rlvStudyLog.run {
            layoutManager = LinearLayoutManager(context).apply {
                orientation = LinearLayoutManager.VERTICAL
                stackFromEnd = true
                reverseLayout = true
            }
            adapter = mStudyLogAdapter
        }
        mStudyLogAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (msg.what == 0) {
                    // The entry is tagged with the currently selected child before the report
                    // screen opens, because the report is read for that child.
                    val data = msg.obj as StudyDataTimelineBean
                    data.childId = BambooApplication.strSelectedChildId
                    val intent = Intent(context, DataReportActivity::class.java)
                    intent.putExtra("StudyDataTimelineBean", data)
                    startActivity(intent)
                }
            }
        })

        requireView().findViewById<TextView>(R.id.tvSetupStudyPlan)
            .setOnClickListener {
                // Measures from the first to the last chart point and adds 5. If minusTwoDate
                // returns 3000, totalMinutes is 50 + 5 = 55. The click relies on mDataArray having
                // at least one point.
                val totalMinutes = minusTwoDate(Date(),
                    mDataArray.first().createDate, mDataArray.last().createDate
                ) / 60 + 5
                // Chooser values are counts of 5-minute steps, so index value 12 means 60 minutes.
                val iSelectedTime = studyPlanTimeArray[iStudyPlaneSelectedIndex] * 5
                // Three outcomes. At 120 or more the plan is refused with a toast. If more time
                // has passed than the chosen plan allows, a toast is shown, the flag is set to
                // false and the chooser is reopened with a recomputed range. Otherwise the plan is
                // saved and the chooser is closed.
                if (totalMinutes >= 120) {
                    BambooApplication.mMessageUtils.showToast(
                        context,
                        "计划的时间太长了，要注意劳逸结合哦"
                    )
                } else if (totalMinutes > iSelectedTime) {
                    BambooApplication.mMessageUtils.showToast(
                        context,
                        "学习时间已经超过了您设置的学习计划。"
                    )
                    bShowingChooseStudyPlane = false
                    showOrHideStudyPlane()
                } else {
                    setStudyPlane()
                    // The red end line is placed at the chosen minute, counted from the first
                    // point's time.
                    myZoomLineChart.setEndLine(
                        studyPlanTimeArray[iStudyPlaneSelectedIndex] * 5
                    )
                    // Setting the flag to true before calling makes showOrHideStudyPlane take its
                    // closing branch.
                    bShowingChooseStudyPlane = true
                    showOrHideStudyPlane()
                    requireView().findViewById<TextView>(R.id.tvStudyPlaneValue).text =
                        "${studyPlanTimeArray[iStudyPlaneSelectedIndex] * 5}分钟"
                }
            }
        requireView().findViewById<ImageView>(R.id.ivAddChild)
            .setOnClickListener {
                // Adding a child needs a bound device. Otherwise a dialog is shown whose handler
                // only calls super.
                if (BambooApplication.strDeviceNo.isNotEmpty()) {
                    startActivity(Intent(context, AddChildActivity::class.java))
                } else {
                    BambooApplication.mMessageUtils.showMessageWithCancel(
                        context,
                        "请先绑定您的小叶精灵\n然后添加小主人信息",
                        "立即绑定",
                        "取消",
                        object : Handler() {
                            override fun handleMessage(msg: Message) {
                                super.handleMessage(msg)
                            }
                        }
                    )
                }
            }
        requireView().findViewById<ImageView>(R.id.ivDevice).setOnClickListener {
        }
        requireView().findViewById<RelativeLayout>(R.id.rlSetStudyPlane)
            .setOnClickListener {
                // Does nothing while the log is empty. If the newest entry is B2010 the row is
                // hidden and a toast shown. Otherwise the chooser is toggled.
                if (mStudyLogAdapter.getAllData().isEmpty()) return@setOnClickListener
                else if (mStudyLogAdapter.getAllData().last().type.equals("B2010")) {
                    if (requireView().findViewById<RelativeLayout>(R.id.rlSetStudyPlane).visibility == View.VISIBLE) {
                        requireView().findViewById<RelativeLayout>(R.id.rlSetStudyPlane).visibility =
                            View.GONE
                    }
                    BambooApplication.mMessageUtils.showToast(
                        context,
                        "本次学习已结束，请重新开始学习吧"
                    )
                } else
                    showOrHideStudyPlane()
            }

        requireView().findViewById<RelativeLayout>(R.id.rlStudyTaskButton)
            .setOnClickListener {
                // The task screen opens with a clip-reveal animation that starts from the full
                // bounds of the task status icon.
                val option = ActivityOptions.makeClipRevealAnimation(
                    requireView().findViewById<ImageView>(R.id.ivStudyTaskStatus),
                    requireView().findViewById<ImageView>(R.id.ivStudyTaskStatus).width,
                    requireView().findViewById<ImageView>(R.id.ivStudyTaskStatus).height,
                    0,
                    0
                )
                startActivity(
                    Intent(context, AddOrModifyTaskActivity::class.java),
                    option.toBundle()
                )
            }
    }

    /**
     * All three line paints are 2 dp butt-capped strokes and differ only in colour. The axis
     * paints draw 5 px tick strokes and 9 dp filled label text.
     */
    private fun initPaint() {
        normalPaint = Paint()
        normalPaint.isAntiAlias = true
        normalPaint.strokeWidth =
            dp2px(context = requireContext(), 2f)
        normalPaint.strokeCap = Paint.Cap.BUTT
        normalPaint.style = Paint.Style.STROKE
        normalPaint.color = ContextCompat.getColor(requireContext(), R.color.cFF9779)

        leavePaint = Paint()
        leavePaint.isAntiAlias = true
        leavePaint.strokeWidth =
            dp2px(context = requireContext(), 2f)
        leavePaint.strokeCap = Paint.Cap.BUTT
        leavePaint.style = Paint.Style.STROKE
        leavePaint.color = ContextCompat.getColor(requireContext(), R.color.cFEECE7)

        offLinePaint = Paint()
        offLinePaint.isAntiAlias = true
        offLinePaint.strokeWidth =
            dp2px(context = requireContext(), 2f)
        offLinePaint.strokeCap = Paint.Cap.BUTT
        offLinePaint.style = Paint.Style.STROKE
        offLinePaint.color = ContextCompat.getColor(requireContext(), R.color.cD8D8D8)

        degreePaint = Paint()
        degreePaint.isAntiAlias = true
        degreePaint.strokeWidth = 5F
        degreePaint.strokeCap = Paint.Cap.BUTT
        degreePaint.style = Paint.Style.STROKE
        degreePaint.color = ContextCompat.getColor(requireContext(), R.color.cf4f4f4)

        degreeLabelPaint = Paint()
        degreeLabelPaint.isAntiAlias = true
        degreeLabelPaint.strokeWidth = 1F
        degreeLabelPaint.textSize =
            dp2px(context = requireContext(), 9f)
        degreeLabelPaint.strokeCap = Paint.Cap.BUTT
        degreeLabelPaint.style = Paint.Style.FILL
        degreeLabelPaint.color = ContextCompat.getColor(requireContext(), R.color.c1E2843)
    }

    /**
     * Created lazily by getEndLine and kept for the fragment's life, so there is at most one end
     * line per fragment instance.
     */
    var endLineImage: ImageView? = null
    /**
     * Creates the end line once, 180 dp tall, and adds it to the chart container in a posted
     * block. Later calls return the same view, which has been added to the container just once.
     */
    private fun ZoomLineChart.getEndLine(): ImageView {
        if (endLineImage == null) {
            endLineImage = ImageView(context)
            endLineImage!!.background = ContextCompat.getDrawable(
                context,
                R.mipmap.androidjihuahongxian
            )
            endLineImage!!.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp2px(context, 180F).toInt()
            )
            fChartContainer.post {
                fChartContainer.addView(
                    endLineImage!!
                )
            }
        }
        return endLineImage!!
    }

    private fun ZoomLineChart.setEndLine(iv: ImageView) {
        endLineImage = iv
    }

    /**
     * The line is not removed from the container. It is parked at x = -20 so that it falls outside
     * the visible area.
     */
    private fun ZoomLineChart.removeEndLine() {
        getEndLine().post {
            getEndLine().x = -20F
            getEndLine().y = 0F + dp2px(context, 25F)
        }
    }

    /**
     * Centres the end line on the x of the point endTime minutes after the first chart point. It
     * uses the same unitWidth as pointOfData, plus the left inset, minus half the line's width.
     */
    private fun ZoomLineChart.setEndLine(endTime: Int) {
        val totalDate = minusTwoDate(
            Date(),
            dateWithCurrectFormate(mDataArray.first().createDate),
            letDatePlusMinutes1(
                Date(),
                mDataArray.first().createDate,
                endTime
            )
        )
        val unitWidth = (getScreenWidth(requireContext()) -
                dp2px(requireContext(), 60f))
            .div(300F)

        // Posting lets the line be measured first, so width / 2 is its real half-width when it is
        // centred.
        getEndLine().post {
            getEndLine().x = totalDate * unitWidth + contentInsetLeft -
                    getEndLine().width / 2
            getEndLine().y = 0F + dp2px(context, 25F)
        }
    }

    /**
     * The animated marker that follows the newest chart point. It is created on first use and
     * reused afterwards.
     */
    var image: ImageView? = null
    private fun ZoomLineChart.getImageView(): ImageView {
        if (image == null) {
            image = ImageView(context)
            image!!.background = ContextCompat.getDrawable(
                context,
                R.drawable.animation_study
            )
            image!!.layoutParams = FrameLayout.LayoutParams(
                dp2px(context, 18F).toInt(),
                dp2px(context, 18F).toInt()
            )
            fChartContainer.post {
                fChartContainer.addView(
                    image!!
                )
                // Start position: just right of the left inset, lifted above the top by its own
                // height plus 17 dp. It stays there until a point moves it.
                image!!.x = 0 + contentInsetLeft +
                        dp2px(context, 2F)
                image!!.y = (0 - image!!.height - dp2px(context, 17F))
            }
        }
        return image!!
    }

    private fun ZoomLineChart.setImageView(iv: ImageView) {
        image = iv
    }

    /**
     * Returns null whenever the current background is not an AnimationDrawable, as happens after
     * setViewState switches to the static image for B2000 or B2010.
     */
    private fun ZoomLineChart.getAnimationDrawable(): AnimationDrawable? {
        val imageView = getImageView()
        return imageView.background as? AnimationDrawable
    }

    /**
     * Switches the marker image by type, then places it 2 dp above and to the right of the given
     * point. The max with 18 dp covers a marker that has not been measured yet and still reports
     * height 0.
     */
    private fun ZoomLineChart.addPositionAndViewState(position: DrawLineData, strType: String?) {
        if (strType.equals("B2000") || strType.equals("B2010")) {
            getImageView().background = ContextCompat.getDrawable(
                context,
                R.drawable.offlineimg
            )
        } else {
            getImageView().background = ContextCompat.getDrawable(
                context,
                R.drawable.animation_study
            )
        }
        val tempX = (position.x + contentInsetLeft + dp2px(context, 2F)).toFloat()
        val tempY = (0 + position.y
                - maxOf(getImageView().height,
            dp2px(context, 18F).toInt())
                - dp2px(context, 2F)).toFloat()
        getImageView().post {
            getImageView().x = tempX
            getImageView().y = tempY
        }
        // Stopping before starting restarts the frame animation from its first frame.
        if (getAnimationDrawable() != null) {
            getAnimationDrawable()!!.stop()
            getAnimationDrawable()!!.start()
        }

        // Besides the posted x/y set above, this also animates translationX/Y to the same numbers
        // over 350 ms.
        moveToNewPosition(
            tempX.toInt(),
            tempY
                .toInt()
        )
    }

    /**
     * Changes the marker image without moving it. B2000 and B2010 get the static image, and every
     * other type, including null, gets the animation.
     */
    private fun ZoomLineChart.setViewState(strType: String?) {
        if (strType.equals("B2000") || strType.equals("B2010")) {
            getImageView().background = ContextCompat.getDrawable(
                context,
                R.drawable.offlineimg
            )
        } else {
            getImageView().background = ContextCompat.getDrawable(
                context,
                R.drawable.animation_study
            )
        }
    }

    private fun ZoomLineChart.moveToNewPosition(
        x: Int,
        y: Int
    ) {
        val animatorX = ObjectAnimator.ofFloat(
            getImageView(),
            "translationX",
            x.toFloat()
        )
        val animatorY = ObjectAnimator.ofFloat(
            getImageView(),
            "translationY",
            y.toFloat()
        )
        val set = AnimatorSet()
        set.playTogether(animatorX, animatorY)
        set.duration = 350
        set.start()
    }


    /**
     * Returns a result for every code it knows. It returns null for codes it does not handle, and
     * for GETTASKPLANE, HOMEMESSAGE and HOMECHART when there is no selected child or no child
     * list. onSuccess stops at once on a null result.
     */
    override fun doInBackground(requestCode: Int): Any? {
        if (requestCode == CHECKDEVICEVERSION) {
            return BambooAction.get(requireContext()).CheckDeviceVersion()
        } else if (requestCode == NOVICE_GIFT) {
            return BambooAction.get(requireContext()).NoviceGift()
        } else if (requestCode == CHECK_HAS_REQUEST) {
            return BambooAction.get(requireContext()).CheckHasRequest()
        } else if (requestCode == USER_LEVEL) {
            return BambooAction.get(requireContext()).GetUserInfo()
        } else if (requestCode == GET_FREE_VIP) {
            return BambooAction.get(requireContext()).GetFreeVip()
        } else if (requestCode == TAKE_PHOTO) {
            // TAKE_PHOTO and DEVICEUPGRADE return Unit, which is not null, so a finished call is
            // still passed to onSuccess.
            BambooAction.get(requireContext()).TakePhoto(strWillTakephotoDevId)
            return Unit
        } else if (requestCode == NEWESTVERSION) {
            return BambooAction.get(requireContext()).GetNewestVersion()
        } else if (requestCode == GETTASKPLANE) {
            if (BambooApplication.strSelectedChildId != "")
                return BambooAction.get(requireContext()).GetTaskPlane()
        } else if (requestCode == SETSTUDYPLAN) {
            // Sends the chosen plan as a string of minutes: index value × 5, so 12 becomes "60".
            return BambooAction.get(requireContext()).SetStudyPlan(
                BambooApplication.strSelectedChildId,
                BambooApplication.strDeviceNo,
                (studyPlanTimeArray[iStudyPlaneSelectedIndex] * 5).toString()
            )
        } else if (requestCode == DEVICEUPGRADE) {
            BambooAction.get(requireContext()).DeviceUpgrade(BambooApplication.strDeviceNo)
            return Unit
        } else if (requestCode == HOMEMESSAGE) {
            if (BambooApplication.mChildrenList.size > 0) {
                // The flag is raised and the buffer emptied before the request, so any entry
                // pushed from now on is held until the history returns.
                bRequestStudyLogHistory = true
                tempStudyDataBeanList.clear()
                return BambooAction.get(requireContext()).HomeTodayMessage(BambooApplication.strSelectedChildId)
            }
        } else if (requestCode == HOMECHART) {
            if (BambooApplication.mChildrenList.size > 0) {
                bRequestChartHistory = true
                tempChartDataList.clear()
                // Axis labels depend on the first point, which the new data may change, so the
                // label cache is cleared together with the chart buffer.
                degreeCache.clear()
                return BambooAction.get(requireContext()).HomeTodayChart(BambooApplication.strSelectedChildId)
            }
        } else if (requestCode == CHILDRENLIST) {
            return BambooAction.get(requireContext()).GetChildrenList()
        }
        return null
    }

    /**
     * Handles each result by its code. Every branch casts the result to BaseBean, which matches
     * what the BambooAction calls used in doInBackground return for those codes.
     */
    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        hideProgressBubble()
        if (result == null) return
        if (requestCode == CHECK_HAS_REQUEST) {
            val bean = result as BaseBean
            if (bean.code == 0) {
                // data "1" makes the app publish a C2002 message to its own topic, built from
                // "ai-app-" and the stored user id.
                if (bean.data == "1") {
                    MqttManager.instance.publish(
                        "ai-app-" +
                                LocalStoreUtils.getInstance(requireContext()).userId,
                        2,
                        "{\"code\": \"C2002\",\"hint\":\"首页接口请求到有申请，向自己发送个MQ\"}"
                    )
                }
            }
        } else if (requestCode == USER_LEVEL) {
            val bean = result as BaseBean
            // Replaces the global user info object with the parsed one, whatever the response code
            // is.
            val userInfo = JSONObject.parseObject(bean.data, UserInfo::class.java)
            BambooApplication.mUserInfo = userInfo
        } else if (requestCode == GET_FREE_VIP) {
            val bean = result as BaseBean
            if (bean.code == 0) {
                request(USER_LEVEL)
            }
        } else if (requestCode == GETTASKPLANE) {
            val bean = result as BaseBean
            // Code 0 updates the plan row and code 1 shows the server message. Any other code
            // changes nothing.
            when (bean.code) {
                0 -> {
                    val list: List<StudyTaskResponseBean> =
                        JSONObject.parseArray(bean.data, StudyTaskResponseBean::class.java)
                    // An empty list, or an empty createDate on the first task, hides the plan row.
                    // Only status 0 shows it.
                    if (list.isEmpty() || list.first().createDate == "") {
                        requireView().findViewById<LinearLayout>(R.id.llStudyPlan).visibility =
                            View.GONE
                    } else if (list.first().status == 0) {
                        requireView().findViewById<LinearLayout>(R.id.llStudyPlan).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.llStudyPlan).visibility =
                            View.GONE
                    }
                }
                1 -> {
                    BambooApplication.mMessageUtils.showMessage(context, bean.msg)
                }
            }
        } else if (requestCode == SETDEFAULTDEV) {
            val bean = result as BaseBean
            if (bean.code == 0) {
                BambooApplication.mOperateDeviceAdapter.notifyDataSetChanged()
                BambooApplication.strSelectedChildId = ""
                request(CHILDRENLIST)
            }
        } else if (requestCode == HOMEMESSAGE) {
            // The flag is cleared first, so any event handled after this point goes straight into
            // the adapter.
            bRequestStudyLogHistory = false
            val bean = result as BaseBean
            when (bean.code) {
                0 -> {
                    if (bean.data != null && bean.data != "") {
                        val list = ArrayList<StudyDataTimelineBean>()
                        val dataArray = JSONObject.parseArray(bean.data)
                        if (dataArray != null) {
                            for (i in dataArray.indices) {
                                val subDataArray =
                                    dataArray[i] as JSONObject
                                val temp = StudyDataTimelineBean().apply {
                                    msg = subDataArray.getString("msg")
                                    createDate = subDataArray.getString("createDate")
                                    recordId = subDataArray.getString("recordId")
                                    type = subDataArray.getString("type")
                                }
                                list.add(temp)
                            }
                        }
                        // Buffered live entries go after the fetched history, so the newest stay
                        // last. The buffer is then cleared so they are not added twice.
                        list.addAll(tempStudyDataBeanList)
                        mStudyLogAdapter.setAllData(list)
                        tempStudyDataBeanList.clear()
                        rlvStudyLog.scrollToPosition(mStudyLogAdapter.getAllData().size - 1)
                        requireView().findViewById<ConstraintLayout>(R.id.rlNoData).visibility =
                            View.GONE
                    } else {
                        requireView().findViewById<ConstraintLayout>(R.id.rlNoData).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvNoData).text = Html.fromHtml(
                            "<b><font color=\"#1E2843\">" +
                                    mHorizontalChildAdapter.getSelectedChild()?.bobyName +
                                    "</font></b>今天还没有使用小叶精灵学习哦~"
                        )
                    }
                }
            }
        } else if (requestCode == HOMECHART) {
            val bean = result as BaseBean
            when (bean.code) {
                0 -> {
                    var iEndTime: Int? = null
                    // msg carries the plan length in minutes. "0" means no plan, so the set-plan
                    // row is shown. A value that does not parse as an integer falls back to the
                    // same row and leaves iEndTime null.
                    if (bean.msg == "0") {
                        requireView().findViewById<RelativeLayout>(R.id.rlStudyPlane).visibility =
                            View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.rlSetStudyPlane).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<RelativeLayout>(R.id.rlStudyPlane).visibility =
                            View.VISIBLE
                        requireView().findViewById<RelativeLayout>(R.id.rlSetStudyPlane).visibility =
                            View.GONE

                        requireView().findViewById<TextView>(R.id.tvStudyPlaneValue).text =
                            "${bean.msg}分钟"
                        try {
                            iEndTime = Integer.parseInt(bean.msg)
                        } catch (e: Exception) {
                            requireView().findViewById<RelativeLayout>(R.id.rlStudyPlane).visibility =
                                View.GONE
                            requireView().findViewById<RelativeLayout>(R.id.rlSetStudyPlane).visibility =
                                View.VISIBLE
                        }
                    }

                    if (bean.data != null && bean.data != "") {
                        // The whole line is rebuilt from the response. Old points and the chart's
                        // line data are dropped before the new ones are parsed.
                        mDataArray.clear()
                        myZoomLineChart.clearData(0)
                        val dataArray = JSONObject.parseArray(bean.data)
                        if (dataArray != null) {
                            for (i in dataArray.indices) {
                                val subDataArray =
                                    dataArray[i] as JSONObject
                                mDataArray.add(
                                    ChartData().apply {
                                        score = subDataArray.getFloat("score")
                                        createDate = subDataArray.getDate("createDate")
                                        type = subDataArray.getString("type")
                                    }
                                )
                            }
                        }

                        bRequestChartHistory = false
                        // Points pushed during the request are appended after the history, and the
                        // label cache is cleared once more before the redraw.
                        mDataArray.addAll(tempChartDataList)
                        tempChartDataList.clear()
                        degreeCache.clear()
                        myZoomLineChart.reloadAllData()
                        // The plan's end line is measured from this child's first point, so it is
                        // placed once the points are in; with none there is nothing to mark.
                        if (mDataArray.isNotEmpty()) {
                            iEndTime?.let { myZoomLineChart.setEndLine(it) }
                            myZoomLineChart
                                .addPositionAndViewState(
                                    myZoomLineChart
                                        .container
                                        .lineDataArray[0]
                                        .last(),
                                    mDataArray.last().type)
                        }
                        // With more than one point, the chart scrolls to its right end after 300
                        // ms on a separate thread, posted back to the view, so the newest point is
                        // in view.
                        if ((myZoomLineChart
                                .container
                                .lineDataArray[0]).size > 1) {
                            object : Thread() {
                                override fun run() {
                                    super.run()
                                    Thread.sleep(300L)
                                    myZoomLineChart.post {
                                        myZoomLineChart.scrollview
                                            .fullScroll(View.FOCUS_RIGHT)
                                    }
                                }
                            }.start()
                        }
                    } else {
                        // An empty data field shows the no-data panel with the selected child's
                        // name in bold. The flag must still be cleared here, or later points would
                        // stay buffered.
                        requireView().findViewById<ConstraintLayout>(R.id.rlNoData).visibility =
                            View.VISIBLE
                        bRequestChartHistory = false
                        requireView().findViewById<TextView>(R.id.tvNoData).text = Html.fromHtml(
                            "<b><font color=\"#1E2843\">" +
                                    mHorizontalChildAdapter.getSelectedChild()?.bobyName +
                                    "</font></b>今天还没有使用小叶精灵学习哦~"
                        )
                    }
                }
            }
        } else if (requestCode == CHILDRENLIST) {
            val bean = result as BaseBean
            if (bean.code == 0) {
                if (bean.data != null) {
                    val list: List<ChildrenInDevData> =
                        JSONObject.parseArray(bean.data, ChildrenInDevData::class.java)
                    // The parsed list replaces the global children list. If no child is selected
                    // yet, the first one is chosen, or "" when the list is empty.
                    BambooApplication.mChildrenList = list as ArrayList<ChildrenInDevData>

                    if (BambooApplication.strSelectedChildId == "") {
                        BambooApplication.strSelectedChildId =
                            BambooApplication.mChildrenList.firstOrNull()?.bobyId ?: ""
                    }
                    mHorizontalChildAdapter.notifyDataSetChanged()
                    request(HOMECHART)
                    request(HOMEMESSAGE)
                }
            }
        } else if (requestCode == CHECKDEVICEVERSION) {
            val bean = result as BaseBean
            if (bean.code == 0) {
                val data = JSONObject.parseObject(bean.data)
                // Stores the device version that C1005 events are compared against.
                BambooApplication.strNewDevVersion = data.getString("version")
            }
        }
    }

    /**
     * Runs on the main thread, so view changes inside are allowed. Two codes are handled: C1002
     * carries a study data point and a log entry, and C1005 carries a device version.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun ShowChildStudyData(mBambooMsgBean: BambooMsgBean) {
        when (mBambooMsgBean.code) {
            "C1002" -> {
                // An event for a different child is ignored. An empty bobyId is treated as
                // belonging to the current child.
                if (mBambooMsgBean.bobyId.isNotEmpty() &&
                    mBambooMsgBean.bobyId != BambooApplication.strSelectedChildId
                ) {
                    return
                }
                requireView().findViewById<ConstraintLayout>(R.id.rlNoData).visibility =
                    View.GONE
                // Every C1002 event restarts a 1 s repeating timer. After 120 ticks with no
                // further C1002, the learning highlight is cleared on the UI thread and the timer
                // stops.
                timer.cancel()
                timer.purge()
                iTimeCounter = 0
                timer = Timer()
                timer.schedule(
                    object : TimerTask() {
                        override fun run() {
                            try {
                                iTimeCounter++
                                if (iTimeCounter == 120) {
                                    timer.cancel()
                                    timer.purge()
                                    iTimeCounter = 0
                                    rlvChildrenList.post {
                                        mHorizontalChildAdapter.setLearningChildId("")
                                    }
                                }
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    }, 1000, 1000
                )
                if (mBambooMsgBean.data != "") {
                    val bean =
                        JSONObject.parseObject(mBambooMsgBean.data, StudyDataBean::class.java)
                    // B2001 resets the chart, the log and the end line for a new session and
                    // requests the task plan again. The first time per child it also shows the
                    // task-list guide, remembered under a key built from the child id.
                    if (bean.type.equals("B2001")) {
                        val strHintKey = BambooApplication.strSelectedChildId + "todolisthint"
                        if (LocalStoreUtils
                                .getInstance(requireContext())
                                .getString(strHintKey) == ""
                        ) {
                            GlobalScope.launch(Dispatchers.Main) {
                                requireActivity().showGuideViewSuspend(
                                    requireView().findViewById<View>(R.id.rlStudyTaskButton),
                                    requireView().findViewById<View>(R.id.clRoot),
                                    "点击这里告诉小叶精灵任务清单",
                                    "我知道了啦"
                                )
                                LocalStoreUtils
                                    .getInstance(requireContext())
                                    .setString(strHintKey, "show")
                            }
                        }
                        if (requireView().findViewById<ConstraintLayout>(R.id.rlNoData).visibility == View.VISIBLE) {
                            requireView().findViewById<ConstraintLayout>(R.id.rlNoData).visibility =
                                View.GONE
                        }
                        mDataArray.clear()
                        degreeCache.clear()
                        mStudyLogAdapter.clearAllData()
                        myZoomLineChart.clearData(0)
                        myZoomLineChart.removeEndLine()
                        request(GETTASKPLANE)
                    } else if (bean.type.equals("B2000") &&
                        mBambooMsgBean.message.contains("本次学习结束")
                    ) {
                        timer.cancel()
                        timer.purge()
                        iTimeCounter = 0
                        mHorizontalChildAdapter.setLearningChildId("")
                    } else if (bean.type.equals("B2000")) {
                        mHorizontalChildAdapter.setLearningChildId("")
                    } else {
                        // A lone placeholder B2001 point (empty time) takes this event's score and
                        // time in place. Otherwise the child is marked as learning. The new point
                        // below is added in both cases.
                        if (mDataArray.size == 1 &&
                            mDataArray[0].isEmptyDateScore &&
                            mDataArray[0].type.equals("B2001")
                        ) {
                            mDataArray[0].score = bean.score
                            mDataArray[0].createDate = ConvertToDate(bean.time)
                        } else {
                            mHorizontalChildAdapter.setLearningChildId(mBambooMsgBean.bobyId)
                        }
                    }
                    val tempDataBean = ChartData()
                    tempDataBean.score = bean.score
                    tempDataBean.createDate = ConvertToDate(bean.time)
                    tempDataBean.type = bean.type
                    // An event with an empty time is stamped with the current time and flagged
                    // isEmptyDateScore, which lets a later event fill it in.
                    if (bean.time == "") {
                        tempDataBean.createDate = Date()
                        tempDataBean.isEmptyDateScore = true
                    }
                    // While the chart history is loading, the point waits in tempChartDataList.
                    // Otherwise it is drawn at once and the marker is moved to it.
                    if (bRequestChartHistory) {
                        tempChartDataList.add(tempDataBean)
                    } else {
                        mDataArray.add(tempDataBean)
                        myZoomLineChart.addData(0)
                        myZoomLineChart
                            .addPositionAndViewState(
                                myZoomLineChart
                                    .container
                                    .lineDataArray[0]
                                    .last(),
                                mDataArray.last().type)

                        if ((myZoomLineChart
                                .container
                                .lineDataArray[0]).size > 1) {
                            val iLineBeforeOFLastPoint = (myZoomLineChart
                                .container
                                .lineDataArray[0])[(myZoomLineChart
                                .container
                                .lineDataArray[0]).size - 2].x
                            // Example: width 900 and scrollX 2000 give a window from 1700 to 2600.
                            // A previous point at x 2100 lies inside it, so the chart scrolls to
                            // the right end.
                            val iScreenWidth = myZoomLineChart.scrollview.width / 3
                            val iShowViewWidth = myZoomLineChart.scrollview.scrollX - iScreenWidth
                            val iShowViewWidthEnd =
                                myZoomLineChart.scrollview.width + iShowViewWidth
                            // Only follow the newest point while the previous one is still in view
                            if (iShowViewWidth <= iLineBeforeOFLastPoint &&
                                iLineBeforeOFLastPoint < iShowViewWidthEnd) {
                                object : Thread() {
                                    override fun run() {
                                        super.run()
                                        Thread.sleep(300L)
                                        myZoomLineChart.post {
                                            myZoomLineChart.scrollview.fullScroll(View.FOCUS_RIGHT)
                                        }
                                    }
                                }.start()
                            }
                        }
                    }
                }
                // The message field holds a log entry. Its type also switches the marker image,
                // and it is buffered or appended in the same way as chart points.
                if (mBambooMsgBean.message != "") {
                    val tempDataBean =
                        JSONObject.parseObject(
                            mBambooMsgBean.message,
                            StudyDataTimelineBean::class.java
                        )
                    myZoomLineChart.setViewState(tempDataBean.type)
                    if (bRequestStudyLogHistory) {
                        tempStudyDataBeanList.add(tempDataBean)
                    } else {
                        rlvStudyLog.post {
                            // The entry is tagged with the selected child inside the post. This
                            // relies on a child being selected.
                            tempDataBean.childId =
                                mHorizontalChildAdapter.getSelectedChild()?.bobyId!!
                            mStudyLogAdapter.setData(tempDataBean)
                            rlvStudyLog.scrollToPosition(mStudyLogAdapter.getAllData().size - 1)
                        }
                    }
                }
            }
            "C1005" -> {
                // "0" as the stored version means no comparison is made. Otherwise a leading or
                // inner v is removed from both strings before they are split on dots.
                if (BambooApplication.strNewDevVersion == "0") {
                    return
                } else {
                    val currentVersion =
                        if (BambooApplication.strNewDevVersion.lowercase().contains("v")) {
                            BambooApplication.strNewDevVersion.replace("v", "", ignoreCase = true)
                        } else {
                            BambooApplication.strNewDevVersion
                        }.split(".")
                    val newestVersion = if (mBambooMsgBean.data.lowercase().contains("v")) {
                        mBambooMsgBean.data.replace("v", "", ignoreCase = true)
                    } else {
                        mBambooMsgBean.data
                    }.split(".")

                    // The dialog is skipped when strNewDevVersion is at most the pushed version,
                    // decided by the first of the three parts that differs. For example, 1.2.3
                    // against 1.2.5 and 1.9.0 against 2.0.5 return early. Both strings must have
                    // at least three numeric parts.
                    val firstDiff = (0..2).firstOrNull { currentVersion[it].toInt() != newestVersion[it].toInt() }
                    if (firstDiff == null || currentVersion[firstDiff].toInt() < newestVersion[firstDiff].toInt()) {
                        return
                    } else {
                        if (needUpgrade.isShowing) {
                            return
                        }
                        // Both buttons send a message: confirm sends 1 and cancel sends 0. Only 1
                        // starts the upgrade request.
                        initPopUpView(
                            "device", mBambooMsgBean.data, "", true,
                            object : Handler() {
                                override fun handleMessage(msg: Message) {
                                    super.handleMessage(msg)
                                    when (msg.what) {
                                        1 -> request(DEVICEUPGRADE)
                                    }
                                }
                            })
                    }
                }
            }
        }
    }

    /**
     * Index into studyPlanTimeArray. The ChooseStudyPlan view writes it through the property
     * reference bound in initView.
     */
    var iStudyPlaneSelectedIndex = 0
    /**
     * Candidate plan lengths in 5-minute steps, from the first step past the elapsed study time up
     * to 24, that is 120 minutes.
     */
    var studyPlanTimeArray = ArrayList<Int>()
    /**
     * Opens or closes the plan chooser by reading bShowingChooseStudyPlane. Closing rotates the
     * arrow back and slides the panel up. Opening builds the candidate list from the first chart
     * point and slides the panel down, and does nothing when the chart has no points.
     */
    fun showOrHideStudyPlane() {
        when (bShowingChooseStudyPlane) {
            true -> {
                val animation = RotateAnimation(
                    180F, 0F, Animation.RELATIVE_TO_SELF,
                    0.5F, Animation.RELATIVE_TO_SELF,
                    0.5F
                )
                animation.fillAfter = true
                animation.duration = 300L
                animation.interpolator = LinearInterpolator()
                requireView().findViewById<ImageView>(R.id.ivSetStudyTimeStatusArrow)
                    .startAnimation(animation)
                val mTranslateAnimation = TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, -1f
                )
                mTranslateAnimation.duration = 300L
                requireView().findViewById<ConstraintLayout>(R.id.clStudyPlanContainer)
                    .startAnimation(mTranslateAnimation)
                requireView().findViewById<ConstraintLayout>(R.id.clStudyPlanContainer).visibility =
                    View.GONE
                bShowingChooseStudyPlane = false
            }
            false -> {
                mDataArray.firstOrNull()?.let {
                    val totalDate = minusTwoDate(Date(),
                        it.createDate, Date())
                        .div(60)
                    val itemDuration = 5L
                    // Rounds elapsed minutes up past the next multiple of 5 and adds one more
                    // step. 12 gives 5 - 2 + 12 + 5 = 20, so the steps run 4..24 and the plans
                    // 20..120 minutes. 112 gives 120, the single step 24. 115 gives 125, so the
                    // list is empty and the toast is shown.
                    val startMinutes =
                        itemDuration - totalDate.rem(itemDuration) + totalDate + itemDuration
                    studyPlanTimeArray.removeAll(studyPlanTimeArray)
                    var iTemp = startMinutes.div(itemDuration)
                    if (iTemp <= 24) {
                        do {
                            studyPlanTimeArray.add(iTemp.toInt())
                            ++iTemp
                        } while (iTemp <= 24)
                    }
                    var childName = ""
                    // Looks up the selected child's name for the chooser. If no child matches, the
                    // name stays empty.
                    for (ch in BambooApplication.mChildrenList) {
                        if (ch.bobyId == BambooApplication.strSelectedChildId) {
                            childName = ch.bobyName
                        }
                    }
                    if (studyPlanTimeArray.isEmpty()) {
                        Toast.makeText(
                            requireContext(),
                            "学习计划最大支持2小时，请注意休息，劳逸结合哦！",
                            Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        requireView().findViewById<ChooseStudyPlan>(R.id.chooseStudyPlan)
                            .setStartTimeLimit(
                                studyPlanTimeArray,
                                childName,
                                it.createDate
                            )
                        val animation = RotateAnimation(
                            0F, 180F, Animation.RELATIVE_TO_SELF,
                            0.5F, Animation.RELATIVE_TO_SELF,
                            0.5F
                        )
                        animation.fillAfter = true
                        animation.duration = 300L
                        animation.interpolator = LinearInterpolator()
                        requireView().findViewById<ImageView>(R.id.ivSetStudyTimeStatusArrow)
                            .startAnimation(animation)
                        val mTranslateAnimation = TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, -1f,
                            Animation.RELATIVE_TO_SELF, -0f
                        )
                        mTranslateAnimation.duration = 300L
                        requireView().findViewById<ConstraintLayout>(R.id.clStudyPlanContainer)
                            .startAnimation(mTranslateAnimation)
                        bShowingChooseStudyPlane = true
                        requireView().findViewById<ConstraintLayout>(R.id.clStudyPlanContainer)
                            .visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Switches the UI to the planned state before the request is sent. SETSTUDYPLAN reads the
     * current chooser index when it builds the request.
     */
    fun setStudyPlane() {
        requireView().findViewById<ConstraintLayout>(R.id.clStudyPlanContainer).visibility =
            View.GONE
        requireView().findViewById<RelativeLayout>(R.id.rlSetStudyPlane).visibility =
            View.GONE
        requireView().findViewById<RelativeLayout>(R.id.rlStudyPlane).visibility =
            View.VISIBLE

        request(SETSTUDYPLAN)
    }

    /**
     * Returns the app's own version name, or an empty string if the package lookup throws
     * NameNotFoundException.
     */
    fun versionName(): String {
        val packageManager = requireContext().packageManager
        var versionName = ""
        try {
            versionName = packageManager.getPackageInfo(requireContext().packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionName
    }

    /**
     * Fills the shared upgrade popup. "device" shows the device number, strVersion and
     * strNewDevVersion. Any other type shows strContent and hides those rows. bMustUpgrade hides
     * the cancel button. The popup covers the whole screen, takes no focus and has a transparent
     * background.
     */
    fun initPopUpView(
        strType: String,
        strVersion: String,
        strContent: String,
        bMustUpgrade: Boolean,
        mHandler: Handler
    ) {
        if (strType == "device") {
            // Only device prompts check for a popup already showing. Other types rebuild and show
            // it again regardless.
            if (needUpgrade.isShowing) return
        }
        val view = LayoutInflater.from(context)
            .inflate(R.layout.popupwindow_need_upgrade_device, null)
        view.setBackgroundColor(Color.BLACK)
        val mConstraintLayout =
            view.findViewById<RelativeLayout>(R.id.rl)
        mConstraintLayout.setBackgroundColor(requireContext().getColor(R.color.guide_background))
        val llline1 = view.findViewById<LinearLayout>(R.id.llline1)
        val llline2 = view.findViewById<LinearLayout>(R.id.llline2)
        val tvDevNo = view.findViewById<TextView>(R.id.tvDevNo)
        val tvNowVer = view.findViewById<TextView>(R.id.tvNowVer)
        val tvNewestVer = view.findViewById<TextView>(R.id.tvNewestVer)
        val tvContent = view.findViewById<TextView>(R.id.tvContent)
        val tvVersion = view.findViewById<TextView>(R.id.tvVersion)
        val tvConformNow = view.findViewById<TextView>(R.id.tvConformNow)
        val tvCancel = view.findViewById<TextView>(R.id.tvCancel)
        val ivGuideImg = view.findViewById<ImageView>(R.id.ivGuideImg)

        tvConformNow.visibility = View.VISIBLE
        tvVersion.text = BambooApplication.strNewDevVersion
        if (strType == "device") {
            ivGuideImg.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.gujiangengxinimg)
            tvContent.text = "小叶精灵有新固件更新，请及时更新，否则无法正常使用，更新时请保持小叶精灵设备开机联网"
            llline1.visibility = View.VISIBLE
            llline2.visibility = View.VISIBLE
            tvDevNo.visibility = View.VISIBLE
            val devNo = "小叶精灵[" + BambooApplication.strDeviceNo + "]"
            tvDevNo.text = devNo
            tvNowVer.text = strVersion
            tvNewestVer.text = BambooApplication.strNewDevVersion
        } else {
            ivGuideImg.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.ruanjiangengxinimg)
            tvContent.text = strContent
            llline1.visibility = View.GONE
            llline2.visibility = View.GONE
            tvDevNo.visibility = View.GONE
        }
        if (bMustUpgrade) {
            tvCancel.visibility = View.GONE
        } else {
            tvCancel.visibility = View.VISIBLE
        }
        // Both buttons report to the caller's handler before dismissing: 1 for confirm, 0 for
        // cancel.
        tvConformNow.setOnClickListener {
            mHandler.sendEmptyMessage(1)
            needUpgrade.dismiss()
        }
        tvCancel.setOnClickListener {
            mHandler.sendEmptyMessage(0)
            needUpgrade.dismiss()
        }
        needUpgrade.contentView = view
        needUpgrade.isFocusable = false
        needUpgrade.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00000000")))
        val dm = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(dm)
        val screenWidth = dm.widthPixels
        val screenHeight = dm.heightPixels
        needUpgrade.width = ViewGroup.LayoutParams.MATCH_PARENT
        needUpgrade.height = ViewGroup.LayoutParams.MATCH_PARENT
        needUpgrade.showAtLocation(mConstraintLayout, Gravity.NO_GRAVITY, 0, 0)
    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside. Claiming sends 1 to the handler,
     * starts the image's frame animation and swaps the claim button for the close button. Both
     * close controls dismiss the dialog.
     */
    fun showNewGuyPresent(mHandler: Handler) {
        val mDialog = Dialog(requireContext(), R.style.AlertDialogStyle)
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.view_newguy_present, null)
        val ivAnimation = view.findViewById<ImageView>(R.id.ivAnimation)
        val ivClose = view.findViewById<ImageView>(R.id.ivClose)
        val tvGetPresent = view.findViewById<TextView>(R.id.tvGetPresent)
        val tvGotIt = view.findViewById<TextView>(R.id.tvGotIt)
        tvGetPresent.setOnClickListener {
            mHandler.sendEmptyMessage(1)
            (ivAnimation.drawable as AnimationDrawable).start()
            tvGetPresent.visibility = View.GONE
            tvGotIt.visibility = View.VISIBLE

        }
        tvGotIt.setOnClickListener {
            mDialog.dismiss()
        }
        ivClose.setOnClickListener {
            mDialog.dismiss()
        }
        mDialog.setContentView(view)
        mDialog.setCanceledOnTouchOutside(false)
        mDialog.show()
    }

    private fun checkDeviceList() {
    }
}
