/*
 * Drives a device-control card. It inflates `layout_device_operator` into a detached view tree,
 * looks up its widgets, attaches list adapters and click handlers, and registers itself on the
 * default `EventBus`. Hosts place the tree returned by `giveMeAView` and hand user actions to a
 * `DeviceOperation` listener set through `setListener`. `setDeviceData` stores the device number,
 * which later picks the MQTT topic, the matching event code and the cached device entry.
 * `SwitchAnimation` turns chart samples into the `studyInfoAnimate` state and status text.
 * Overlays open through `showDialog`, which clears every overlay with `hideDialog` first, so only
 * one shows at a time.
 */
package ai.spirits.bamboo.android.widget

import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.activity.ChatActivity
import ai.spirits.bamboo.android.activity.ManageDeviceActivity
import ai.spirits.bamboo.android.adapters.DeviceOperatorChildrenListAdapter
import ai.spirits.bamboo.android.adapters.StudyHistoryInMainPageAdapter
import ai.spirits.bamboo.android.adapters.WillDoTaskAdapter
import ai.spirits.bamboo.android.bean.BambooMsgBean
import ai.spirits.bamboo.android.bean.DeviceInFamilyBean
import ai.spirits.bamboo.android.expand.dp2px
import ai.spirits.bamboo.android.inerface.DeviceOperation
import ai.spirits.bamboo.android.inerface.YeerGenieObjectAnimator
import ai.spirits.bamboo.android.mqtt.MqttManager
import ai.spirits.bamboo.android.vm.VMChild
import ai.spirits.bamboo.android.vm.VMDevice
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.os.Message
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvero.cartoonbill.widget.ChooseStudyPlan
import com.zenvero.widgetcollection.NMDChart.ChartData
import com.zenvero.widgetcollection.NMDChart.ScaleStyle
import com.zenvero.widgetcollection.NMDChart.ZoomLineChartInDevCtl
import com.cyralor.core.BuildConfig
import com.cyralor.core.utils.LocalStoreUtils
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Timer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Subclasses `View` but overrides no drawing or measuring here; everything shown on screen belongs
 * to the inflated `view` tree, not to this instance.
 */
class GenerateADeviceOperateView(context: Context) :
    View(context), YeerGenieObjectAnimator {

    /**
     * Root of the inflated layout, created with a null parent so it is not attached anywhere until
     * a host adds the result of `giveMeAView`.
     */
    lateinit var view: View

    /**
     * Each adapter is built on first access, which happens in `init` when the lists are wired, so
     * later reads get the same instance the list uses.
     */
    val mWillDoTaskAdapter: WillDoTaskAdapter by lazy { WillDoTaskAdapter() }
    val mStudyHistoryInMainPageAdapter: StudyHistoryInMainPageAdapter by lazy {
        StudyHistoryInMainPageAdapter()
    }
    val mDeviceOperatorChildrenListAdapter: DeviceOperatorChildrenListAdapter by lazy {
        DeviceOperatorChildrenListAdapter()
    }

    //一个普通的节点
    lateinit var normalPaint: Paint

    //一个未来的节点
    lateinit var leavePaint: Paint

    //一个断线的节点
    lateinit var offLinePaint: Paint

    var degreeCache: ArrayList<ScaleStyle> = ArrayList()

    //刻度的画笔
    lateinit var degreePaint: Paint

    //刻度标签的画笔
    lateinit var degreeLabelPaint: Paint
    lateinit var myZoomLineChart: ZoomLineChartInDevCtl

    /**
     * Stays null until `setListener` runs; every forwarding call uses a safe call, so actions
     * taken before then do nothing.
     */
    var mDeviceOperation: DeviceOperation? = null

    lateinit var rlvTodayStudyHistory: RecyclerView

    lateinit var ivSetVolume: AppCompatImageView

    lateinit var ivChatWithYeerGenie: ImageView

    lateinit var ivCapturePicture: ImageView

    lateinit var tvGoldLeafInDO: TextView

    lateinit var tvBattery: TextView

    lateinit var tvDeviceNo: TextView

    lateinit var acivDevOnlineStatus: AppCompatImageView

    lateinit var ivHistoryData: ImageView
    /**
     * Starts empty and is replaced only by a non-null argument to `setDeviceData`; the MQTT topic,
     * the event match in `onBambooMsg` and `getDevInfo` all read it.
     */
    var _strDevNo: String = ""


    lateinit var ivTrainingGame: ImageView

    lateinit var ivFaceErrImg: ImageView

    lateinit var llFaceErrContainer: LinearLayout

    lateinit var tvFaceErrHint: TextView

    lateinit var tvStudyHint: TextView

    lateinit var tvChatCount: TextView

    lateinit var tvCaptureCount: TextView

    lateinit var xiasanjiao: ImageView

    lateinit var tvGetVip: TextView

    lateinit var chooseStudyPlan: ChooseStudyPlan

    /**
     * Bound to `chooseStudyPlan` by property reference in `init`, so the picker writes the chosen
     * position here and the confirm handler reads it as an index into `studyPlanTimeArray`.
     */
    var iStudyPlaneSelectedIndex: Int = 0
    /**
     * Resting `translationY` of the plan panel, captured in `init` before any dialog moves it, so
     * each open can compute from the same base.
     */
    var iPositionY: Float = 0f

    var iTimeCounter: Int = 0

    lateinit var ivStudyInfoAnimation: ImageView

    var childVM: VMChild? = null

    var deviceVM: VMDevice? = null

    /**
     * Wait counter in milliseconds shared by the `studyInfoAnimate` setter and the coroutine it
     * launches; the setter resets it to 0 after each change.
     */
    var animTimeout = 0

    /**
     * Values 0 to 4 pick a focus level animation and any other value picks the leave animation;
     * the setter swaps the image in `ivStudyInfoAnimation` to match.
     */
    var studyInfoAnimate: Int = 5
        set(value) {
            // Assigning the value already held does nothing, so repeated samples in the same band
            // do not restart the image.
            if (field != value) {
                field = value
                //如果原来还在动，得停下来
                val xxdrawable = ivStudyInfoAnimation.drawable
                // Only a running animation is stopped and later replaced by the new animated
                // drawable; if nothing is running, just the static frame below is set and no
                // animation starts.
                if (xxdrawable is AnimationDrawable && xxdrawable.isRunning) {
                    xxdrawable.stop()
                    // `Dispatchers.Main` queues this block, so it starts after the setter has
                    // returned and has already reset `animTimeout` to 0.
                    CoroutineScope(Dispatchers.Main).launch {
                        //等待一段时间后再切换动画
                        while (animTimeout <= 300) {
                            animTimeout += 10
                            delay(10)
                        }
                        // Reads the property, not the setter's `value`, so after several quick
                        // changes the latest state is the one animated.
                        when (studyInfoAnimate) {
                            0 -> ivStudyInfoAnimation.setImageResource(R.drawable.fenxin_animation)
                            1 -> ivStudyInfoAnimation.setImageResource(R.drawable.qingdufenxin_animation)
                            2 -> ivStudyInfoAnimation.setImageResource(R.drawable.qingduzhuanzhu_animation)
                            3 -> ivStudyInfoAnimation.setImageResource(R.drawable.zhuanzhu_animation)
                            4 -> ivStudyInfoAnimation.setImageResource(R.drawable.shenduzhuanzhu_animation)
                            else -> ivStudyInfoAnimation.setImageResource(R.drawable.likai_animation)
                        }

                        (ivStudyInfoAnimation.drawable as AnimationDrawable).apply {
                            isOneShot = false
                            start()
                        }
                    }
                }

                // The static first frame of the new state is shown at once, before any delayed
                // animation replaces it.
                when (value) {
                    0 -> ivStudyInfoAnimation.setImageResource(R.drawable.fenxin00)
                    1 -> ivStudyInfoAnimation.setImageResource(R.drawable.qingdufenxin00)
                    2 -> ivStudyInfoAnimation.setImageResource(R.drawable.qingduzhuanzhu00)
                    3 -> ivStudyInfoAnimation.setImageResource(R.drawable.zhuanzhu00)
                    4 -> ivStudyInfoAnimation.setImageResource(R.drawable.shenduzhuanzhu00)
                    else -> ivStudyInfoAnimation.setImageResource(R.drawable.likai00)

                }

                animTimeout = 0
            }
        }

    /**
     * Filled on first read of the `endLine` extension below and shared by every chart that reads
     * it through this instance.
     */
    var endLineImage: ImageView? = null
    var timer = Timer().apply { cancel() }

    lateinit var scrollviewInDevCtl: ScrollView

    /**
     * Values here are multiplied by 5 before `SetStudyPlane`; an entry of 6 sends 30. The selected
     * index must lie within the list when the plan is confirmed.
     */
    var studyPlanTimeArray: ArrayList<Int> = ArrayList()

    lateinit var tvStudyTypeNow: TextView
    lateinit var tvNeedNewPhoto: TextView

    lateinit var rbAi: RadioButton
    lateinit var rbPlane: RadioButton
    lateinit var rbTask: RadioButton

    lateinit var vVerticalDotLine: View

    lateinit var rlvChildrenList: RecyclerView

    lateinit var ivAddChildButton: ImageView

    lateinit var ivChildImg: ImageView

    lateinit var ivStudying: ImageView

    lateinit var rlvTaskList: RecyclerView

    lateinit var clSetPlaneContainer: ConstraintLayout

    lateinit var tvSetupStudyPlan: TextView

    lateinit var btnKnown: AppCompatButton

    lateinit var cantconnectdev: ConstraintLayout

    //成长结果等级
    lateinit var tvLv1: TextView
    lateinit var tvLv2: TextView
    lateinit var tvLv3: TextView
    lateinit var tvLv4: TextView

    lateinit var clDialogMask: ConstraintLayout

    lateinit var finishPlaneOrTask: ImageView

    //购买小叶精灵的按钮
    lateinit var ivShoppingStore: ImageView

    lateinit var ivDeviceState: AppCompatImageView

    lateinit var tvStudyStateContent: TextView

    lateinit var llGoChat: ConstraintLayout

    lateinit var ivNeedUpgrade: AppCompatImageView

    lateinit var clDevUpgrade: ConstraintLayout

    lateinit var tvNeedUpgrade: TextView

    lateinit var tvUpgradeNow: TextView

    lateinit var tvGoBindDevice: TextView



    lateinit var tvReportEntry: TextView

    lateinit var pbLearnProgress: ProgressBar

    lateinit var tvProgress: TextView

    lateinit var clNoStudyToday: ConstraintLayout

    lateinit var tvTotalStudyTimeInNoData: TextView

    lateinit var pbLearnProgress1: ProgressBar

    lateinit var tvProgress1: TextView

    lateinit var clErrContainer: ConstraintLayout

    lateinit var clVolumeController: ConstraintLayout


    /**
     * Builds the node and scale paints. The three node paints differ only in colour and use a 2 dp
     * stroke, while `degreePaint` uses a raw 5 px stroke and the label paint fills 9 dp text.
     */
    private fun initPaint() {
        normalPaint = Paint()
        normalPaint.isAntiAlias = true
        normalPaint.strokeWidth = dp2px(context, 2f)
        normalPaint.strokeCap = Paint.Cap.BUTT
        normalPaint.style = Paint.Style.STROKE
        normalPaint.color = ContextCompat.getColor(context, R.color.cFF9779)

        leavePaint = Paint()
        leavePaint.isAntiAlias = true
        leavePaint.strokeWidth = dp2px(context, 2f)
        leavePaint.strokeCap = Paint.Cap.BUTT
        leavePaint.style = Paint.Style.STROKE
        leavePaint.color = ContextCompat.getColor(context, R.color.cFEECE7)

        offLinePaint = Paint()
        offLinePaint.isAntiAlias = true
        offLinePaint.strokeWidth = dp2px(context, 2f)
        offLinePaint.strokeCap = Paint.Cap.BUTT
        offLinePaint.style = Paint.Style.STROKE
        offLinePaint.color = ContextCompat.getColor(context, R.color.cD8D8D8)

        degreePaint = Paint()
        degreePaint.isAntiAlias = true
        degreePaint.strokeWidth = 5f
        degreePaint.strokeCap = Paint.Cap.BUTT
        degreePaint.style = Paint.Style.STROKE
        degreePaint.color = ContextCompat.getColor(context, R.color.cf4f4f4)

        degreeLabelPaint = Paint()
        degreeLabelPaint.isAntiAlias = true
        degreeLabelPaint.strokeWidth = 1f
        degreeLabelPaint.textSize = dp2px(context, 9f)
        degreeLabelPaint.strokeCap = Paint.Cap.BUTT
        degreeLabelPaint.style = Paint.Style.FILL
        degreeLabelPaint.color = ContextCompat.getColor(context, R.color.c1E2843)

    }


    /**
     * Replaces any earlier listener; only one receives the forwarded actions.
     */
    fun setListener(listener: DeviceOperation) {
        mDeviceOperation = listener
    }

    /**
     * Order matters here: every widget lookup must finish before `hideDialog`, the adapters, the
     * listeners and `refreshView` touch those lateinit fields.
     */
    init {
        view = View.inflate(context, R.layout.layout_device_operator, null)
        rlvTodayStudyHistory = view.findViewById(R.id.rlvTodayStudyHistory)
        ivAddChildButton = view.findViewById(R.id.ivAddChildButton)
        rlvChildrenList = view.findViewById(R.id.rlvChildrenList)
        ivChildImg = view.findViewById(R.id.ivChildImg)
        tvGetVip = view.findViewById(R.id.tvGetVip)
        tvGoBindDevice = view.findViewById(R.id.tvGoBindDevice)
        ivShoppingStore = view.findViewById(R.id.ivShoppingStore)
        clDialogMask = view.findViewById(R.id.clDialogMask)
        clVolumeController = view.findViewById(R.id.clVolumeController)
        cantconnectdev = view.findViewById(R.id.cantconnectdev)
        ivNeedUpgrade = view.findViewById(R.id.ivNeedUpgrade)
        clDevUpgrade = view.findViewById(R.id.clDevUpgrade)
        tvNeedUpgrade = view.findViewById(R.id.tvNeedUpgrade)
        tvUpgradeNow = view.findViewById(R.id.tvUpgradeNow)
        tvLv1 = view.findViewById(R.id.tvLv1)
        tvLv2 = view.findViewById(R.id.tvLv2)
        tvLv3 = view.findViewById(R.id.tvLv3)
        tvLv4 = view.findViewById(R.id.tvLv4)
        ivSetVolume = view.findViewById(R.id.ivSetVolume)
        ivChatWithYeerGenie = view.findViewById(R.id.ivChatWithYeerGenie)
        ivCapturePicture = view.findViewById(R.id.ivCapturePicture)
        tvGoldLeafInDO = view.findViewById(R.id.tvGoldLeafInDO)
        tvBattery = view.findViewById(R.id.tvBattery)
        acivDevOnlineStatus = view.findViewById(R.id.acivDevOnlineStatus)
        ivHistoryData = view.findViewById(R.id.ivHistoryData)
        ivTrainingGame = view.findViewById(R.id.ivTrainingGame)
        ivFaceErrImg = view.findViewById(R.id.ivFaceErrImg)
        tvFaceErrHint = view.findViewById(R.id.tvFaceErrHint)
        clErrContainer = view.findViewById(R.id.clErrContainer)
        llFaceErrContainer = view.findViewById(R.id.llFaceErrContainer)
        tvDeviceNo = view.findViewById(R.id.tvDeviceNo)
        tvStudyHint = view.findViewById(R.id.tvStudyHint)
        myZoomLineChart = view.findViewById(R.id.myZoomLineChart)
        rbAi = view.findViewById(R.id.rbAi)
        rbPlane = view.findViewById(R.id.rbPlane)
        rbTask = view.findViewById(R.id.rbTask)
        ivStudying = view.findViewById(R.id.ivStudying)
        clSetPlaneContainer = view.findViewById(R.id.clSetPlaneContainer)
        scrollviewInDevCtl = view.findViewById(R.id.scrollviewInDevCtl)
        xiasanjiao = view.findViewById(R.id.xiasanjiao)
        chooseStudyPlan = view.findViewById(R.id.chooseStudyPlan)
        tvSetupStudyPlan = view.findViewById(R.id.tvSetupStudyPlan)
        ivStudyInfoAnimation = view.findViewById(R.id.ivStudyInfoAnimation)
        tvChatCount = view.findViewById(R.id.tvChatCount)
        tvCaptureCount = view.findViewById(R.id.tvCaptureCount)
        finishPlaneOrTask = view.findViewById(R.id.finishPlaneOrTask)
        rlvTaskList = view.findViewById(R.id.rlvTaskList)
        tvStudyTypeNow = view.findViewById(R.id.tvStudyTypeNow)
        tvNeedNewPhoto = view.findViewById(R.id.tvNeedNewPhoto)
        vVerticalDotLine = view.findViewById(R.id.vVerticalDotLine)
        btnKnown = view.findViewById(R.id.btnKnown)
        ivDeviceState = view.findViewById(R.id.ivDeviceState)
        tvStudyStateContent = view.findViewById(R.id.tvStudyStateContent)
        llGoChat = view.findViewById(R.id.llGoChat)
        tvReportEntry = view.findViewById(R.id.tvReportEntry)
        pbLearnProgress = view.findViewById(R.id.pbLearnProgress)
        tvProgress = view.findViewById(R.id.tvProgress)
        clNoStudyToday = view.findViewById(R.id.clNoStudyToday)
        tvTotalStudyTimeInNoData = view.findViewById(R.id.tvTotalStudyTimeInNoData)
        pbLearnProgress1 = view.findViewById(R.id.pbLearnProgress1)
        tvProgress1 = view.findViewById(R.id.tvProgress1)

        // Passes a reference to the property itself, not its current value, so the picker can keep
        // writing it later.
        chooseStudyPlan.bind(::iStudyPlaneSelectedIndex)

        iPositionY = clSetPlaneContainer.translationY

        // The report entry appears only when this build flag is set; tapping it opens a message
        // with a copy button and a cancel button.
        if (BuildConfig.BuildForHuaWei) {
            tvReportEntry.visibility = VISIBLE
            val mailAdd = "feedback@app.example"
            tvReportEntry.setOnClickListener {
                BambooApplication.mMessageUtils.showMessageWithCancel(
                    context,
                    "如有任何问题，请发送至邮箱：$mailAdd",
                    "复制邮箱", "取消",
                    object : Handler() {
                        // Only `what == 1` copies the mail address to the clipboard; any other
                        // code is ignored.
                        override fun handleMessage(msg: Message) {
                            super.handleMessage(msg)
                            when (msg.what) {
                                1 -> {
                                    val cmb =
                                        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    // The first argument is just the clip's label; the mail
                                    // address is the copied text.
                                    val mClipData = ClipData.newPlainText("app.example", mailAdd)
                                    // 将ClipData内容放到系统剪贴板里。
                                    cmb.setPrimaryClip(mClipData)
                                }
                            }
                        }
                    })
            }
        } else {
            tvReportEntry.visibility = GONE
        }

        // Starts with every overlay and the mask hidden, whatever the layout file declares.
        hideDialog()

        initPaint()

        //任务栏
        rlvTaskList.layoutManager = NoScollLinearLayoutManager(context).apply {
            orientation = RecyclerView.VERTICAL
        }
        rlvTaskList.adapter = mWillDoTaskAdapter

        //今日学习历史
        rlvTodayStudyHistory.layoutManager = NoScollLinearLayoutManager(context).apply {
            orientation = RecyclerView.VERTICAL
        }
        rlvTodayStudyHistory.adapter = mStudyHistoryInMainPageAdapter


        rlvChildrenList.layoutManager = LinearLayoutManager(context).apply {
            orientation = RecyclerView.VERTICAL
        }
        rlvChildrenList.adapter = mDeviceOperatorChildrenListAdapter
        // Adds a 10 dp gap under every child row, the last one included.
        rlvChildrenList.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                outRect.bottom = dp2px(context, 10f).toInt()
            }
        })


        // Needed for onBambooMsg to receive events. EventBus rejects registering a class with no
        // @Subscribe method.
        EventBus.getDefault().register(this@GenerateADeviceOperateView)

        tvGetVip.apply {
            // Adds the underline to the paint's other flags, anti-aliasing among them.
            this.paint.flags = this.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        }

        tvGoBindDevice.setOnClickListener {
            context.startActivity(Intent(context, ManageDeviceActivity::class.java))
        }


        // Tapping the dim mask closes whatever overlay is open.
        clDialogMask.setOnClickListener {
            hideDialog()
        }

        // Sends the chosen plan entry times 5 to the listener, then closes the panel; the panel
        // closes even when no listener is set.
        tvSetupStudyPlan.setOnClickListener {
            mDeviceOperation?.SetStudyPlane(studyPlanTimeArray[iStudyPlaneSelectedIndex] * 5)
            hideDialog()
        }

        tvGetVip.setOnClickListener {
            mDeviceOperation?.GiveMeVIP()
        }

        btnKnown.setOnClickListener {
            hideDialog()
        }

        llGoChat.setOnClickListener {
            context.startActivity(Intent(context, ChatActivity::class.java))
        }

        // Fills the VIP link, the badges and the study log before the host first shows the card.
        refreshView()

        (ivStudyInfoAnimation.drawable as AnimationDrawable).apply {
            isOneShot = false
            start()
        }
    }


    /**
     * Refreshes the badges, hides the studying marker and queues the study log text, read from the
     * application object, through `post` so it is set on the UI thread.
     */
    fun refreshView() {
        refreshTalkNPhotoCount()
        ivStudying.visibility = View.GONE
        tvStudyHint.post {
            tvStudyHint.text = Html.fromHtml(BambooApplication.strTempStudyLog)
        }
    }

    //刷新聊天、拍照的计数
    fun refreshTalkNPhotoCount() {
        // Only `vipStatus == 0` shows the get-VIP link; any other value hides it.
        if (BambooApplication.mUserInfo.vipStatus == 0) {
            tvGetVip.visibility = VISIBLE
        } else {
            tvGetVip.visibility = GONE
        }

        // A badge shows only for a positive count; zero or a negative count hides it.
        if (BambooApplication.mUserInfo.messageCount > 0) {
            tvChatCount.text = BambooApplication.mUserInfo.messageCount.toString()
            tvChatCount.visibility = VISIBLE
        } else {
            tvChatCount.visibility = GONE
        }

        if (BambooApplication.mUserInfo.count > 0) {
            tvCaptureCount.text = BambooApplication.mUserInfo.count.toString()
            tvCaptureCount.visibility = VISIBLE
        } else {
            tvCaptureCount.visibility = GONE
        }
    }

    /**
     * Null shows the error container and keeps the previous device number; a non-null number hides
     * the container and updates the title.
     */
    fun setDeviceData(strDevNo: String?) {
        strDevNo?.let {
            _strDevNo = it
            clErrContainer.visibility = GONE
            tvDeviceNo.text = "小叶精灵[$_strDevNo]"
        } ?: run {
            clErrContainer.visibility = VISIBLE
        }
    }

    fun giveMeAView(): View {
        return view
    }

    /**
     * Runs on the main dispatcher, so callers on any thread can hide the error panels.
     */
    fun hideError() {
        CoroutineScope(Dispatchers.Main).launch {
            llFaceErrContainer.visibility = GONE
            clNoStudyToday.visibility = GONE
        }

    }

    /**
     * The error container is made visible for every type; only `NoMaster`, `FaceImgErr` and
     * `NoStudyData` change its image, text or buttons, and any other type keeps whatever they
     * showed last.
     */
    fun showError(type: ErrorType, child: VMChild? = null) {
        CoroutineScope(Dispatchers.Main).launch {
            llFaceErrContainer.visibility = VISIBLE
            when (type) {
                ErrorType.NoMaster -> {
                    tvUpgradeNow.visibility = View.GONE
                    ivFaceErrImg.background =
                        ContextCompat.getDrawable(context, R.drawable.nolittleuser)
                    tvFaceErrHint.text = "您已绑定小叶精灵，请添加小主人信息"
                }
                ErrorType.FaceImgErr -> {
                    tvUpgradeNow.visibility = View.GONE
                    ivFaceErrImg.background =
                        ContextCompat.getDrawable(context, R.drawable.homejintianweixuexi)
                    tvFaceErrHint.text =
                        Html.fromHtml("<b>${child?.childInDevData?.bobyName}</b>的照片添加失败，需要重新添加，请尽量选择正面、五官清晰、光线适中的照片进行上传，否则可能无法使用小叶精灵~")
                }
                ErrorType.NoStudyData -> {
                    clNoStudyToday.visibility = View.VISIBLE
                    // Keeps at most two decimals and truncates instead of rounding: 5000 seconds
                    // is 1.388… hours and shows as "1.38".
                    val df = DecimalFormat("0.##")
                    df.roundingMode = RoundingMode.FLOOR
                    child?.run {
                        // Seconds to hours. Example: a total of 5400 shows "1.5" here, while the
                        // bar below gets 5400 / 60 = 90 minutes by integer division.
                        val studyMinutes = df.format(this.totalStudyLength / 3600f)
                        tvTotalStudyTimeInNoData.text = "累计学习时长：${studyMinutes}小时"
                        // The bar's maximum is not set in this code, so its scale comes from the
                        // layout.
                        pbLearnProgress1.progress = this.totalStudyLength / 60
                        tvProgress1.text =
                            "一万小时定律告诉我们，练习时间是区分天才和庸才的决定性因素(${studyMinutes}/10000)"
                    }
                    tvUpgradeNow.visibility = View.VISIBLE
                }
                else -> {
                }
            }
        }
    }

    //接收EventBus消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBambooMsg(mBambooMsgBean: BambooMsgBean) {
        // Delivered on the main thread. An event whose code equals the current device number
        // refreshes the view. "CheckVersion" publishes to this card's device topic with QoS 2,
        // asking with code C1005 and the stored user id.
        when (mBambooMsgBean.code) {
            "CheckVersion" -> {
                //查询设备版本信息
                MqttManager.instance.publish(
                    "ai-device-$_strDevNo",
                    2,
                    "{\"code\": \"C1005\",\"userId\":\"${
                        LocalStoreUtils.getInstance(
                            context
                        ).userId
                    }\"}"
                )
            }
            _strDevNo -> {
                refreshView()
            }
            "UpdateUserInfo" -> {
                // Updates only the VIP link and the count badges; the study log and the study
                // marker are left as they are.
                refreshTalkNPhotoCount()
            }
        }
    }

    /**
     * Declared inside this class, so every chart reads and writes the same `endLineImage`. The
     * getter builds a 180 dp tall image once and adds it to the chart container; the setter only
     * swaps the reference and adds nothing to the container.
     */
    var ZoomLineChartInDevCtl.endLine: ImageView
        get() {
            if (endLineImage == null) {
                endLineImage = ImageView(this@endLine.context)
                endLineImage!!.background = ContextCompat.getDrawable(
                    this@endLine.context,
                    R.mipmap.androidjihuahongxian
                )
                endLineImage!!.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    dp2px(this@endLine.context, 180f).toInt()
                )
                // `post` runs `addView` later on the UI thread, so the returned image is not yet
                // in the container when the getter returns.
                this.fChartContainer.post {
                    this.fChartContainer.addView(endLineImage)
                }

            }
            return endLineImage!!
        }
        set(value) {
            endLineImage = value
        }

    private fun removeEndLine(zoom: ZoomLineChartInDevCtl) {
        zoom.endLine.post {
            zoom.endLine.x = 0f - 20f
            zoom.endLine.y = dp2px(zoom.context, 25f) + 0f

        }


    }

    /**
     * Waits through `post` until the chart is measured, because the insets depend on its real
     * width.
     */
    fun initChart() {
        myZoomLineChart.post {
            //这个参数最终要匹配屏幕的宽度，因此不能先固定值，要根据屏幕比例
            val dataBegin =
                ((myZoomLineChart.measuredWidth - dp2px(context, 40f)) / 2).toInt()

            // Each side gets 20 dp plus `dataBegin`; in the example that is 60 + 480 = 540 px, so
            // the data starts at the horizontal centre of the chart.
            myZoomLineChart.setContentInset(
                dp2px(context, 20f).toInt() + dataBegin,
                dataBegin + dp2px(context, 20f).toInt()
            )

        }

    }

    /**
     * Leave-type events always map to 5. Other events map the truncated score in bands of 20, e.g.
     * 59.9 becomes 59 and maps to 2. A score above 100, or below 0, leaves studyInfoAnimate
     * unchanged. The status text below still indexes strStatus with it, which holds six entries
     * for values 0 to 5.
     */
    fun SwitchAnimation(mChartData: ChartData) {
        if (mChartData.type == "B2000" ||
            mChartData.type == "B2010" ||
            mChartData.type == "B2009" ||
            mChartData.type == "B2006"
        ) {
            studyInfoAnimate = 5
        } else {
            when (mChartData.score.toInt()) {
                in 0 until 20 -> {
                    studyInfoAnimate = 0
                }
                in 20 until 40 -> {
                    studyInfoAnimate = 1
                }
                in 40 until 60 -> {
                    studyInfoAnimate = 2
                }
                in 60 until 80 -> {
                    studyInfoAnimate = 3
                }
                in 80..100 -> {
                    studyInfoAnimate = 4
                }
            }
        }

        // Uses the default locale's number format with at most two fraction digits, so a score of
        // 87.456 shows as "87.46".
        val mNumberFormat = NumberFormat.getNumberInstance()
        mNumberFormat.maximumFractionDigits = 2
        var content = ""
        val strStatus = arrayListOf("分心", "轻度分心", "轻度专注", "专注", "深度专注", "离开")
        // Codes B2001 and B2008 get fixed text, yet their animation state above was still chosen
        // from the score, since only the four leave codes force 5.
        when (mChartData.type) {
            "B2000" -> {
                content = "小主人不在设备前"
            }
            "B2001" -> {
                content = "小主人开始学习"
            }
            "B2009" -> {
                content = "小主人不在设备前"
            }
            "B2008" -> {
                content = "设备重新上线"
            }
            "B2006" -> {
                content = "小主人不在设备前"
            }
            "B2010" -> {
                content = "本次学习结束"
            }
            else -> {
                content = "小主人${strStatus[studyInfoAnimate]},${mNumberFormat.format(mChartData.score)}分"
            }
        }
        // `post` applies the text on the UI thread, so this method can be called from the chart's
        // callback thread.
        tvStudyStateContent.post {
            tvStudyStateContent.text = content
        }


    }

    /**
     * Looks up the cached device by the stored number and returns null when the map has no such
     * entry.
     */
    fun getDevInfo(): DeviceInFamilyBean? {
        return BambooApplication.mAllDataWithDevice.deviceVMs[_strDevNo]?._deviceInFamilyBean
    }

    /**
     * Runs on the main dispatcher and clears all overlays first, so switching types never leaves
     * two panels open; the mask appears for every type, even the ones no branch handles.
     */
    fun showDialog(strDialogType: DialogType) {
        CoroutineScope(Dispatchers.Main).launch {
            hideDialog()
            clDialogMask.visibility = VISIBLE
            when (strDialogType) {
                DialogType.Volume -> {
                    clVolumeController.FadeIn()
                }
                DialogType.ChooseChild -> {
                    tvUpgradeNow.visibility = View.GONE
                    rlvChildrenList.FadeIn()
                }
                DialogType.JiHua -> {
                    tvUpgradeNow.visibility = View.GONE
                    clSetPlaneContainer.apply {
                        // Moves the panel up by the current scroll offset so it lines up with the
                        // content: a base of 600 px with `scrollY` 200 gives 400 px.
                        this.translationY = iPositionY - scrollviewInDevCtl.scrollY
                        this.visibility = View.VISIBLE
                    }

                    xiasanjiao.visibility = View.VISIBLE
                    // Sets the pointer's start margin to 160 dp each time the plan panel opens.
                    xiasanjiao.layoutParams = (xiasanjiao.layoutParams as ConstraintLayout.LayoutParams).apply {
                        marginStart = dp2px(context, 160f).toInt()
                    }


                }
                DialogType.KeFu -> {
                    cantconnectdev.visibility = View.VISIBLE
                    tvUpgradeNow.visibility = View.GONE
                }
                // Shows the upgrade panel with the release notes held in the application object
                // appended to the fixed text.
                DialogType.DeviceNeedUpgrade -> {
                    clDevUpgrade.visibility = View.VISIBLE

                    ivNeedUpgrade.visibility = View.VISIBLE
                    tvNeedUpgrade.visibility = View.VISIBLE
                    tvUpgradeNow.visibility = View.VISIBLE
                    tvNeedUpgrade.text =
                        "小叶精灵有新固件更新，请及时更新，否则无法正常使用，更新时请保持小叶精灵开机联网\n更新内容：${BambooApplication.strNewDevVersionUpgradeMsg}"
                }
                else -> {
                }
            }

        }
    }


    /**
     * Changes views directly with no dispatcher, so it must run on the UI thread; `init` and the
     * click handlers call it there.
     */
    fun hideDialog() {
        clDialogMask.visibility = GONE
        clVolumeController.visibility = GONE
        rlvChildrenList.visibility = GONE
        cantconnectdev.visibility = GONE
        ivNeedUpgrade.visibility = GONE
        tvNeedUpgrade.visibility = GONE
        tvUpgradeNow.visibility = GONE
        xiasanjiao.visibility = GONE
        clSetPlaneContainer.visibility = GONE
        clDevUpgrade.visibility = GONE
    }

    /**
     * Returns an empty id when no child is selected or the selected child has no data.
     */
    fun getSelectedChildIdFun(): String =
        childVM?.childInDevData?.bobyId ?: ""


    /**
     * On claim it asks the listener for the gift and marks the cached device bean with
     * `bigGiftStatus = 1`; if the device number is not in the cache, only the listener call
     * happens.
     */
    fun showGiftBox(devNo: String) {
        showNewGuyPresent(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    1 -> { //去领取
                        mDeviceOperation?.GetBigGift(devNo)
                        BambooApplication.mAllDataWithDevice.deviceVMs[devNo]?.apply {
                            this._deviceInFamilyBean?.apply {
                                this.bigGiftStatus = 1
                            }
                        }
                    }
                }
            }
        })
    }


    /**
     * Keeps one gift dialog at a time: it dismisses the one stored on the application object,
     * builds a new one and stores it there. A tap outside does not close it, so it closes only
     * through the close or got-it buttons.
     */
    fun showNewGuyPresent(mHandler: Handler) {
        val mMessageDialog = BambooApplication._BigGiftDialog
        mMessageDialog?.dismiss()
        val dialog = Dialog(context, R.style.AlertDialogStyle)
        val window: View =
            LayoutInflater.from(dialog.context).inflate(R.layout.view_newguy_present, null)
        val ivAnimation = window.findViewById<ImageView>(R.id.ivAnimation)
        val ivClose = window.findViewById<ImageView>(R.id.ivClose)
        val tvGetPresent = window.findViewById<TextView>(R.id.tvGetPresent)
        val tvGotIt = window.findViewById<TextView>(R.id.tvGotIt)

        // Hiding the claim button after the first tap means the handler gets message 1 at most
        // once per dialog.
        tvGetPresent.setOnClickListener {
            mHandler.sendEmptyMessage(1)
            (ivAnimation.drawable as AnimationDrawable).start()
            tvGetPresent.visibility = GONE
            tvGotIt.visibility = VISIBLE
        }

        tvGotIt.setOnClickListener {
            dialog.dismiss()
        }

        ivClose.setOnClickListener {
            dialog.dismiss()
        }
        dialog.setContentView(window)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        BambooApplication._BigGiftDialog = dialog

    }


    /**
     * Only forwards the task id; the list is not updated here.
     */
    fun finishTask(taskId: String) {
        mDeviceOperation?.FinishTask(taskId)
    }

}
