/*
 * Shows whether the default device's firmware is current and lets the user start an upgrade. On
 * create, request(CHECKDEVICEVERSION) runs CheckDeviceVersion in doInBackground. If a default
 * device is set and the version is not "0", onSuccess stores the server version in
 * BambooApplication.strNewDevVersion and publishes a C1005 query over MQTT. The device's C1005
 * reply reaches onUpgradeProgress, which sets bHasResponseMQ and either offers an upgrade or
 * reports the firmware as current; with no reply within the wait, the page switches to an offline
 * view. The upgrade popup's confirm button requests DEVICEUPGRADE, and C1006 messages then drive
 * the progress dialog until success finishes the activity.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.DeviceUpgrade.DeviceUpgradeActivity
import ai.spirits.bamboo.android.DeviceUpgrade.DeviceUpgradeProgressBean
import ai.spirits.bamboo.android.DeviceUpgrade.DeviceUpgradeProgressView
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.BambooMsgBean
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.fragments.UpgradeStatus
import ai.spirits.bamboo.android.mqtt.MqttManager

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.alibaba.fastjson.JSONObject
import com.cyralor.core.async.TokenException
import com.cyralor.core.utils.LocalStoreUtils

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UpgradeDeviceActivity : BambooActivity(){
    /**
     * Request codes passed to request() and matched again in doInBackground and onSuccess to tell
     * the version check from the upgrade command.
     */
    val CHECKDEVICEVERSION = 1001
    val DEVICEUPGRADE = 1003
    /**
     * One popup instance reused across taps; initPopUpView replaces its content each time, and
     * onDestroy dismisses it.
     */
    var needUpgrade = PopupWindow() //需要更新的提示
    /**
     * Set to true only by the C1005 branch of onUpgradeProgress and never reset within this
     * activity.
     */
    var bHasResponseMQ = false

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade_device)
        // Created before initView because initView already starts the version request, whose reply
        // path ends in onUpgradeProgress using this view.
        vDeviceUpgradeProgressView= DeviceUpgradeProgressView(context!!)
        initView()

        // These hints are set after the version check is queued; because onSuccess returns early
        // when strDeviceNo is empty, the no-default-device hint is not overwritten.
        if (BambooApplication.mAllDataWithDevice.deviceVMs
                .isEmpty()
        ) {
            (findViewById<TextView>(R.id.tvUpgradeHint)).text = "您还没有绑定小叶精灵"
        } else if (BambooApplication.strDeviceNo == "") {
            (findViewById<TextView>(R.id.tvUpgradeHint)).text = "您还没有设置默认小叶精灵，请在“小叶精灵设备管理”功能中进行设置"
        }
    }

    override fun onDestroy() {
        needUpgrade.dismiss()
        // Replaces the callback installed by initPopUpView with an empty one, so later C1006
        // messages no longer touch this activity's popup.
        UpgradeStatus.onDeviceUpgradeSuccess = {}
        super.onDestroy()
    }

    fun initView(){
        (findViewById<ImageView>(R.id.ivGoBackAUD)).setOnClickListener {
            finish()
        }
        request(CHECKDEVICEVERSION)//查询设备最新固件版本
    }

    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {
        if (requsetCode == CHECKDEVICEVERSION) {
            return BambooAction.get(context!!).CheckDeviceVersion()
        }
        else if (requsetCode == DEVICEUPGRADE) {
            BambooAction.get(context!!).DeviceUpgrade(BambooApplication.strDeviceNo)
            return Unit
        }

        super.doInBackground(requsetCode)
        return null
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        // A null result, as for unknown request codes, ends handling here.
        if (result == null) { return }

        if (requestCode == DEVICEUPGRADE) {
        }
        else if (requestCode == CHECKDEVICEVERSION) {
            val bean: BaseBean = result as BaseBean
            // Only code 0 is handled; any other code leaves the hint text unchanged.
            if (bean.code == 0) {
                val tempObj = JSONObject.parseObject(bean.data)
                // Stored in the application object so the C1005 branch of onUpgradeProgress can
                // compare the version the device reports against it.
                BambooApplication.strNewDevVersion = tempObj.getString("version")
                if (BambooApplication.strDeviceNo == "") {
                    return
                }
                // A server version of "0" skips the MQTT query and goes straight to the up-to-date
                // message in the else branch.
                if (BambooApplication.strNewDevVersion != "0") {
                    findViewById<TextView>(R.id.tvUpgradeHint).post {
                        findViewById<TextView>(R.id.tvUpgradeHint).text= "正在查询固件最新版本"
                    }
                    //发布版本信息询问,默认15s,异常离线
                    MqttManager.instance.publish(
                        "ai-device-" + BambooApplication.strDeviceNo,
                        2,
                        "{\"code\": \"C1005\",\"userId\":\"" + LocalStoreUtils.getInstance(context).getUserId() + "\"}"
                    )
                    // After the C1005 query is published, this waits 15 one-second steps on the
                    // main thread. It then shows the offline state only if the C1005 branch of
                    // onUpgradeProgress has not set bHasResponseMQ by then.
                    GlobalScope.launch(Dispatchers.Main) {
                        repeat(15) {
                            delay(1000)
                        }
                        // Offline view: hides the upgrade button, swaps the image and turns the
                        // hint into a link to DeviceUpgradeActivity.
                        if (!bHasResponseMQ) {
                            findViewById<TextView>(R.id.tv_close).visibility = View.GONE
                            findViewById<ImageView>(R.id.imageview).background = ContextCompat.getDrawable(
                                context!!,
                                R.drawable.shebeigengxinlixianimg
                            )
                            val txt =
                                "小叶精灵已经离线，无法查询固件版本信息，请检查网络是否正常，再将其断电重启后再试。如若无法恢复，可以点这里进行急救恢复"
                            val spannableString = SpannableString(txt)
                            // Both spans cover the same range, found by indexOf on the phrase that
                            // closes txt, from its start to start plus its length.
                            // INCLUSIVE_INCLUSIVE extends the styling to text inserted at either
                            // edge.
                            spannableString.setSpan(
                                StyleSpan(Typeface.BOLD),
                                txt.indexOf("急救恢复"),
                                txt.indexOf("急救恢复") + "急救恢复".length,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            spannableString.setSpan(
                                ForegroundColorSpan(
                                    this@UpgradeDeviceActivity.getColor(R.color.c41197F)
                                ),
                                txt.indexOf("急救恢复"),
                                txt.indexOf("急救恢复") + "急救恢复".length,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            findViewById<TextView>(R.id.tvUpgradeHint).text = spannableString
                            // The whole TextView is clickable, not only the highlighted phrase.
                            // The listener passes the device number as the DeviceId extra and
                            // closes this screen.
                            findViewById<TextView>(R.id.tvUpgradeHint).setOnClickListener {
                                val intent = Intent(
                                    this@UpgradeDeviceActivity.context,
                                    DeviceUpgradeActivity::class.java
                                )
                                intent.putExtra("DeviceId",BambooApplication.strDeviceNo)
                                this@UpgradeDeviceActivity.startActivity(intent)
                                finish()
                            }
                        }
                    }
                } else {
                    runOnUiThread {
                        findViewById<TextView>(R.id.tv_close).visibility=View.INVISIBLE
                        findViewById<TextView>(R.id.tvUpgradeHint).text="当前固件版本已是最新("+BambooApplication.strNewDevVersion+")"
                    }
                }
            }
        }
    }

    /**
     * Compares dot-separated versions segment by segment. A longer segment counts as larger,
     * same-length segments compare as strings, and if all shared segments match, the version with
     * more segments is larger. Example: "1.10.2" vs "1.9.2" stops at the second segment with 2-1 =
     * 1, so local is newer; "1.2" vs "1.2.0" gives 2-3 = -1. Returns 0 if either is null.
     */
    fun compareVersion(localVersion: String?, netVersion: String?): Int {
        if (localVersion != null && netVersion != null) {
            val s = if (localVersion == netVersion) {
                0
            } else {
                val v1 = localVersion.split("\\.".toRegex()).toTypedArray()
                val v2 = netVersion.split("\\.".toRegex()).toTypedArray()
                var i = 0
                var diff = 0

                val minLen = Math.min(v1.size, v2.size)
                while (i < minLen) {
                    diff = v1[i].length - v2[i].length
                    if (diff != 0) {
                        break
                    }
                    // For same-length digit-only segments, string order matches numeric order,
                    // e.g. "09" sorts before "10".
                    diff = v1[i].compareTo(v2[i])
                    if (diff != 0) {
                        break
                    } else {
                        ++i
                    }
                }
                if (diff == 0) v1.size - v2.size else diff
            }
            return s
        } else {
            return 0
        }
    }

    /**
     * Builds the popup content anew on every call and must run before showAtLocation, as the
     * tv_close listener does. It also installs UpgradeStatus.onDeviceUpgradeSuccess, which the
     * C1006 handler invokes inside a main-thread coroutine; it calls delay, so it is a suspending
     * lambda.
     */
    fun initPopUpView(){
        val contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_need_upgrade_device, null)
        contentView.setBackgroundColor(Color.BLACK)
        contentView.findViewById<RelativeLayout>(R.id.rl).setBackgroundColor(context!!.getColor(R.color.guide_background))

        val tvHint = contentView.findViewById<TextView>(R.id.tvHint)
        val tvConformNow = contentView.findViewById<TextView>(R.id.tvConformNow)
        tvConformNow.visibility = View.VISIBLE

        UpgradeStatus.onDeviceUpgradeSuccess = {
            if(it){
                // A true argument waits two seconds and then dismisses the popup; false does
                // nothing.
                repeat(2) {
                    delay(1000)
                }
                needUpgrade.dismiss()
            }
        }

        tvHint.text = "小叶精灵有新固件更新，请及时更新，否则无法正常使用，更新时请保持小叶精灵设备开机联网"
        // Confirm hides the page's upgrade button and the confirm button, sends DEVICEUPGRADE for
        // strDeviceNo and closes the popup; progress then arrives as C1006 messages.
        tvConformNow.setOnClickListener {
            findViewById<TextView>(R.id.tv_close).visibility = View.GONE
            request(DEVICEUPGRADE)
            tvConformNow.visibility = View.GONE
            needUpgrade.dismiss()
        }
        needUpgrade.contentView = contentView
        // A non-focusable popup leaves key events such as Back with the activity.
        needUpgrade.isFocusable = false
        needUpgrade.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00000000")))
        val dm = DisplayMetrics()
        val systemService: WindowManager = windowManager
        val defaultDisplay = systemService.defaultDisplay
        defaultDisplay.getMetrics(dm)
        val screenWidth = dm.widthPixels
        val screenHeight = dm.heightPixels

        // Sized to match the parent whatever the measured screen size; shown at 0,0 on clRoot, it
        // covers the page.
        needUpgrade.width = WindowManager.LayoutParams.MATCH_PARENT
        needUpgrade.height = WindowManager.LayoutParams.MATCH_PARENT
    }


    /**
     * Handles device messages on the main thread: C1006 carries upgrade progress and C1005 the
     * device's firmware version. Both code checks run for every message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpgradeProgress(mBambooMsgBean: BambooMsgBean) {
        // 固件升级进度
        if (mBambooMsgBean.code == "C1006") {
            val mDeviceUpgradeBean = JSONObject.parseObject(mBambooMsgBean.data, DeviceUpgradeProgressBean::class.java)
            // The first progress message shows the dialog if it is not already visible.
            if (!vDeviceUpgradeProgressView.getIsShowing()) {
                vDeviceUpgradeProgressView?.showDeviceUpgradeProgressDialog()
            }
            if (mDeviceUpgradeBean.result == "success") {

                // On success, updateDone receives a Handler; a message with what == 0 finishes
                // this activity.
                vDeviceUpgradeProgressView.updateDone(object : Handler() {
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                        if (msg.what == 0) {
                            this@UpgradeDeviceActivity.finish()
                        }
                    }
                })
            } else {
                // The progress string is split at its first dash into two parts for
                // updateProgress, e.g. "30-100" becomes "30" and "100".
                val str = mDeviceUpgradeBean.progress
                val indexOfDash = str.indexOf("-")
                vDeviceUpgradeProgressView.
                updateProgress(
                    mDeviceUpgradeBean.progress.substring(0, indexOfDash), mDeviceUpgradeBean.progress.substring(indexOfDash + 1, str.length)
                )
            }
            // Invoked with true for every C1006 message, success or not, so the callback from
            // initPopUpView dismisses the popup two seconds later; after onDestroy it is the empty
            // lambda.
            GlobalScope.launch(Dispatchers.Main) {
                UpgradeStatus.onDeviceUpgradeSuccess.invoke(true)
            }
        }

        if (mBambooMsgBean.code == "C1005") {
            // Marks the reply, so the 15-second wait started in onSuccess does not switch to the
            // offline view.
            bHasResponseMQ = true
            //表明现有版本信息已经跟服务器上的不一致了
            if (BambooApplication.strNewDevVersion != "" &&
                BambooApplication.strNewDevVersion != "0" &&
                (BambooApplication.strNewDevVersion != mBambooMsgBean.data)
            ) {
                //点击升级的时候,需要提醒保持小叶精灵设备,不要关闭电源，保持无线连接
                (findViewById<TextView>(R.id.tvUpgradeHint)).text = "小叶精灵有新固件更新，请及时更新，否则无法正常使用，更新时请保持小叶精灵设备开机联网"
                findViewById<TextView>(R.id.tv_close).visibility = View.VISIBLE
                // Each tap rebuilds the popup content through initPopUpView and shows it
                // full-window over clRoot.
                findViewById<TextView>(R.id.tv_close).setOnClickListener {
                    if(!needUpgrade.isShowing){ //防止重复点击
                        initPopUpView()
                        needUpgrade.showAtLocation(findViewById<ConstraintLayout>(R.id.clRoot), Gravity.NO_GRAVITY, 0, 0)
                    }
                }

            }
            else{
                runOnUiThread {
                    findViewById<TextView>(R.id.tv_close).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.tvUpgradeHint).text = "当前固件版本已是最新(" + BambooApplication.strNewDevVersion + ")"
                }
            }
        }
    }
}
