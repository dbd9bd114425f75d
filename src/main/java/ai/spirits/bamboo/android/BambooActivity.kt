/*
 * Ties an MQTT connection to the app being in the foreground, reacts to server and device messages
 * delivered over EventBus, and looks for a command code in the clipboard on resume. onResume
 * connects and subscribes when no connection exists, registers for events, and may start the
 * clipboard lookup. onPause unregisters, and disconnects only when the whole app process has left
 * the foreground. Background work is keyed by request codes: doInBackground turns DEVICELIST and
 * GETCMDDATA into BambooAction calls, and onSuccess applies their BaseBean results to the shared
 * BambooApplication state.
 */
package ai.spirits.bamboo.android

import ai.spirits.bamboo.android.DeviceUpgrade.DeviceUpgradeProgressBean
import ai.spirits.bamboo.android.DeviceUpgrade.DeviceUpgradeProgressView
import ai.spirits.bamboo.android.activity.ManageDeviceActivity
import ai.spirits.bamboo.android.activity.ShowPhotoActivity
import ai.spirits.bamboo.android.activity.TalkingActivity
import ai.spirits.bamboo.android.bean.BambooMsgBean
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.ClipBoardOperateBean
import ai.spirits.bamboo.android.bean.DeviceInFamilyBean
import ai.spirits.bamboo.android.expand.decodeCmdmsg
import ai.spirits.bamboo.android.expand.isDarkMode
import ai.spirits.bamboo.android.firends.SearchFriendActivity
import ai.spirits.bamboo.android.fragments.UpgradeStatus
import ai.spirits.bamboo.android.mqtt.MqttManager
import ai.spirits.bamboo.android.utils.MyContextWrapper
import ai.spirits.bamboo.android.vm.VMDevice

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Base64
import android.util.Log
import android.view.View

import androidx.core.app.NotificationCompat

import com.alibaba.fastjson.JSONObject
import com.cyralor.core.BaseActivity
import com.cyralor.core.async.TokenException
import com.cyralor.core.utils.AesUtil
import com.cyralor.core.utils.LocalStoreUtils

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class BambooActivity : BaseActivity() {
    /**
     * Each new activity instance starts with false, so its first resume always reaches the
     * isConnected check. It is cleared in onPause only when the app process is no longer
     * foreground.
     */
    var isForeground = false
    lateinit var vDeviceUpgradeProgressView: DeviceUpgradeProgressView

    lateinit var clipboardManager: ClipboardManager

    /**
     * Request codes passed to request and matched again in doInBackground and onSuccess, so the
     * two values must stay distinct.
     */
    val DEVICELIST = 9001
    val GETCMDDATA = 9005

    /**
     * Filled from the clipboard in onResume and read by doInBackground, so it must be set before
     * request(GETCMDDATA) is called.
     */
    var strCmdCode: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Built once per activity, so every C1006 update goes to the same dialog instead of
        // opening a new one.
        vDeviceUpgradeProgressView = DeviceUpgradeProgressView(getContext())

        clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        //判断App当前是不是黑暗模式
        if (isDarkMode()) {
            // Assigning systemUiVisibility replaces any earlier flags, so only one of the two
            // light-bar flags is active at a time.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**,
     *    Android字体调整辅助类
     **/
    override fun attachBaseContext(newBase: Context) {
        // attachBaseContext runs before onCreate. Only the stored string "true" wraps the context;
        // a missing, empty or other value keeps newBase unchanged.
        val fz = LocalStoreUtils.getInstance(this).getString("FontFitSystem")
        if (fz != null && fz.isNotEmpty() && fz == "true") {
            super.attachBaseContext(MyContextWrapper.wrap(newBase))
        } else {
            super.attachBaseContext(newBase)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isForeground) {
            isForeground = true
            // Skipping the connect when a connection already exists keeps a second activity's
            // first resume from opening a duplicate connection.
            if (!MqttManager.instance.isConnected()) {
                MqttManager.instance.creatConnect(
                    System.getProperty("bamboo.mqtt", "tcp://mqtt.example:1883"),
                    "MQTT_USERNAME",
                    "MQTT_PASSWORD",
                    "adr_test_" + System.currentTimeMillis()
                )
                val lUserNo = LocalStoreUtils.getInstance(this).getUserId()
                // Subscribing runs on the IO dispatcher, so onResume returns without waiting for
                // it.
                CoroutineScope(Dispatchers.IO).launch {

                    // Topics are built from ids; for user 42 and one device "D7" the list is
                    // ai-system-all, ai-user-42 and ai-app-D7.
                    val subTopicList = ArrayList<String>()
                    //用户全局广播topic
                    subTopicList.add("ai-system-all")
                    //个用户专属广播topic
                    subTopicList.add("ai-user-${lUserNo}")
                    //每个设备对应的固定的topic，接收设备的上报
                    BambooApplication.mAllDataWithDevice.deviceVMs.values.forEach {
                        val dId = it._deviceInFamilyBean
                        subTopicList.add("ai-app-${dId.deviceNo}")
                    }
                    MqttManager.instance.subscribe(subTopicList)

                    // After reconnecting, any device still in the state "offwait" is moved to
                    // "offnone".
                    BambooApplication.mAllDataWithDevice.deviceVMs.forEach {
                        if (it.value.state == "offwait") {
                            it.value.state = "offnone"
                        }
                    }
                }
            }
        }
        EventBus.getDefault().register(this)
        // The clipboard is read only after the privacy-policy flag is "checked", and only while
        // ReadClipBoard is unset, empty or "true".
        if (LocalStoreUtils.getInstance(this)
                .getString("IsReadPrivacyPolicy") == "checked"
        ) {
            val clipBoard = LocalStoreUtils.getInstance(this).getString("ReadClipBoard")
            if (clipBoard.isNullOrEmpty() || clipBoard == "true") {
                CoroutineScope(Dispatchers.Main).launch {
                    // Runs on the main dispatcher; getFistClipBoardData suspends for two seconds
                    // before reading, so this work does not block onResume.
                    val strPCopy = getFistClipBoardData()
                    if (strPCopy != "") {
                        val strP = decodeCmdmsg(strPCopy)
                        if (strP.isNotEmpty()) {

                            // The decoded text is reversed, padded with "==" and Base64-decoded,
                            // and the bytes become the hex string sent as the command code.
                            val strData = strP.reversed().toString()
                            // 末尾补充等号
                            val strPasswordArray = Base64.decode(strData + "==", Base64.DEFAULT)
                            strCmdCode = AesUtil.parseByte2HexStr(strPasswordArray)
                            request(GETCMDDATA)
                        }
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // If another activity of this app has come to the front, the process is still foreground,
        // so the connection is kept.
        val b = isAppOnForeground()
        if (!b) {
            isForeground = false
            MqttManager.instance.disConnect()
        }
        EventBus.getDefault().unregister(this)
    }

    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {
        when (requsetCode) {
            GETCMDDATA -> {
                return BambooAction.get(getContext()).GetCommand(strCmdCode)
            }
            DEVICELIST -> {
                //                显示设备列表
                return BambooAction.get(getContext()).MyDeviceList()
            }
        }
        return null
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        hideProgressBubble()
        // Any call that reaches onSuccess first hides the progress bubble, even when the result is
        // null.
        if (result == null) {
            return
        }
        if (requestCode == GETCMDDATA) {
            val tmpBean = (result as BaseBean)
            // Only a response code of 0 is parsed, and only instructType 1 (add friend) leads to
            // an action; other types are ignored.
            if (tmpBean.code == 0) {
                //解析数据
                val cmdData = com.alibaba.fastjson.JSONObject.parseObject(
                    tmpBean.data,
                    ClipBoardOperateBean::class.java
                )
                when (cmdData.instructType) {
                    //添加好友
                    1 -> {
                        val bundle = Intent(getContext(), SearchFriendActivity::class.java)
                        bundle.putExtra(
                            "babyNo",
                            cmdData.babyNo
                        )
                        startActivity(bundle)
                    }
                }
            }
        } else if (requestCode == DEVICELIST) {
            val mydevices = JSONObject.parseArray(
                (result as BaseBean).data,
                DeviceInFamilyBean::class.java
            )
            // An empty list changes nothing and posts no refresh event.
            if (mydevices.size > 0) {
                if (BambooApplication.selectedChild == null) {
                    BambooApplication.selectedChild = BambooApplication.allChildren.firstOrNull()
                }
                // Every device is merged into the VM list. When several have activate == 1, the
                // last one sets strDeviceNo, the stored device id and publishTopic.
                mydevices.forEach {
                    BambooApplication.checkDevInVMList(it)
                    if (it.activate == 1) {
                        BambooApplication.strDeviceNo = it.deviceNo
                        LocalStoreUtils.getInstance(getContext())
                            .setDeviceId(it.deviceNo)
                        BambooApplication.publishTopic = "ai-device-${LocalStoreUtils.getInstance(getContext()).getDeviceId()}"
                    }
                }
                Log.i("MY_MQTT_SERVICE_REFRESH", "首页拉取设备后通知MQ刷新Topic")
                // Posting RegistNewTopic tells any registered subscriber that the device list, and
                // with it the topics, has changed.
                val m = BambooMsgBean()
                m.code = "RegistNewTopic"
                EventBus.getDefault().post(m)
            }
        }
    }


    /**
     * Delivered on the main thread, and only while the activity is registered, which is between
     * onResume and onPause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBambooMsg(mBambooMsgBean: BambooMsgBean) {
        when (mBambooMsgBean.code) {
            "C2002" -> {
                //收到审批消息提醒的指令
                BambooApplication.mMessageUtils.showApproveMsg(getContext(), object : Handler() {
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                        if (msg.what == 1) {
                            val intent = Intent(
                                getContext(),
                                ManageDeviceActivity::class.java
                            )
                            intent.putExtra("index", "2")
                            startActivity(intent)
                        }
                    }
                })
            }
            "RefreshChildren" -> {
                Log.i("CHILDREN_LIST_REFRESH", "收到刷新孩子")
            }
            "RefreshDeviceList", "C2003" -> {
                Log.i("MY_MQTT_SERVICE_REFRESH", "首页接收到拉取消息")
                refreshDevice()
            }
            // 设备升级进度
            "C1006" -> {
                val upgradeState: DeviceUpgradeProgressBean =
                    JSONObject.parseObject(mBambooMsgBean.data, DeviceUpgradeProgressBean::class.java)
                Log.i("DeviceUpgrade", "设备更新 ${mBambooMsgBean.data}")
                // The dialog is shown on the first progress message and reused for later ones.
                if (!vDeviceUpgradeProgressView.getIsShowing()) {
                    vDeviceUpgradeProgressView.showDeviceUpgradeProgressDialog()
                }
                // 更新完成
                if ("success" == upgradeState.result) {
                    vDeviceUpgradeProgressView.updateDone()
                } else {
                    // 更新中
                    val strProgress = upgradeState.progress
                    // The progress string is split at the first dash: "fw.bin-45" gives nPos 6,
                    // file name "fw.bin" and progress "45".
                    val nPos = strProgress.indexOf("-")
                    val strFileName = strProgress.substring(0, nPos)
                    val strFileProgress = strProgress.substring(nPos + 1, strProgress.length)
                    vDeviceUpgradeProgressView.updateProgress(strFileName, strFileProgress)
                }
                // Success is reported a second time through UpgradeStatus, from a coroutine on the
                // main dispatcher.
                if ("success" == upgradeState.result) GlobalScope.launch(Dispatchers.Main) {
                    // 通知设备更新成功
                    UpgradeStatus.onDeviceUpgradeSuccess(true)
                }// end of launch{}
            }
            // 音量大小改变
            "C1008" -> {
                val message = mBambooMsgBean.toString()
                println(message)
                // The device VM whose map key equals the message field gets data as its new
                // volume; keys that do not match are left as they are.
                val it: Iterator<Map.Entry<String, VMDevice>> =
                    BambooApplication.mAllDataWithDevice.deviceVMs.iterator()
                while (it.hasNext()) {
                    val pairVM = it.next()
                    if (pairVM.key == mBambooMsgBean.message) {
                        pairVM.value.volumeValue = mBambooMsgBean.data
                    }
                }
            }
            "C1003" -> {
                // A TalkingActivity never opens the photo screen; every other subclass starts
                // ShowPhotoActivity with data as the photo extra.
                if (this !is TalkingActivity) {
                    var bundle = Intent(getContext(), ShowPhotoActivity::class.java)
                    bundle.putExtra("photo", mBambooMsgBean.data)
                    startActivity(bundle)
                }
            }
            "C1012" -> {
                Log.i("MQTT", mBambooMsgBean.data)
                //检查通知开关是否开启
                if (LocalStoreUtils.getInstance(this)
                        .getString("Notification").isNullOrEmpty() || (
                            !LocalStoreUtils.getInstance(this).getString("Notification").isNullOrEmpty() &&
                                    LocalStoreUtils.getInstance(this).getString("Notification") == "true")
                ) {
                    //创建通知通道
                    val notificationManager =
                        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // From API 26 a channel is required; createNotificationChannel with the same
                    // id can be called on every message.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val channel =
                            NotificationChannel(
                                "bamboo",
                                "bamboo",
                                NotificationManager.IMPORTANCE_HIGH
                            )
                        channel.enableLights(true)
                        channel.enableVibration(true)
                        notificationManager.createNotificationChannel(channel)
                        val notification: Notification
                        notification = Notification.Builder(this, "bamboo")
                            .setCategory(Notification.CATEGORY_MESSAGE)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("小叶精灵")
                            .setContentText("检测到小叶精灵电量有点低了，该充电了啊")
                            .setAutoCancel(true)
                            .build()

                        // A fixed id of 1 makes each new low-battery notification replace the
                        // previous one instead of stacking.
                        notificationManager.notify(1, notification)
                    } else {
                        val notification = NotificationCompat.Builder(this)
                            .setContentTitle("小叶精灵")
                            .setContentText("检测到小叶精灵电量有点低了，该充电了啊")
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .build()
                        notificationManager.notify(1, notification)
                    }
                }
            }
        }
    }

    //将文本写入剪贴板
    fun setStringInClipBoard(string: String) {
        // Writes a plain-text clip; it replaces whatever the clipboard held before.
        val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        cmb.setPrimaryClip(ClipData.newPlainText("app.example", string))

    }

    //获取ClipBoard
    suspend fun getFistClipBoardData(): String {
        // The two-second delay happens before the clipboard is read; the caller runs this in a
        // coroutine.
        delay(2000)
        // The clip description from the last accepted read is stored so the same clip is not
        // returned twice on later resumes.
        val lastRemeberString = LocalStoreUtils.getInstance(getContext()).getString("LastRememberCount")
        val clipData = clipboardManager.primaryClip
        if (clipData != null) {
            // On API level 24 the first item is returned without comparing or storing the
            // description.
            if (Build.VERSION.SDK_INT == 24) {
                var item: ClipData.Item = clipData!!.getItemAt(0)
                return item.text?.toString() ?: ""
            } else if (clipData!!.itemCount > 0 && lastRemeberString != "${clipData!!.description}") {
                LocalStoreUtils.getInstance(getContext())
                    .setString("LastRememberCount", "${clipData!!.description}")
                var item: ClipData.Item = clipData!!.getItemAt(0)
                return item.text?.toString() ?: ""             // 获取内容都是处于 item 中
            }
        }
        // An empty string means nothing new was found; onResume checks for it before decoding.
        return ""
    }

    //刷新设备列表
    fun refreshDevice() {
        request(DEVICELIST)
    }

    fun isAppOnForeground(): Boolean { // Returns a list of application processes that are running on the device
        val activityManager = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val packageName = applicationContext.packageName
        // A null process list counts as not foreground, so onPause disconnects in that case.
        val appProcesses = activityManager.runningAppProcesses ?: return false
        for (appProcess in appProcesses) { // The name of the process that this object is associated with.
            // Only the app's own process name at IMPORTANCE_FOREGROUND counts; any other
            // importance returns false.
            if (appProcess.processName == packageName && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true
            }
        }
        return false
    }

}
