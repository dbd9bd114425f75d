/*
 * Builds one paged card per device view model kept in BambooApplication, or a single binding card
 * when there are none, and keeps the selected page, its device and its child in the shared
 * application state. Card actions arrive through DeviceOperation, store their target in a field
 * and start a numbered request. doInBackground maps each code to a backend call, and onSuccess
 * applies the BaseBean reply. EventBus messages rebuild the cards, refresh the child data, renew
 * the MQTT topics or store a lamp's C1007 state. Cards are released in dropCards before each
 * rebuild and when the screen is destroyed.
 */
package ai.spirits.bamboo.android

import ai.spirits.bamboo.android.activity.MineActivity
import ai.spirits.bamboo.android.adapters.DeviceIndexAdapter
import ai.spirits.bamboo.android.bean.BambooMsgBean
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.ChildrenInDevData
import ai.spirits.bamboo.android.bean.StudyDataInDayBean
import ai.spirits.bamboo.android.bean.UserInfo
import ai.spirits.bamboo.android.inerface.DeviceOperation
import ai.spirits.bamboo.android.mqtt.MqttManager
import ai.spirits.bamboo.android.studytask.bean.StudyTaskResponseBean
import ai.spirits.bamboo.android.utils.TimeUtils
import ai.spirits.bamboo.android.widget.GenerateADeviceOperateView
import ai.spirits.bamboo.android.wxapi.ViewPagerAdapter

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.alibaba.fastjson.JSONObject
import com.cyralor.core.utils.LocalStoreUtils

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.Date

/**
 * The main screen: one device card per bound lamp (or the card that offers binding), paged, with
 * the page dots below; it carries out the cards' actions and opens the "mine" screen.
 */
class NewMainActivity : BambooActivity(), DeviceOperation {
    /**
     * Request codes private to this screen; doInBackground and onSuccess both switch on them, so
     * each must stay distinct.
     */
    private val CHECKDEVICEVERSION = 1001
    private val USER_LEVEL = 1002
    private val HOME_DATA = 1003
    private val UPGRADE_DEVICE = 1004
    private val TAKE_PHOTO = 1005
    private val SET_STUDY_PLAN = 1006
    private val FREE_VIP = 1007
    private val NOVICE_GIFT = 1008
    private val FINISH_TASK = 1009
    private val DELETE_TASK = 1010
    private val TODAY_LIST = 1011
    private val TASK_LIST = 1012

    private val mDeviceIndexAdapter = DeviceIndexAdapter()
    private lateinit var vpDevices: ViewPager
    /**
     * Targets of the latest card action, set by each action before it calls request, because
     * doInBackground reads these fields rather than taking parameters.
     */
    private var strOperateDevNo = ""
    private var strOperateId = ""
    private var iStudyPlanTime = 0
    private var mDeleteTaskList = ArrayList<StudyTaskResponseBean>()
    /**
     * Every card that showDevices has made and not yet released, kept so dropCards can unbind and
     * unregister them.
     */
    private val cards = ArrayList<GenerateADeviceOperateView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_main)
        // The MQTT topics are set here only when a user id is stored; otherwise a later
        // "RegistNewTopic" message sets them.
        if (LocalStoreUtils.getInstance(getContext()).userId.isNotEmpty()) {
            registMQTT()
        }
        vpDevices = findViewById(R.id.vpDevices)
        val rlvDeviceIndex = findViewById<RecyclerView>(R.id.rlvDeviceIndex)
        rlvDeviceIndex.layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false)
        rlvDeviceIndex.adapter = mDeviceIndexAdapter
        // Swiping to a page makes its device the selected one, which also fetches that device's
        // chosen child's data again.
        vpDevices.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selectDevice(position)
            }
        })
        findViewById<TextView>(R.id.tvMine).setOnClickListener {
            startActivity(Intent(getContext(), MineActivity::class.java))
        }
        showDevices()
    }

    /**
     * Runs on every return to the screen, so the lamp version and the user level are fetched again
     * each time.
     */
    override fun onResume() {
        super.onResume()
        request(CHECKDEVICEVERSION)
        request(USER_LEVEL)
        refreshDevice()
    }

    override fun onDestroy() {
        super.onDestroy()
        dropCards()
    }

    /**
     * Cards no longer shown stop listening (each would still ask its lamp's version on "CheckVersion"),
     * and the VMs still bound to them let go, so that nothing redraws a destroyed screen's card.
     */
    private fun dropCards() {
        cards.forEach {
            // A VM may have been bound to a newer card since this one was made; only a VM still
            // pointing at this card is unbound.
            if (it.deviceVM?.card === it) it.deviceVM?.unbind()
            if (it.childVM?.card === it) it.childVM?.unbind()
            org.greenrobot.eventbus.EventBus.getDefault().unregister(it)
        }
        cards.clear()
    }

    /**
     * For example, deviceId "d1" and userId "u9" give publish topic "ai-device-d1" and response
     * topics "ai-user-u9" and "ai-system-all".
     */
    private fun registMQTT() {
        BambooApplication.publishTopic = "ai-device-" + LocalStoreUtils.getInstance(getContext()).deviceId
        BambooApplication.responseTopicAll = "ai-system-all"
        BambooApplication.responseTopic = "ai-user-" + LocalStoreUtils.getInstance(getContext()).userId
    }

    /** One card per device VM, or the binding card when there is none. */
    private fun showDevices() {
        // Old cards are released first, so they are unbound before the VMs are bound to the new
        // cards.
        dropCards()
        val pages = ArrayList<View>()
        val types = ArrayList<Int>()
        BambooApplication.mAllDataWithDevice.deviceVMs.values.forEach { vm ->
            val card = GenerateADeviceOperateView(getContext())
            cards.add(card)
            card.setDeviceData(vm._deviceInFamilyBean.deviceNo)
            card.setListener(this)
            vm.bindCard(card)
            pages.add(card.giveMeAView())
            // types tells the page dots which kind each page is: 0 for a device card, 1 for the
            // binding card.
            types.add(0)
        }
        if (pages.isEmpty()) {
            val card = GenerateADeviceOperateView(getContext())
            cards.add(card)
            card.setDeviceData(null)
            card.setListener(this)
            pages.add(card.giveMeAView())
            types.add(1)
        }
        vpDevices.adapter = ViewPagerAdapter(pages)
        mDeviceIndexAdapter.setData(types)
        // pages is never empty here, so the range is valid; for example, a stored index 3 with two
        // devices gives page 1, and the binding card alone gives 0.
        val index = BambooApplication.mAllDataWithDevice.selectedDeviceIndex.coerceIn(0, pages.size - 1)
        vpDevices.currentItem = index
        selectDevice(index)
    }

    private fun selectDevice(position: Int) {
        BambooApplication.mAllDataWithDevice.selectedDeviceIndex = position
        mDeviceIndexAdapter.selectedPosition = position
        // Only the VM at the selected page is marked as appearing; page order and VM order match
        // because showDevices also iterates deviceVMs.values.
        BambooApplication.mAllDataWithDevice.deviceVMs.values.forEachIndexed { index, vm ->
            vm.isAppear = index == position
        }
        requestSelectedChildData()
    }

    /** The home data, today's sessions and the task list of the child chosen on the selected device's card. */
    private fun requestSelectedChildData() {
        // Returns without any request when the page is the binding card or when its device has no
        // child chosen.
        val vm = BambooApplication.mAllDataWithDevice.deviceVMs.values
            .elementAtOrNull(BambooApplication.mAllDataWithDevice.selectedDeviceIndex) ?: return
        val child = vm.selectedChildVM?.child ?: return
        BambooApplication.selectedChild = child
        BambooApplication.strSelectedChildId = child.bobyId
        request(HOME_DATA)
        request(TODAY_LIST)
        request(TASK_LIST)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMainScreenMsg(mBambooMsgBean: BambooMsgBean) {
        when (mBambooMsgBean.code) {
            "ShowWitDevice" -> showDevices()
            "JustHomeData" -> requestSelectedChildData()
            "RegistNewTopic" -> {
                registMQTT()
                // the user's own topic too: a connection kept from before a sign-in lacks it
                MqttManager.instance.subscribe(listOf(BambooApplication.responseTopic) +
                    BambooApplication.mAllDataWithDevice.deviceVMs.keys.map { "ai-app-$it" })
                // the lamps' answers to queries sent before this subscription were lost: ask again
                BambooApplication.mAllDataWithDevice.deviceVMs.keys.forEach { BambooApplication.sendC1007("ai-device-$it") }
                val check = BambooMsgBean()
                check.code = "CheckVersion"
                org.greenrobot.eventbus.EventBus.getDefault().post(check)
            }
            "C1007" -> {
                // message carries the topic the answer came on, so "ai-app-d1" gives device key
                // "d1"; an answer from an unknown device is ignored.
                BambooApplication.mAllDataWithDevice.deviceVMs[mBambooMsgBean.message.replace("ai-app-", "")]
                    ?.state = mBambooMsgBean.data
            }
        }
    }

    /**
     * Maps each of this screen's codes to its BambooAction call; the child id and the operate
     * fields are read at this point, not at the time request was called.
     */
    override fun doInBackground(requsetCode: Int): Any? {
        val action = BambooAction.get(getContext())
        return when (requsetCode) {
            CHECKDEVICEVERSION -> action.CheckDeviceVersion()
            USER_LEVEL -> action.GetUserInfo()
            HOME_DATA -> action.RequestHomeData(BambooApplication.strSelectedChildId)
            UPGRADE_DEVICE -> action.DeviceUpgrade(strOperateDevNo)
            TAKE_PHOTO -> action.TakePhoto(strOperateDevNo)
            SET_STUDY_PLAN -> action.SetStudyPlan(BambooApplication.strSelectedChildId, strOperateDevNo, iStudyPlanTime.toString())
            FREE_VIP -> action.GetFreeVip()
            NOVICE_GIFT -> action.NoviceGift()
            FINISH_TASK -> action.StopTask(strOperateId)
            DELETE_TASK -> action.DeleteTaskPlane(strOperateId, mDeleteTaskList)
            // Today's list is asked for by date only, in the yyyy-MM-dd pattern.
            TODAY_LIST -> action.FindSameDayList(TimeUtils.DateToString(Date(), "yyyy-MM-dd"))
            TASK_LIST -> action.GetTaskPlane()
            else -> super.doInBackground(requsetCode)
        }
    }

    /**
     * Every reply handled here is cast to BaseBean, where code 0 means success; codes this screen
     * does not know go to the base class.
     */
    override fun onSuccess(requestCode: Int, result: Any?) {
        when (requestCode) {
            CHECKDEVICEVERSION -> {
                val bean = result as BaseBean
                if (bean.code == 0) {
                    // The version field of the data JSON becomes the app-wide newest lamp version.
                    BambooApplication.strNewDevVersion = JSONObject.parseObject(bean.data).getString("version")
                }
            }
            USER_LEVEL -> {
                val bean = result as BaseBean
                if (bean.code == 0) {
                    // data is parsed into UserInfo and then announced with "UpdateUserInfo" to any
                    // screen that shows it.
                    BambooApplication.mUserInfo = JSONObject.parseObject(bean.data, UserInfo::class.java)
                    val msg = BambooMsgBean()
                    msg.code = "UpdateUserInfo"
                    org.greenrobot.eventbus.EventBus.getDefault().post(msg)
                }
            }
            FREE_VIP -> {
                val bean = result as BaseBean
                // A granted VIP shows up by fetching the user level again; a refusal shows the
                // backend's message.
                if (bean.code == 0) request(USER_LEVEL) else BambooApplication.mMessageUtils.showMessage(getContext(), bean.msg)
            }
            NOVICE_GIFT, SET_STUDY_PLAN, FINISH_TASK, DELETE_TASK -> {
                val bean = result as BaseBean
                // On success each of these changes reloads through refreshDevice; on failure only
                // the message is shown.
                if (bean.code == 0) refreshDevice() else BambooApplication.mMessageUtils.showMessage(getContext(), bean.msg)
            }
            TODAY_LIST -> {
                val bean = result as BaseBean
                if (bean.code == 0) {
                    // The list goes to the entry of the reply's childId, not of the child selected
                    // now; an id missing from childrenMap drops the list.
                    BambooApplication.mAllDataWithDevice.childrenMap[bean.childId]?.sameDayList =
                        JSONObject.parseArray(bean.data, StudyDataInDayBean::class.java)
                }
            }
            TASK_LIST -> {
                // No list (a non-zero code) empties the card's to-do list.
                val bean = result as BaseBean
                BambooApplication.mAllDataWithDevice.childrenMap[bean.childId]?.taskList =
                    if (bean.code == 0) JSONObject.parseArray(bean.data, StudyTaskResponseBean::class.java) else ArrayList()
            }
            // Nothing from the home data reply is applied on this screen.
            HOME_DATA -> {}
            UPGRADE_DEVICE, TAKE_PHOTO -> {
                val bean = result as BaseBean
                // Success needs no action here; only a failure shows its message.
                if (bean.code != 0) BambooApplication.mMessageUtils.showMessage(getContext(), bean.msg)
            }
            else -> super.onSuccess(requestCode, result)
        }
    }

    /**
     * Besides setting the target for the request, the device number is shared app-wide in
     * strDeviceNo.
     */
    override fun UpgradeDevice(devId: String) {
        strOperateDevNo = devId
        BambooApplication.strDeviceNo = devId
        request(UPGRADE_DEVICE)
    }

    override fun TakePicture(devId: String) {
        strOperateDevNo = devId
        request(TAKE_PHOTO)
    }

    override fun FinishTask(taskId: String) {
        strOperateId = taskId
        request(FINISH_TASK)
    }

    override fun DeleteTask(task: List<StudyTaskResponseBean>, taskId: String) {
        strOperateId = taskId
        // Copied, so later changes to the caller's list do not change the list that DELETE_TASK
        // sends.
        mDeleteTaskList = ArrayList(task)
        request(DELETE_TASK)
    }

    override fun SetStudyPlane(time: Int) {
        // The plan goes to the device of the selected page; with no device, the number is empty.
        strOperateDevNo = BambooApplication.mAllDataWithDevice.deviceVMs.values
            .elementAtOrNull(BambooApplication.mAllDataWithDevice.selectedDeviceIndex)?._deviceInFamilyBean?.deviceNo ?: ""
        iStudyPlanTime = time
        request(SET_STUDY_PLAN)
    }

    override fun GiveMeVIP() {
        request(FREE_VIP)
    }

    override fun GetBigGift(devNo: String) {
        // The device is only recorded app-wide; the NOVICE_GIFT request itself passes no argument.
        BambooApplication.strDeviceNo = devNo
        request(NOVICE_GIFT)
    }

    /**
     * Makes the same three requests as requestSelectedChildData, but for the child the card
     * passes, without looking up the selected page.
     */
    override fun SelectChild(child: ChildrenInDevData) {
        BambooApplication.selectedChild = child
        BambooApplication.strSelectedChildId = child.bobyId
        request(HOME_DATA)
        request(TODAY_LIST)
        request(TASK_LIST)
    }

    override fun SetVolume(devId: String, iVolume: Int) {
        // Published straight to the lamp with QoS 2; for example, user "u9" and volume 5 give
        // {"code": "C1008","userId":"u9","volum":5}.
        MqttManager.instance.publish(
            "ai-device-$devId",
            2,
            "{\"code\": \"C1008\",\"userId\":\"" + LocalStoreUtils.getInstance(getContext()).userId + "\",\"volum\":" + iVolume + "}"
        )
    }
}
