/*
 * Guides the user through upgrading one device's firmware over Bluetooth LE: it checks
 * permissions, scans for the device, sends it Wi-Fi credentials and a download URL, then shows the
 * progress the device reports back. Control runs onAttachedToWindow → CheckOrShowPermissionView →
 * startScan, then a click on the connect button → request(GET_DEVICE_UPGRADE_URL) → onSuccess →
 * connect → WriteWifiToDevice → subscriptBleMsg. The scanned device is kept in
 * BambooApplication.currectBleDevice, and the service and characteristic UUIDs are kept in fields,
 * so the write and notify steps only work after a scan has matched and a connection has succeeded.
 * Progress arrives separately as EventBus messages handled by onUpgradeProgress.
 */
package ai.spirits.bamboo.android.DeviceUpgrade

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.BambooMsgBean
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.expand.INeedSomePermissions
import ai.spirits.bamboo.android.expand.isGpsEnable
import ai.spirits.bamboo.android.fragments.UpgradeStatus
import ai.spirits.bamboo.android.utils.BambooAesUtils

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.alibaba.fastjson.JSONObject
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.cyralor.core.BaseActivity

import java.io.UnsupportedEncodingException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DeviceUpgradeActivity : BaseActivity() {

    /**
     * Progress dialog wrapper built in onCreate; it is shared by the notify handler and
     * onUpgradeProgress, which both show it only if it is not already showing.
     */
    lateinit var vDeviceUpgradeProgressView : DeviceUpgradeProgressView
    /**
     * Request code passed to request(); doInBackground and onSuccess act only when they receive
     * this same code.
     */
    val GET_DEVICE_UPGRADE_URL = 1000
    var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Target device id, compared against scanned MACs with colons removed, e.g.
     * "AA:BB:CC:DD:EE:FF" must equal "AABBCCDDEEFF"; it stays empty if the intent has no DeviceId
     * extra.
     */
    var strDevNo = ""
    /**
     * Filled in onConnectSuccess and read by WriteWifiToDevice and subscriptBleMsg; empty until a
     * connection succeeds.
     */
    var serviceUuid = ""
    var notifyUuid = ""
    var writeUuid = ""
    /**
     * Buffer that gathers notification chunks until the end marker arrives; it is cleared after
     * each complete message or failed parse.
     */
    var finalMessage = ""
    /**
     * True while the password field is masked; each tap on the eye icon flips it.
     */
    var isPassword = true
    val REQUEST_ENABLE_BT = 10000
    val REQUEST_ENABLE_LOCATION = 10001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_upgrade)

        // Registration is needed for onUpgradeProgress to receive events, and it is undone in
        // onDestroy.
        EventBus.getDefault().register(this)

        vDeviceUpgradeProgressView = DeviceUpgradeProgressView(getContext()!!)

        if (intent.hasExtra("DeviceId")  ){
            strDevNo = intent.getStringExtra("DeviceId").toString()
        }

        initView()
    }

    override fun onResume() {
        super.onResume()
        // Fills the SSID field with the phone's current Wi-Fi network each time the screen
        // resumes, so returning from settings refreshes it.
        val wm = getContext()!!.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val winfo = wm.connectionInfo

        var SSID = ""
        if (winfo != null) {
            // Android reports the SSID wrapped in double quotes, so the quotes are removed before
            // display, e.g. "\"Home\"" becomes "Home".
            if(winfo.ssid.contains("\"")){
                SSID = winfo.ssid.replace("\"","")
            }else{
                SSID = winfo.ssid
            }
        }

        // Android returns this placeholder when it cannot give the network name; the field is
        // cleared instead so the user types the name.
        if(SSID != "<unknown ssid>")
            findViewById<EditText>(R.id.etWifiSSID).setText(SSID)
        else
            findViewById<EditText>(R.id.etWifiSSID).setText("")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The permission check runs once the window is attached, so the prompt views have a root
        // layout to attach to.
        CheckOrShowPermissionView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the Bluetooth enable screen and the location settings screen, started with 666,
        // lead back here; the result code is ignored and every condition is checked again instead.
        if (requestCode == REQUEST_ENABLE_BT || requestCode == 666) {
            CheckOrShowPermissionView()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_ENABLE_LOCATION) {
            CheckOrShowPermissionView()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)

        // Any exception while stopping the scan or tearing down BleManager is ignored so that
        // destruction continues.
        try{
            BleManager.getInstance().cancelScan()
            BleManager.getInstance().destroy()
        }catch (ex: java.lang.Exception){

        }
    }

    //================================================= 获取权限  =========================================================

    private fun allPermissionsGranted(): Boolean {
        // Both fine and coarse location must be granted; Android requires location permission
        // before a BLE scan returns results.
        return arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ).all {
            ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Scans at once when location permission, the GPS switch and Bluetooth are all on; otherwise
     * it shows a permission view whose handler prompts for the first missing item only. Each
     * prompt's result comes back through onRequestPermissionsResult or onActivityResult, which
     * call this method again, so the checks repeat until everything is enabled and startScan runs.
     */
    private fun CheckOrShowPermissionView(){
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        // A null default adapter means the phone has no Bluetooth, so nothing else is attempted.
        if (mBluetoothAdapter == null) {

            BambooApplication.mMessageUtils.showMessage(getContext(),"您的手机并不支持蓝牙")

            return
        }

        if (this.allPermissionsGranted() && isGpsEnable(this)) {
            if (mBluetoothAdapter!!.isEnabled) {
                startScan()

                return
            }
        }

        INeedSomePermissions(getContext()!!, findViewById<LinearLayout>(R.id.llRoot),object :Handler(){
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)

                // Only message code 1 from the permission view triggers the prompts; other codes
                // are ignored.
                if(msg.what == 1){

                    //开启位置信息 --- 权限
                    if (!allPermissionsGranted()) {

                        BambooApplication.mMessageUtils.showMessage(getContext(),"“小叶精灵”想获取您的位置信息","基于位置发现蓝牙列表，用于查找附近的小叶精灵","同意获取",object :Handler(){
                            override fun handleMessage(msg: Message) {
                                super.handleMessage(msg)

                                ActivityCompat.requestPermissions(
                                    this@DeviceUpgradeActivity,
                                    arrayOf(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                    ),
                                    REQUEST_ENABLE_LOCATION
                                )
                            }
                        })
                        return
                    }

                    if (!mBluetoothAdapter!!.isEnabled) {

                        BambooApplication.mMessageUtils.showMessage(getContext(),"“小叶精灵”想要开启您的蓝牙功能","用于小叶精灵设备蓝牙配网","立即开启",object :Handler(){
                            override fun handleMessage(msg: Message) {
                                super.handleMessage(msg)
                                // The result arrives in onActivityResult under REQUEST_ENABLE_BT,
                                // which triggers a recheck.
                                val intent =  Intent("android.bluetooth.adapter.action.REQUEST_ENABLE")
                                startActivityForResult(intent, REQUEST_ENABLE_BT)
                            }
                        })
                        return
                    }


                    if(!this@DeviceUpgradeActivity.isGpsEnable(getContext()!!)){

                        BambooApplication.mMessageUtils.showMessage(getContext(),"“小叶精灵”想要打开您的位置信息开关","基于位置发现蓝牙列表，用于查找附近的小叶精灵","立即开启",object :Handler(){
                            override fun handleMessage(msg: Message) {
                                super.handleMessage(msg)
                                // Opens the system location settings; 666 is the code
                                // onActivityResult watches for on return.
                                val intent =  Intent("android.settings.LOCATION_SOURCE_SETTINGS")
                                startActivityForResult(intent, 666)
                            }
                        })

                        return
                    }
                }

            }
        })
    }

    //================================================= 开始扫描蓝牙 =====================================================
    fun startScan(){
        Toast.makeText(getContext(),"开始搜索$strDevNo"+"设备",Toast.LENGTH_SHORT).show()

        // BleManager is initialised here rather than in onCreate, so all BLE calls in this class
        // depend on startScan having run first.
        BleManager.getInstance().init(getApplication())

        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(100, 1000)
                .setSplitWriteNum(20)
                .setOperateTimeout(5000)

        val scanRuleConfig = BleScanRuleConfig.Builder()
                .setScanTimeOut(3600 * 1000)              // 扫描超时时间
                .build()

        BleManager.getInstance().initScanRule(scanRuleConfig)

        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                Log.i("SearchBleDevice_BLE", "ScanStarted" )
            }

            override fun onScanning(bleDevice: BleDevice) {
                Log.i("SearchBleDevice_BLE", "Found:" + bleDevice.mac )

                var strBleMac = bleDevice.mac
                var strDeviceId = strBleMac!!.replace(":","")

                // The first device whose colon-free MAC equals strDevNo wins: the search view is
                // hidden, the Wi-Fi form is shown, the device is stored globally for connect,
                // write and notify, and scanning stops.
                if(strDeviceId == strDevNo){
                    findViewById<ConstraintLayout>(R.id.clSearchingDevice).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llWifiContent).visibility = View.VISIBLE
                    BambooApplication.currectBleDevice = bleDevice
                    BleManager.getInstance().cancelScan()
                }
            }

            override fun onScanFinished(scanResultList: List<BleDevice>) {
                Log.i("SearchBleDevice_BLE", "ScanFinished" )
            }
        })
    }

    //================================================= 蓝牙写入 ========================================================
    fun WriteWifiToDevice(strUrl:String){
        // The Editable values from both fields go into the JSON as they are; only the SSID is
        // checked for emptiness before this point.
        var strWifiSSID = findViewById<EditText>(R.id.etWifiSSID).text
        var strWifiPwd = findViewById<EditText>(R.id.etWifiPwd).text

        var WiFiJson = JSONObject()
        WiFiJson.put("ssid",strWifiSSID)
        WiFiJson.put("pwd",strWifiPwd)
        WiFiJson.put("url",strUrl)

        var outSendObj = JSONObject()
        // The payload is {"code":"C3002","data":{"ssid","pwd","url"}}, where url is the upgrade
        // download URL fetched in onSuccess.
        outSendObj.put("code","C3002")
        outSendObj.put("data",WiFiJson)

        val AppOpenJsonStr = outSendObj.toString()
        // The JSON is encoded with BambooAesUtils using the device MAC without colons as the key;
        // subscriptBleMsg decodes replies with the same key.
        val encoded = BambooAesUtils.encode(AppOpenJsonStr,BambooApplication.currectBleDevice.mac.replace(":",""))

        var HeaderUuid = "#cgxy#"
        var FooterUuid = "#end#"

        // The encoded text is framed by a start marker and an end marker; the notify handler
        // strips the same markers from replies.
        var outCode = HeaderUuid + encoded + FooterUuid
        val NeedSendData = outCode.toByteArray()

        BleManager.getInstance().write(
                BambooApplication.currectBleDevice,
                serviceUuid,
                writeUuid,
                NeedSendData,
                object : BleWriteCallback() {

                    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                        Log.i("WriteLog", "Current:" + current + ",Total:" + total)
                        // Because writes are split into packets, this fires once per packet; only
                        // the last one (current == total) starts listening for the device's reply,
                        // so the subscription follows a complete send.
                        if (current == total){
                            subscriptBleMsg()
                        }
                    }

                    override fun onWriteFailure(exception: BleException) {
                        Log.i("WriteLog", "write failed" )
                    }
                })
    }

    fun subscriptBleMsg(){

        BleManager.getInstance().notify(
                BambooApplication.currectBleDevice,
                serviceUuid,
                notifyUuid,
                object : BleNotifyCallback() {
                    override fun onNotifySuccess() {

                    }

                    override fun onNotifyFailure(exception: BleException) {
                        Log.i("Ble", exception.description)
                    }

                    override fun onCharacteristicChanged(data: ByteArray) {

                        // Runs on every incoming chunk, not only on the last one.
                        hideProgressBubble()

                        try {
                            data.copyOfRange(0, data.size - 1)
                            val messageString = String(data, Charsets.UTF_8)

                            // Notifications can arrive in pieces, so chunks are appended until the
                            // end marker shows up, e.g. "#cgxy#ab" then "cd#end#" gives "abcd"
                            // once both markers are removed.
                            finalMessage += messageString

                            if(finalMessage.contains("#end#")){
                                finalMessage = finalMessage.replace("#end#","")
                                finalMessage = finalMessage.replace("#cgxy#","")
                                // Line breaks and tabs are removed before decoding, along with
                                // both markers.
                                finalMessage = finalMessage.replace("\n","")
                                finalMessage = finalMessage.replace("\t","")

                                finalMessage = BambooAesUtils.decode(finalMessage, BambooApplication.currectBleDevice.mac.replace(":",""))

                                val outPutData: JSONObject = JSONObject.parseObject(finalMessage)

                                // "success" is compared as text; any value other than "true" or
                                // "false" shows nothing, and the buffer is still cleared.
                                if(outPutData.getString("success") == "true"){

                                    showToast("设备联网成功，等待下载数据")

                                    //显示下载进度
                                    if(!vDeviceUpgradeProgressView.getIsShowing()){
                                        // A successful reply opens the progress dialog early;
                                        // later progress comes through onUpgradeProgress.
                                        vDeviceUpgradeProgressView.showDeviceUpgradeProgressDialog()
                                    }


                                }else if(outPutData.getString("success") == "false"){
                                    BambooApplication.mMessageUtils.showMessage(getContext(),"设备联网失败")
                                }

                                finalMessage = ""
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                            // A decode or parse failure drops the whole buffered message so the
                            // next reply starts clean.
                            finalMessage = ""
                        }
                    }
                })
    }

    fun initView(){

        findViewById<ImageView>(R.id.ivGoBackADU).setOnClickListener {
            finish()
        }
        
        // Toggles between masked and visible password text and swaps the icon to match; clearing
        // focus keeps the cursor from staying in the field.
        findViewById<ImageView>(R.id.ivShowPwd).setOnClickListener {
            isPassword = !isPassword
            if(isPassword){
                findViewById<EditText>(R.id.etWifiPwd).transformationMethod = PasswordTransformationMethod.getInstance()
                findViewById<ImageView>(R.id.ivShowPwd).setBackgroundResource(R.drawable.mimabukejianbtn)
            }else{
                findViewById<EditText>(R.id.etWifiPwd).transformationMethod = HideReturnsTransformationMethod.getInstance()
                findViewById<ImageView>(R.id.ivShowPwd).setBackgroundResource(R.drawable.pwkejianicon)
            }
            findViewById<EditText>(R.id.etWifiPwd).clearFocus()
        }

        findViewById<TextView>(R.id.tvConnectNetwork).setOnClickListener {
            // Only the SSID must be filled in; an empty password is allowed.
            if(findViewById<EditText>(R.id.etWifiSSID).text.toString().length == 0){

                BambooApplication.mMessageUtils.showMessage(getContext(),"WiFi账号不可为空")
            }else{
                this.showToast("正在获取更新数据")
                // Fetches the upgrade URL first; the BLE connection starts only after the server
                // answers, in onSuccess.
                request(GET_DEVICE_UPGRADE_URL)
            }
        }
    }

    override fun doInBackground(requsetCode: Int): Any? {
        // Returns the server response for GET_DEVICE_UPGRADE_URL, which onSuccess receives as a
        // BaseBean under the same code; other codes give null.
        if(requsetCode == GET_DEVICE_UPGRADE_URL){
            return BambooAction.get(getContext()).GetDeviceUpgradeUrl()
        }

        return null
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)

        if(requestCode == GET_DEVICE_UPGRADE_URL){
            var MAction: BaseBean = result as BaseBean

            // Only a response code of 0 goes on to parse the URL and connect; any other code does
            // nothing here.
            if (MAction.code == 0) {

                val outDeviceUpgradeUrlBean = JSONObject.parseObject<DeviceUpgradeUrlBean>(
                    MAction.data,
                    DeviceUpgradeUrlBean::class.java
                )

                var strUrl = outDeviceUpgradeUrlBean.data.url

                showToast("正在连接设备")

                // Connects to the device stored when the scan matched, so this depends on
                // startScan having found it.
                BleManager.getInstance().connect(BambooApplication.currectBleDevice, object : BleGattCallback() {

                    override fun onStartConnect() {}

                    override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                        BambooApplication.mMessageUtils.showMessage(getContext(),"设备连接失败，请重试")
                    }

                    override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {

                        // The first GATT service is used, with its first characteristic for
                        // notifications and its second for writes; this relies on the device
                        // exposing them in that order.
                        serviceUuid = gatt.services[0].uuid.toString()
                        notifyUuid = gatt.services[0].characteristics[0].uuid.toString()
                        writeUuid = gatt.services[0].characteristics[1].uuid.toString()

                        showToast("开始写入数据")
                        // The write starts only after the UUIDs are set, since WriteWifiToDevice
                        // reads them from the fields.
                        WriteWifiToDevice(strUrl)
                    }

                    override fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {


                    }
                })
            }
        }
    }

    fun showToast(str: String){
        Toast.makeText(getContext(),str,Toast.LENGTH_SHORT).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpgradeProgress(mBambooMsgBean: BambooMsgBean) {


        // Only messages with code "C1006" are handled; the dialog is opened if needed so progress
        // shows even without the earlier BLE success reply.
        if (mBambooMsgBean.code == "C1006") {

            //显示进度条
            val OutDeviceUpgradeProgressBean = JSONObject.parseObject<DeviceUpgradeProgressBean>(
                mBambooMsgBean.data,
                DeviceUpgradeProgressBean::class.java
            )

            if(!vDeviceUpgradeProgressView.getIsShowing()){
                vDeviceUpgradeProgressView.showDeviceUpgradeProgressDialog()
            }

            if(OutDeviceUpgradeProgressBean.result == "success") {

                // The handler passed to updateDone closes the activity when it receives message
                // code 0.
                vDeviceUpgradeProgressView.updateDone(object :Handler(){
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                        if(msg.what == 0){
                            finish()
                        }
                    }
                })
            }else{
                // Progress arrives as "current-total" and is split at the first dash, e.g.
                // "35-120" gives current "35" and total "120".
                var strProgress = OutDeviceUpgradeProgressBean.progress
                var strCurrent = strProgress.subSequence(0, strProgress.indexOf("-")).toString()
                var strTotal = strProgress.subSequence(strProgress.indexOf("-") + 1, strProgress.length).toString()
                vDeviceUpgradeProgressView.updateProgress(strCurrent,strTotal)
            }

            // On success, the upgrade-success callback is also fired on the main thread through a
            // coroutine, separately from the dialog update above.
            if(OutDeviceUpgradeProgressBean.result == "success") {
                GlobalScope.launch(Dispatchers.Main) {
                    UpgradeStatus.onDeviceUpgradeSuccess(true)
                }
            }

        }
    }
}
