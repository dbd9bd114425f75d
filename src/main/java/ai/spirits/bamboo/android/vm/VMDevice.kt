/*
 * Keeps the state of one family device and pushes it into whichever GenerateADeviceOperateView
 * card is bound to it. Device data enters through _deviceInFamilyBean and status strings through
 * state, and setters fan those out into bIsOnline, volumeValue, batteryValue and devMeasureState.
 * Each of these setters redraws the card through the member extension functions at the end of the
 * class, and those functions can read this VM's fields directly. Child VMs live in the
 * application-wide childrenMap, keyed by bobyId, so a child on two devices shares one VMChild.
 * Call bindCard before expecting any redraw, because without a card every update is a no-op.
 */
package ai.spirits.bamboo.android.vm

import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.DeviceUpgrade.DeviceUpgradeActivity
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.activity.AddChildActivity
import ai.spirits.bamboo.android.activity.ConsummationActivity
import ai.spirits.bamboo.android.activity.ManageDeviceDetailActivity
import ai.spirits.bamboo.android.activity.SearchDeviceActivity
import ai.spirits.bamboo.android.activity.TalkingActivity
import ai.spirits.bamboo.android.bean.AllDataWithDevice
import ai.spirits.bamboo.android.bean.BambooMsgBean
import ai.spirits.bamboo.android.bean.ChildInformationBean
import ai.spirits.bamboo.android.bean.ChildrenInDevData
import ai.spirits.bamboo.android.bean.DeviceInFamilyBean
import ai.spirits.bamboo.android.expand.dp2px
import ai.spirits.bamboo.android.inerface.ChildOperateInDevOperatorInterface
import ai.spirits.bamboo.android.inerface.YeerGenieObjectAnimator
import ai.spirits.bamboo.android.widget.DialogType
import ai.spirits.bamboo.android.widget.ErrorType
import ai.spirits.bamboo.android.widget.GenerateADeviceOperateView

import android.content.Intent
import android.view.View

import androidx.core.content.ContextCompat

import java.io.Serializable
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VMDevice(device : DeviceInFamilyBean):YeerGenieObjectAnimator {

    /**
     * Registered on construction so that onBambooMsg receives device refresh messages, and
     * unregistered where the VM leaves deviceVMs.
     */
    init {
        EventBus.getDefault().register(this)
    }

    /**
     * Read from BambooApplication on every access rather than cached, so it always sees the
     * current shared object.
     */
    private val mAllDataWithDevice:AllDataWithDevice
        get() {
            return BambooApplication.mAllDataWithDevice
        }

    /**
     * Null while unbound, and every redraw goes through card?. so the VM keeps accepting state
     * with no view attached.
     */
    var card: GenerateADeviceOperateView? = null

    /**
     * Assigning a new bean rebuilds the child VMs and then redraws the card; the field is stored
     * first so both calls read the new bean.
     */
    var _deviceInFamilyBean = device
        set(value) {
            if (field.deviceNo != value.deviceNo) {

            }
            field = value
            updateChildrenVM()
            updateDeviceState()
        }

    /**
     * Takes "online", "offnone", "offwait", "offline", or otherwise a "battery|volume" pair such
     * as "80|2", which yields batteryValue "80" (label "80%") and volumeValue "2" (tvLv3
     * selected); a value with no '|' makes stateInfo[1] throw.
     */
    var state = "offnone"
        set(value) {
            field = value
            when(value) {
                "online" -> {
                    bIsOnline = true
                    if (isAppear) {
                        // Re-sends C1007 for this device's "ai-device-" key only while the card is
                        // visible.
                        BambooApplication.sendC1007("ai-device-${_deviceInFamilyBean.deviceNo}")
                    }
                }
                "offnone" -> {
                    // Assigning false also fires the bIsOnline setter's own two sends, so a
                    // visible "offnone" device sends three times.
                    bIsOnline = false
                    // devMeasureState has no setter, so the battery label only shows -1 at the
                    // next UpdateBatteryState call, for example from updateDeviceState.
                    devMeasureState = -1
                    if (isAppear) {
                        BambooApplication.sendC1007("ai-device-${_deviceInFamilyBean.deviceNo}")
                    }
                }
                "offwait" -> {
                    bIsOnline = false
                    devMeasureState = -3
                }
                "offline" -> {
                    bIsOnline = false
                    devMeasureState = -2

                    // Re-checks at 5 s, 20 s and 45 s after going offline (5000, then +15000, then
                    // +25000 ms) and sends only while still not online.
                    CoroutineScope(Dispatchers.Main).launch {
                        delay(5000)
                        if (bIsOnline == false) {
                            BambooApplication.sendC1007("ai-device-${_deviceInFamilyBean.deviceNo}")
                        }
                        delay(15000)
                        if (bIsOnline == false) {
                            BambooApplication.sendC1007("ai-device-${_deviceInFamilyBean.deviceNo}")
                        }
                        delay(25000)
                        if (bIsOnline == false) {
                            BambooApplication.sendC1007("ai-device-${_deviceInFamilyBean.deviceNo}")
                        }
                        // Runs whatever bIsOnline is at that moment, so it fires the setter's
                        // sends and redraw again before closing the card's dialog and error.
                        bIsOnline = false
                        card?.hideDialog()
                        card?.hideError()
                    }
                }
                else -> {
                    // state already holds the new value here, because the backing field was
                    // assigned first.
                    // devMeasureState first: the battery setter redraws with it.
                    devMeasureState = 0
                    val stateInfo = state.split("|")
                    volumeValue = stateInfo[1]
                    batteryValue = stateInfo[0]
                    bIsOnline = true
                }
            }
        }

    /**
     * Called only from the isAppear setter on a change to true; each status state re-sends, but a
     * battery reading is refreshed only when older than 60 s.
     */
    fun didAppear() {
        when(state) {
            "online", "offnone", "offline" -> {
                BambooApplication.sendC1007("ai-device-${_deviceInFamilyBean.deviceNo}")
            }
            "offwait" -> {

            }
            else -> {
                // lastStateTime is in epoch milliseconds; while it is still 0 the difference
                // always exceeds 60000, so a send happens.
                if (Date().time - lastStateTime > 60000) {
                    BambooApplication.sendC1007("ai-device-${_deviceInFamilyBean.deviceNo}")
                }
            }
        }
    }

    fun didDisappear() {

    }

    /**
     * didAppear and didDisappear run only on a real change, but CheckGiftStatus runs on every
     * assignment of true, including repeats.
     */
    var isAppear = false
        set(value) {
            if (field != value) {
                field = value
                if(value) {
                    didAppear()
                }  else {
                    didDisappear()
                }
            }
            if (value == true) {
                card?.CheckGiftStatus()
            }
        }

    var lastStateTime = 0L

    /**
     * Clears only this side of the link; bindCard also clears the card's old VM so a card never
     * has two VMs pushing into it.
     */
    fun unbind() {
        card = null
    }

    fun bindCard(generateADeviceOperateView: GenerateADeviceOperateView?) {
        //操作绑定前，必须完成解绑
        unbind()
        if (generateADeviceOperateView != null) {
            //操作绑定，前必须把目标的vm解绑
            generateADeviceOperateView.deviceVM?.unbind()
            generateADeviceOperateView.deviceVM = this
            card = generateADeviceOperateView
        }
        // Also runs when null is passed: with card null only the child map is rebuilt.
        updateAll()
        // Passes the new card, or null, so the selected child follows this VM's binding.
        selectedChildVM?.bindCard(card)
    }

    fun updateAll() {
        // Hides any dialog first so one opened for the card's previous VM does not stay on screen.
        card?.hideDialog()
        updateDeviceState()
        updateChildrenVM()
    }

    fun updateChildrenVM() {
        // data!! throws when the bean has no child list; existing VMChild objects are reused and
        // refreshed, so references held elsewhere stay valid, and children missing from data are
        // never removed from the map.
        for (oneChildData in _deviceInFamilyBean.data!!) {
            var tmpVMChild = this.mAllDataWithDevice.childrenMap[oneChildData.bobyId]
            if (tmpVMChild == null) {
                tmpVMChild = VMChild(oneChildData)
                this.mAllDataWithDevice.childrenMap[oneChildData.bobyId] = tmpVMChild
            } else {
                tmpVMChild.childInDevData = oneChildData
            }
            this.mAllDataWithDevice.childrenMap[oneChildData.bobyId] = tmpVMChild
        }
    }

    fun updateDeviceState() {
        // CheckDeviceVersion may open the upgrade dialog, and UpdateNoChild runs last so the
        // placeholder image is set after the other redraws.
        card?.tvDeviceNo?.setText("小叶精灵[" + _deviceInFamilyBean!!.deviceNo + "]")
        card?.UpdateVolumeState()
        card?.UpdateBatteryState()
        card?.UpdateDeviceOnlineState()
        card?.UpdateChildrenOperation()
        card?.CheckDeviceVersion()
        card?.UpdateNoChild()
    }

    /**
     * Every assignment of false, even a repeated one, launches two sends 3 s apart, and every
     * assignment redraws the online controls.
     */
    var bIsOnline = false
        set(value) {
            field = value
            card?.UpdateDeviceOnlineState()
            if (value == false) {
                CoroutineScope(Dispatchers.Main).launch {
                    BambooApplication.sendC1007("ai-device-${_deviceInFamilyBean.deviceNo}")
                    delay(3000)
                    BambooApplication.sendC1007("ai-device-${_deviceInFamilyBean.deviceNo}")
                }
            }
        }

    /**
     * Expected to be "0" to "3", the same levels the tvLv buttons send through SetVolume.
     */
    var volumeValue = ""
        set(value) {
            field = value
            card?.UpdateVolumeState()
        }


    var batteryValue = ""
        set(value) {
            field = value
            card?.UpdateBatteryState()
        }

    //          断网  -3
    //          离线  -2
    //          测量中 -1
    //          正常  0
    var devMeasureState = 0

    /**
     * A strNewDevVersion of "0" turns the check off. Versions with different numbers of parts are
     * never compared, and a non-numeric part makes toInt throw. Parts are compared from the first;
     * the first that differs decides. For example, current "1.2.3" against new "1.3.0" finds 2 < 3
     * at the second part and shows the upgrade dialog once; "2.0.0" against "1.5.0" shows none.
     */
    var devVersion = ""
        set(value) {
            // The field is stored before the comparison, and the early returns leave it stored.
            field = value
            if (BambooApplication.strNewDevVersion != "0") {
                // The 'v' is removed case-insensitively from both sides, so "V1.2.0" and "1.2.0"
                // both split into 1, 2, 0.
                var newVersionNumberArray = if (BambooApplication.strNewDevVersion.lowercase().contains("v"))
                    BambooApplication.strNewDevVersion.replace("v", "", ignoreCase = true).split(".")
                else
                    BambooApplication.strNewDevVersion.split(".")

                var checkVersionNumberArray = if (value!!.lowercase().contains("v"))
                    value.replace("v", "", ignoreCase = true).split(".")
                else
                    value.split(".")

                if (newVersionNumberArray.size == checkVersionNumberArray.size) {
                    for (i in newVersionNumberArray.indices) {
                        if (checkVersionNumberArray[i].toInt() > newVersionNumberArray[i].toInt()) {
                            return
                        }
                        if (checkVersionNumberArray[i].toInt() < newVersionNumberArray[i].toInt()) {
                            // Launched on the main dispatcher so the setter can be called from any
                            // thread.
                            CoroutineScope(Dispatchers.Main).launch {
                                card?.showDialog(DialogType.DeviceNeedUpgrade)
                            }
                            return
                        }
                    }
                }
            }
        }

    /**
     * The setter never stores the value, so the field stays empty; assigning only re-runs the gift
     * check on the card.
     */
    var checkGift :String= ""
        set(value) {
            card?.CheckGiftStatus()
        }

    /**
     * Only a real change rebinds; an index past the end of data gives a null selectedChildVM and
     * the add-child image, for example index 2 with two children.
     */
    var selectedChildIndex = 0
        set(value) {
            if (field != value) {
                field = value
                selectedChildVM?.bindCard(card)

                if (selectedChildVM == null) {
                    card?.UpdateNoChild()
                }
            }
        }

    /**
     * Shows the gift box only when bigGiftStatus is 0 and the device has at least one child.
     */
    fun GenerateADeviceOperateView.CheckGiftStatus() {
        if (_deviceInFamilyBean.bigGiftStatus == 0 && _deviceInFamilyBean.data!!.size > 0) {
            showGiftBox(_deviceInFamilyBean.deviceNo)
        }
    }

    /**
     * Uses plain string inequality, not the numeric compare in devVersion, so any difference shows
     * the dialog, including a higher device version or a 'v' prefix on one side; offline devices
     * and an empty version are skipped.
     */
    fun GenerateADeviceOperateView.CheckDeviceVersion() {
        if (((BambooApplication.strNewDevVersion != "0" && BambooApplication.strNewDevVersion != "")) && BambooApplication.strNewDevVersion !=
            _deviceInFamilyBean!!.strDevVersion && _deviceInFamilyBean.strDevVersion != "" && _deviceInFamilyBean.isOnLine) {
            showDialog(DialogType.DeviceNeedUpgrade)
        }
    }

    /**
     * Reinstalls every listener on each call, replacing the previous ones, so the clicks always
     * act on the VM currently bound to the card.
     */
    fun GenerateADeviceOperateView.UpdateChildrenOperation() {
        ivDeviceState.setOnClickListener {
            var data = _deviceInFamilyBean
            var intent = Intent(context, ManageDeviceDetailActivity::class.java)
            intent.putExtra("DeviceInFamilyBean", data!! as Serializable)
            context.startActivity(intent)
        }

        // An empty child list only shows the NoMaster error; this function never hides it again.
        if (_deviceInFamilyBean.data!!.isEmpty()) {
            showError(ErrorType.NoMaster)
        }

        tvUpgradeNow.setOnClickListener {
            mDeviceOperation?.UpgradeDevice(_deviceInFamilyBean.deviceNo)
            hideDialog()
        }

        mDeviceOperatorChildrenListAdapter.setListener(object : ChildOperateInDevOperatorInterface{
            override fun GoMyInfo(childId: ChildrenInDevData) {
                hideDialog()
                var intent = Intent(context, AddChildActivity::class.java)
                intent.putExtra("childId", childId.bobyId)
                context.startActivity(intent)
            }

            override fun GoMyHor(childId: ChildrenInDevData) {
                hideDialog()
                var childInfoData = ChildInformationBean()
                childInfoData.id = childId.bobyId!!
                var intent = Intent(context, ConsummationActivity::class.java)
                intent.putExtra("childData", childInfoData as Serializable)
                context.startActivity(intent)

            }

            // Setting the index rebinds the chosen child to this card before the "JustHomeData"
            // message goes out on EventBus.
            override fun SelectChild(childIndex: Int) {
                hideDialog()
                selectedChildIndex = childIndex
                var bean = BambooMsgBean()
                bean.code = "JustHomeData"
                EventBus.getDefault().post(bean)
            }

        })

        // With no children the tap opens AddChildActivity for this device; otherwise it fills the
        // adapter and shows the ChooseChild dialog.
        ivChildImg.setOnClickListener {
            ivChildImg.post {
                ivChildImg.Wink()

                if (_deviceInFamilyBean.data!!.size == 0) {
                    var intent = Intent(context, AddChildActivity::class.java)
                    intent.putExtra("deviceNo", _deviceInFamilyBean!!.deviceNo)
                    context.startActivity(intent)
                } else {
                    ivAddChildButton.post {
                        // The add button shows only while the device has fewer than three
                        // children.
                        if (_deviceInFamilyBean.data!!.size < 3) {
                            ivAddChildButton.visibility = View.VISIBLE
                        } else {
                            ivAddChildButton.visibility = View.GONE
                        }
                    }

                    mDeviceOperatorChildrenListAdapter.addData(_deviceInFamilyBean!!.data)
                    showDialog(DialogType.ChooseChild)
                }
            }
        }

        ivAddChildButton.setOnClickListener {
            hideDialog()
            var intent = Intent(context, AddChildActivity::class.java)
            intent.putExtra("deviceNo", _deviceInFamilyBean!!.deviceNo)
            context.startActivity(intent)
        }

    }

    /**
     * Values outside "0" to "3", including the initial "", leave the current selection unchanged.
     */
    fun GenerateADeviceOperateView.UpdateVolumeState() {
        when(volumeValue) {
            "0" -> {
                tvLv1.isSelected = true
                tvLv2.isSelected = false
                tvLv3.isSelected = false
                tvLv4.isSelected = false
            }
            "1" -> {
                tvLv1.isSelected = false
                tvLv2.isSelected = true
                tvLv3.isSelected = false
                tvLv4.isSelected = false
            }
            "2" -> {
                tvLv1.isSelected = false
                tvLv2.isSelected = false
                tvLv3.isSelected = true
                tvLv4.isSelected = false
            }
            "3" -> {
                tvLv1.isSelected = false
                tvLv2.isSelected = false
                tvLv3.isSelected = false
                tvLv4.isSelected = true
            }
        }
    }

    /**
     * devMeasureState is checked before batteryValue, so any off state hides the stored
     * percentage; at 0 an empty value shows the unknown label.
     */
    fun GenerateADeviceOperateView.UpdateBatteryState() {
        tvBattery.text =
            //          断网  -3
            //          离线  -2
            //          测量中 -1
            //          正常  0
            when(devMeasureState) {
                -3 -> "断网"
                -2 -> "离线"
                -1 -> "测量"
                0 -> if(batteryValue != "") "$batteryValue%" else "未知"
                else -> "未知"
            }
    }

    /**
     * Runs on the main dispatcher, so it can be called from the bIsOnline setter on any thread;
     * the click listeners test bIsOnline at click time, not when they are installed.
     */
    fun GenerateADeviceOperateView.UpdateDeviceOnlineState() {
        CoroutineScope(Dispatchers.Main).launch {
            if (bIsOnline) {
                acivDevOnlineStatus.background =
                    ContextCompat.getDrawable(context, R.drawable.shebeizaixianimg)

                ivSetVolume.background =
                    ContextCompat.getDrawable(context, R.drawable.yinliangtiaojiebtn)
                ivChatWithYeerGenie.background =
                    ContextCompat.getDrawable(context, R.drawable.dofaxiaoxiicon)
                ivCapturePicture.background =
                    ContextCompat.getDrawable(context, R.drawable.zhuapaibtn)
                tvChatCount.visibility = View.VISIBLE
                tvCaptureCount.visibility = View.VISIBLE
            } else {
                acivDevOnlineStatus.background =
                    ContextCompat.getDrawable(context, R.drawable.shebeilixianimg)

                ivSetVolume.background =
                    ContextCompat.getDrawable(context, R.drawable.peiwangbtn)
                ivChatWithYeerGenie.background =
                    ContextCompat.getDrawable(context, R.drawable.jijiubtn)
                ivCapturePicture.background =
                    ContextCompat.getDrawable(context, R.drawable.lianxikefubtn)
                tvChatCount.visibility = View.GONE
                tvCaptureCount.visibility = View.GONE
            }

            // Offline, the same three buttons switch role: Wi-Fi reconfiguration through
            // SearchDeviceActivity, DeviceUpgradeActivity, and the KeFu dialog.
            ivSetVolume.setOnClickListener {
                if (bIsOnline) {
                    showDialog(DialogType.Volume)
                } else {
                    var intent = Intent(context, SearchDeviceActivity::class.java)
                    intent.putExtra("ReConfigWifi", true)
                    context.startActivity(intent)
                }
            }

            ivChatWithYeerGenie.setOnClickListener {
                if (bIsOnline) {
                    var intent = Intent(context, TalkingActivity::class.java)
                    intent.putExtra("DeviceId", _deviceInFamilyBean?.deviceNo)
                    context.startActivity(intent)
                } else {
                    BambooApplication.strDeviceNo = _deviceInFamilyBean.deviceNo
                    var intent = Intent(context, DeviceUpgradeActivity::class.java)
                    intent.putExtra("DeviceId", _deviceInFamilyBean?.deviceNo)
                    context.startActivity(intent)
                }
            }

            ivCapturePicture.setOnClickListener {
                if (bIsOnline) {
                    mDeviceOperation?.TakePicture(_deviceInFamilyBean.deviceNo ?: "")
                } else {
                    showDialog(DialogType.KeFu)
                }
            }

            // The levels 0 to 3 match the "0" to "3" values read by UpdateVolumeState.
            tvLv1.setOnClickListener {
                mDeviceOperation?.SetVolume(_deviceInFamilyBean.deviceNo, 0)
                hideDialog()
            }

            tvLv2.setOnClickListener {
                mDeviceOperation?.SetVolume(_deviceInFamilyBean.deviceNo, 1)
                hideDialog()
            }

            tvLv3.setOnClickListener {
                mDeviceOperation?.SetVolume(_deviceInFamilyBean.deviceNo, 2)
                hideDialog()
            }

            tvLv4.setOnClickListener {
                mDeviceOperation?.SetVolume(_deviceInFamilyBean.deviceNo, 3)
                hideDialog()
            }
        }
    }

    fun GenerateADeviceOperateView.UpdateNoChild() {
        // Only sets the placeholder; with a selected child this function changes nothing.
        if (selectedChildVM == null) {
            ivChildImg.background = ContextCompat.getDrawable(context, R.drawable.addchildindevoperate)
        }
    }

    /**
     * Looks up the child at selectedChildIndex in data, then its VM in childrenMap by bobyId;
     * returns null past the end of data or when no VM is in the map.
     */
    val selectedChildVM: VMChild?
        get() {
            if (selectedChildIndex < _deviceInFamilyBean.data!!.size) {
                var tmpVM = mAllDataWithDevice.childrenMap[_deviceInFamilyBean.data!!.get(
                    selectedChildIndex
                ).bobyId
                ]
                return tmpVM
            }
            return null
        }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onBambooMsg(mBambooMsgBean: BambooMsgBean) {
        // Reacts only when the message code equals this device's number, so other codes such as
        // "JustHomeData" are ignored; it clears the chart's series 0, the end line and degreeCache
        // before the full redraw.
        if (mBambooMsgBean.code == _deviceInFamilyBean!!.deviceNo) {
            card?.myZoomLineChart?.clearData(0)
            card?.removeEndline()
            card?.degreeCache?.clear()

            updateAll()
        }
    }

    fun GenerateADeviceOperateView.removeEndline() {
        // Posted so the move runs after pending layout; x -20f puts the line left of the chart's
        // start, and y is 25 dp converted to pixels.
        myZoomLineChart.endLine.post {
            myZoomLineChart.endLine.x = -20f
            myZoomLineChart.endLine.y = 0f + dp2px(context, 25f)
        }
    }
}
