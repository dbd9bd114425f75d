/*
 * Pairs a Bluetooth LE device with a WiFi network and then binds it to the user's account. The
 * user enters an SSID and password. The connect button opens a GATT connection to
 * BambooApplication.currectBleDevice. WriteWifiToDevice sends an AES-encrypted JSON frame, and
 * subscriptBleMsg reassembles and decrypts the device's notified reply. On success it calls
 * request(BINDDEVICE), whose result returns through doInBackground and onSuccess. The shared field
 * strLoadingType holds the flow type. It decides which step list showLoadingWithSteps builds,
 * which step indices later code updates, and which result text showSuccess shows. Permission, GPS
 * and Bluetooth checks run from onAttachedToWindow, onRequestPermissionsResult and onResume before
 * BLE is used.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.NewMainActivity
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.BindStepsAdapter
import ai.spirits.bamboo.android.adapters.WifiAdapter
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.BindSteps
import ai.spirits.bamboo.android.bean.DeviceInFamilyBean
import ai.spirits.bamboo.android.expand.INeedSomePermissions
import ai.spirits.bamboo.android.expand.isGpsEnable
import ai.spirits.bamboo.android.utils.BambooAesUtils

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.cyralor.core.async.TokenException

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Screen that drives both first-time pairing ("BindWithPair", or "OnlyBind" when the device is
 * already bound to others) and WiFi re-configuration ("ReConfigWifi", chosen by the intent extra).
 */
class PairWifiActivity : BambooActivity() {

    /**
     * Assigned only in onResume once the location checks pass, so it stays null before that.
     * CheckOrShowPermissionView treats null as "not disabled" through its != false test.
     */
    var mBluetoothAdapter: BluetoothAdapter? = null
    lateinit var mWifiManager: WifiManager

    /**
     * Passed to startActivityForResult when asking the system to turn Bluetooth on. No result
     * handler here reads it.
     */
    internal val REQUEST_ENABLE_BT = 10000
    /**
     * Permission request code that onRequestPermissionsResult matches, so it can re-run the
     * permission walk-through.
     */
    internal val REQUEST_ENABLE_LOCATION = 10001
    /**
     * Request codes handed to request(). doInBackground picks the API call by them and onSuccess
     * picks the UI reaction.
     */
    val ISDEVICEEXIST = 1000
    val BINDDEVICE = 1001

    //服务相关
    var strDeviceVersion = "v1.0"

    //蓝牙相关
    var serviceUuid = ""
    /**
     * Filled in onConnectSuccess from the first service's first characteristic. It stays empty
     * until a connection succeeds, so subscriptBleMsg must not run before that.
     */
    var notifyUuid = ""
    /**
     * The first service's second characteristic. WriteWifiToDevice writes the encrypted frame to
     * it.
     */
    var writeUuid = ""

    /**
     * Buffer that collects notification chunks across onCharacteristicChanged calls until the
     * "#end#" marker arrives. It is cleared after each complete message and after an encoding
     * error.
     */
    var finalMessage = ""
    /**
     * True while the password field is masked. Each tap on ivShowPwd flips it.
     */
    var isPassword = true


    /**
     * Returns true only when both fine and coarse location are granted. It returns false at the
     * first permission that is denied.
     */
    private fun allPermissionsGranted(): Boolean {
        for (permission: String in arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )) {
            val b =
                ContextCompat.checkSelfPermission(baseContext, permission) == PackageManager.PERMISSION_GRANTED
            if (!b) {
                return false
            }
        }
        return true
    }


    /**
     * Lazily created adapter for the scanned WiFi list. It reports a picked SSID through the
     * Handler set in initView.
     */
    private val mWifiAdapter: WifiAdapter by lazy {
        WifiAdapter()
    }

    //加载相关
    var strLoadingType = "BindWithPair"

    /**
     * Holds the progress steps. Indices depend on the flow: BindWithPair has five items, with real
     * steps at 0, 2 and 4 and separators at 1 and 3. OnlyBind has a single step at 0. ReConfigWifi
     * has steps at 0 and 2.
     */
    private val mBindStepsAdapter: BindStepsAdapter by lazy {
        BindStepsAdapter()
    }

    /**
     * Lays out the screen, caches the WifiManager and wires the views before deciding which flow
     * applies.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pair_wifi)
        //获取wifi管理器
        mWifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // Must run before the title is changed below, because it also hides the loading and
        // already-bound overlays.
        initView()

        // Only the presence of the extra counts; its value is never read. Otherwise the server is
        // asked whether the device is bound, and the answer arrives in onSuccess under
        // ISDEVICEEXIST.
        if (intent.hasExtra("ReConfigWifi")) {
            strLoadingType = "ReConfigWifi"
            findViewById<TextView>(R.id.tvTitle).text = "更换小叶精灵WiFi"
        } else {
            request(ISDEVICEEXIST)
        }
    }

    /**
     * Starts the permission walk-through each time the activity's window is attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        CheckOrShowPermissionView()
    }

    /**
     * Stops any scan and tears down the shared BleManager. onResume calls init again if the screen
     * is reopened.
     */
    override fun onDestroy() {
        super.onDestroy()
        BleManager.getInstance().cancelScan()
        BleManager.getInstance().destroy()
    }


    //权限
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // After the location dialog closes, re-runs the check so the next missing item (GPS or
        // Bluetooth) is prompted.
        if (requestCode == REQUEST_ENABLE_LOCATION) {
            CheckOrShowPermissionView()
        }
    }

    /**
     * Hides both overlays and attaches the listeners for back, connect, WiFi list, password toggle
     * and input validation.
     */
    private fun initView(){

        findViewById<ConstraintLayout>(R.id.clLoading).visibility = View.GONE

        findViewById<RelativeLayout>(R.id.rlHasBeenBinded).visibility = View.GONE

        // The back arrow simply finishes the activity.
        findViewById<ImageView>(R.id.ivGoBackAPW).setOnClickListener { finish() }

        // Enabled only when both fields are filled (see checkCanConfiWifi). It shows the step list
        // first, then connects to the device chosen earlier.
        findViewById<TextView>(R.id.tvConnectNetwork).setOnClickListener {
            showLoadingWithSteps()
            //蓝牙连接
            BleManager.getInstance().connect(BambooApplication.currectBleDevice, object : BleGattCallback() {
                override fun onStartConnect() {
                }
                // Temporarily switches strLoadingType to "BleConnectFail" so showSuccess shows the
                // Bluetooth failure text. It then restores the flow type so a retry runs the same
                // flow.
                override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                    val strFlowType = strLoadingType
                    strLoadingType = "BleConnectFail"
                    showSuccess(false)
                    strLoadingType = strFlowType
                }
                // The service and characteristic positions are fixed by index. For example,
                // services[0].characteristics[0] becomes notifyUuid and [1] becomes writeUuid, and
                // only then does WriteWifiToDevice start.
                override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                    serviceUuid = gatt.services[0].uuid.toString()
                    notifyUuid = gatt.services[0].characteristics[0].uuid.toString()
                    writeUuid = gatt.services[0].characteristics[1].uuid.toString()
                    WriteWifiToDevice()
                }
                override fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                }
            })
        }

        // Vertical list for the WiFi scan results, with an 8 px gap under each row from
        // MyItemDecoration.
        var manager = LinearLayoutManager(getContext())
        manager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.rlvWifiList).layoutManager = manager
        findViewById<RecyclerView>(R.id.rlvWifiList).adapter = mWifiAdapter
        findViewById<RecyclerView>(R.id.rlvWifiList).addItemDecoration(MyItemDecoration())

        // WifiAdapter posts what == 1 with the chosen SSID in obj. The SSID fills the field, which
        // fires the SSID watcher, and the list closes.
        mWifiAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if(msg.what == 1){
                    val strSSID = msg.obj.toString()
                    findViewById<EditText>(R.id.etWifiSSID).setText(strSSID)
                    findViewById<LinearLayout>(R.id.llWifiList).visibility = View.GONE
                }
            }
        })

        // Swaps between masked and visible text and the matching icon. Clearing focus drops the
        // cursor from the field after the switch.
        findViewById<ImageView>(R.id.ivShowPwd).setOnClickListener(View.OnClickListener {
            isPassword = !isPassword;//取反
            if(isPassword){
                findViewById<EditText>(R.id.etWifiPwd).transformationMethod = PasswordTransformationMethod.getInstance()
                findViewById<ImageView>(R.id.ivShowPwd).setBackgroundResource(R.drawable.mimabukejianbtn)
            } else {
                findViewById<EditText>(R.id.etWifiPwd).transformationMethod = HideReturnsTransformationMethod.getInstance()
                findViewById<ImageView>(R.id.ivShowPwd).setBackgroundResource(R.drawable.pwkejianicon)
            }
            //取消密码框焦点
            findViewById<EditText>(R.id.etWifiPwd).clearFocus()
        })


        // Re-validates the button on every SSID change and warns when the name looks like a 5 GHz
        // network.
        findViewById<EditText>(R.id.etWifiSSID).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
            override fun afterTextChanged(s: Editable?) {
                checkCanConfiWifi()
                // Lower-casing makes the check case-insensitive. For example, "Home_5G" becomes
                // "home_5g", which contains "_5g", so the hint is shown; "Home" hides it.
                val strSSID = findViewById<EditText>(R.id.etWifiSSID).text.toString().toLowerCase(Locale.ROOT)
                if(strSSID.contains("_5g")){
                    findViewById<TextView>(R.id.tvHint).text = "当前手机连接的WiFi“" + findViewById<EditText>(R.id.etWifiSSID).text +"”可能是5GHz WiFi，\n请切换到2.4GHz WiFi，否则小叶精灵设备无法联网绑定"
                    findViewById<TextView>(R.id.tvHint).visibility = View.VISIBLE
                }else{
                    findViewById<TextView>(R.id.tvHint).visibility = View.GONE
                }
            }

        })


        // Only the button state depends on the password. An empty password keeps the connect
        // button disabled.
        findViewById<EditText>(R.id.etWifiPwd).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
            override fun afterTextChanged(s: Editable?) {
                checkCanConfiWifi()
            }
        })


        // Shows the list only when WiFi is fully enabled. The intermediate enabling and disabling
        // states do nothing.
        findViewById<TextView>(R.id.tvChooseWifi).setOnClickListener {
            if(mWifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED){
                // scanResults returns the system's most recent scan; this code starts no new scan.
                val wifiList = mWifiManager.scanResults as ArrayList<ScanResult>
                mWifiAdapter.addAllData(wifiList)
                findViewById<LinearLayout>(R.id.llWifiList).visibility = View.VISIBLE
            } else if(mWifiManager.wifiState == WifiManager.WIFI_STATE_DISABLED){
                // The dialog's handler receives what == 1 when the user accepts.
                BambooApplication.mMessageUtils.showMessageWithCancel(getContext(), "“小叶精灵”想要打开您的WLAN开关\n用于发现附近的WiFi列表", "立即开启", "取消", object : Handler() {
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                        if(msg.what == 1){
                            // From API 29 apps can no longer switch WiFi on directly, so the
                            // connectivity settings panel is opened instead. Older versions set
                            // isWifiEnabled.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                val intent = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                                startActivityForResult(intent, 0)
                            } else {
                                // 以前版本，直接使用 wifi 管理器打开wifi即可
                                mWifiManager.isWifiEnabled = true;
                            }
                        }
                    }
                })
            }
        }
    }


    /**
     * Sets up Bluetooth and BleManager when location is usable, then refreshes the SSID field from
     * the current connection.
     */
    override fun onResume() {
        super.onResume()
        // Passes if either the permissions are granted or GPS is on.
        if (allPermissionsGranted() || isGpsEnable(this)) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

            // A null default adapter means the phone has no Bluetooth, so BLE setup is skipped.
            if (mBluetoothAdapter == null) {
                BambooApplication.mMessageUtils.showMessage(getContext(), "您的手机并不支持蓝牙")
                return
            } else if (!mBluetoothAdapter!!.isEnabled) {
                // This handler reacts to any message from the dialog and launches the system
                // enable-Bluetooth request. BleManager initialisation below still runs while
                // Bluetooth is off.
                BambooApplication.mMessageUtils.showMessage(getContext(), "“小叶精灵”想要开启您的蓝牙功能", "用于小叶精灵设备蓝牙配网", "立即开启", object : Handler() {
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                        startActivityForResult(intent, REQUEST_ENABLE_BT)
                    }
                })
            }
            //初始化Ble
            BleManager.getInstance().init(application)
            // One reconnect attempt after 5000 ms and a 5000 ms operation timeout. Writes are
            // split into 20-byte packets, which is why onWriteSuccess reports current/total per
            // packet.
            BleManager.getInstance()
                    .enableLog(true)
                    .setReConnectCount(1, 5000)
                    .setSplitWriteNum(20)
                    .setOperateTimeout(5000)
        }

        //wifi相关
        val wifiManager = getContext()!!.getSystemService(WIFI_SERVICE) as WifiManager
        // The system wraps the SSID in quotes, for example "\"Home\"" becomes Home. Without
        // location access it returns "<unknown ssid>", which is replaced by an empty field.
        val info = wifiManager.connectionInfo
        val strWifiSSID = if(info != null){
            if(info.ssid.contains("\"")) info.ssid.replace("\"", "")
            else info.ssid
        } else {
            ""
        }

        // Runs on every resume, so it overwrites an SSID picked from the list earlier. Setting the
        // text also triggers checkCanConfiWifi.
        findViewById<EditText>(R.id.etWifiSSID).setText(if(strWifiSSID == "<unknown ssid>") "" else strWifiSSID)
    }


    /**
     * Returns at once when location permission, GPS and Bluetooth are all ready; a null adapter
     * counts as ready. Otherwise it shows the INeedSomePermissions overlay on clRoot. Each tap
     * that sends what == 1 prompts only the first missing item, in the order location permission,
     * GPS, Bluetooth.
     */
    private fun CheckOrShowPermissionView() {
        //首先开启权限,再处理蓝牙再获取数据
        if(allPermissionsGranted() && isGpsEnable(this) && mBluetoothAdapter?.isEnabled != false){
            return
        }else{
            INeedSomePermissions(getContext()!!,findViewById<ConstraintLayout>(R.id.clRoot),object : Handler(){
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    if (msg.what==1){
                        if (!allPermissionsGranted()) {
                            BambooApplication.mMessageUtils.showMessage(getContext(), "“小叶精灵”想获取您的位置信息", "基于位置发现蓝牙列表，用于查找附近的小叶精灵", "同意获取", object : Handler() {
                                override fun handleMessage(msg: Message) {
                                    super.handleMessage(msg)
                                    // The answer comes back in onRequestPermissionsResult with
                                    // REQUEST_ENABLE_LOCATION, which calls this method again.
                                    ActivityCompat.requestPermissions(this@PairWifiActivity, arrayOf(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                    ), REQUEST_ENABLE_LOCATION)
                                }
                            })
                        } else {
                            //判断GPS是否打开
                            if (!this@PairWifiActivity.isGpsEnable(getContext()!!)) {
                                BambooApplication.mMessageUtils.showMessage(getContext(), "“小叶精灵”想要打开您的位置信息开关", "基于位置发现蓝牙列表，用于查找附近的小叶精灵", "立即开启", object : Handler() {
                                    override fun handleMessage(msg: Message) {
                                        super.handleMessage(msg)
                                        // NEW_TASK is added because the settings screen is started
                                        // through getContext() rather than the activity.
                                        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        getContext()!!.startActivity(intent)
                                    }
                                })
                                // Stops here so the Bluetooth prompt waits until GPS is on.
                                return
                            } else {
                                if (mBluetoothAdapter?.isEnabled == false) {
                                    BambooApplication.mMessageUtils.showMessage(getContext(), "“小叶精灵”想要开启您的蓝牙功能", "用于小叶精灵设备蓝牙配网", "立即开启", object : Handler() {
                                        override fun handleMessage(msg: Message) {
                                            super.handleMessage(msg)
                                            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                                            startActivityForResult(intent, REQUEST_ENABLE_BT)
                                        }
                                    })
                                }
                            }
                        }
                    }
                }
            })
        }
    }


    /**
     * Enables the connect button and switches its background only when both SSID and password are
     * non-empty. Otherwise it disables the button and greys it out.
     */
    fun checkCanConfiWifi(){
        if(findViewById<EditText>(R.id.etWifiPwd).text.isNotEmpty() && findViewById<EditText>(R.id.etWifiSSID).text.isNotEmpty()){
            findViewById<TextView>(R.id.tvConnectNetwork).isEnabled = true
            findViewById<TextView>(R.id.tvConnectNetwork).setBackgroundResource(R.drawable.shape_round_alert_known)
        } else {
            findViewById<TextView>(R.id.tvConnectNetwork).isEnabled = false
            findViewById<TextView>(R.id.tvConnectNetwork).setBackgroundResource(R.drawable.shape_round_button_disable)
        }
    }

    /**
     * Builds {"code":"C3001","data":{"ssid","pwd","devId"}}, where devId is the MAC without colons
     * (AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF). The same colon-free MAC is the AES key. The
     * ciphertext is framed as "#cgxy#" + cipher + "#end#" and written to writeUuid.
     */
    fun WriteWifiToDevice(){
        val strWifiSSID = findViewById<EditText>(R.id.etWifiSSID).text
        val strWifiPwd = findViewById<EditText>(R.id.etWifiPwd).text

        //------------------WIFI信息---------------------------
        val outJsonConfiWifi = JSONObject()
        outJsonConfiWifi["ssid"] = strWifiSSID
        outJsonConfiWifi["pwd"] = strWifiPwd
        outJsonConfiWifi["devId"] = BambooApplication.currectBleDevice.mac.replace(":","")

        val outSendObj = JSONObject()
        outSendObj["code"] = "C3001"
        outSendObj["data"] = outJsonConfiWifi
        val strOutSendText = outSendObj.toString()

        //结束符
        val strEnd = "#end#"
        // The device uses these start and end markers to find a whole frame. subscriptBleMsg
        // strips the same markers from the reply.
        val codeAES = "#cgxy#" + BambooAesUtils.encode(strOutSendText, BambooApplication.currectBleDevice.mac.replace(":","")) + strEnd
        val bOutAES = codeAES.toByteArray()

        BleManager.getInstance().write(BambooApplication.currectBleDevice, serviceUuid,  writeUuid,  bOutAES, object : BleWriteCallback(){
            // Marks the first step as failed and shows the failure screen for the current flow.
            override fun onWriteFailure(exception: BleException) {
                Log.i("WriteLog", "write failed")
                mBindStepsAdapter.getAllData()[0].iStatus = -1
                mBindStepsAdapter.notifyItemChanged(0)
                showSuccess(false)
            }
            // Called once per 20-byte packet. Only the last one (current == total) marks step 0
            // done and starts listening for the reply.
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                Log.i("WriteLog", "Current:$current,Total:$total")
                if(current == total){
                    // The step list is empty if showLoadingWithSteps did not run, so index 0 is
                    // guarded here.
                    if(mBindStepsAdapter.getAllData().isNotEmpty()){
                        mBindStepsAdapter.getAllData()[0].iStatus = 1
                        mBindStepsAdapter.notifyItemChanged(0)
                    }
                    subscriptBleMsg()
                }
            }
        })
    }


    /**
     * Subscribes to notifyUuid only after the whole frame has been written, then rebuilds the
     * reply in finalMessage.
     */
    fun subscriptBleMsg(){
        BleManager.getInstance().notify(BambooApplication.currectBleDevice, serviceUuid, notifyUuid, object : BleNotifyCallback() {
            override fun onNotifySuccess() {
            }
            override fun onNotifyFailure(exception: BleException) {
                Log.i("Ble", exception.description)
                showSuccess(false)
            }
            override fun onCharacteristicChanged(data: ByteArray) {
                // Any incoming chunk hides the progress bubble.
                hideProgressBubble()

                try {
                    data.copyOfRange(0, data.size - 1)
                    // Chunks are appended as text until the end marker arrives, because one reply
                    // can span several notifications.
                    finalMessage += String(data)

                    // Once "#end#" appears, markers, newlines and tabs are removed. What remains
                    // is decrypted with the colon-free MAC and parsed as JSON with a string
                    // "success" field.
                    if (finalMessage.contains("#end#")) {
                        finalMessage = finalMessage.replace("#end#", "");
                        finalMessage = finalMessage.replace("#cgxy#", "");//去头标记
                        finalMessage = finalMessage.replace("\n", "");
                        finalMessage = finalMessage.replace("\t", "");
                        finalMessage = BambooAesUtils.decode(finalMessage, BambooApplication.currectBleDevice.mac.replace(":",""))
                        val result = JSONObject.parseObject(finalMessage)
                        val strCode = result.getString("success")
                        if(strCode == "true"){
                            //存储
                            val dataObj = JSONObject.parseObject(result.get("data").toString())
                            println(dataObj.toString())
                            strDeviceVersion = dataObj.getString("version")
                            // In BindWithPair, step 2 ("start networking") is marked done and
                            // binding continues on the server. ReConfigWifi ends here with
                            // success.
                            if(strLoadingType == "BindWithPair"){
                                mBindStepsAdapter.getAllData()[2].iStatus = 1
                                mBindStepsAdapter.notifyItemChanged(2)
                                request(BINDDEVICE)
                            } else if (strLoadingType == "ReConfigWifi") {
                                mBindStepsAdapter.getAllData()[2].iStatus = 1
                                mBindStepsAdapter.notifyItemChanged(2)
                                showSuccess(true)
                            }
                        } else if(strCode == "false"){
                            if(strLoadingType == "BindWithPair"){
                                mBindStepsAdapter.getAllData()[2].iStatus = -1
                                mBindStepsAdapter.notifyItemChanged(2)
                                showSuccess(false)
                            } else if (strLoadingType == "ReConfigWifi") {
                                mBindStepsAdapter.getAllData()[2].iStatus = -1
                                mBindStepsAdapter.notifyItemChanged(2)
                                showSuccess(false)
                            }
                        }
                        // Resets the buffer so the next reply starts empty.
                        finalMessage = ""
                    }
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                    finalMessage = ""
                }
            }
        })
    }


    //接口相关
    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {
        // ISDEVICEEXIST sends the colon-free MAC. BINDDEVICE sends both MAC forms plus
        // strDeviceVersion, which is filled from the device reply first. Other codes defer to the
        // base class and return null.
        if (requsetCode==ISDEVICEEXIST){
            return BambooAction.get(getContext()!!).IsDeviceExists(BambooApplication.currectBleDevice.mac.replace(":",""))
        }else if (requsetCode==BINDDEVICE){
            return BambooAction.get(getContext()!!).BindDevice(
                BambooApplication.currectBleDevice.mac.replace(":",""),
                BambooApplication.currectBleDevice.mac,
                strDeviceVersion
            )
        }
        super.doInBackground(requsetCode)
        return null
    }

    /**
     * A null result is ignored. For BINDDEVICE the device is first added through checkDevInVMList,
     * and then the step for the current flow is updated.
     */
    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        if(result == null){
            return
        }
        if (requestCode==BINDDEVICE){
            val deviceInFamilyBean = DeviceInFamilyBean()
            deviceInFamilyBean.deviceNo = BambooApplication.currectBleDevice.mac.replace(":","")
            BambooApplication.checkDevInVMList(deviceInFamilyBean)
            val baseBean = result as BaseBean

            // OnlyBind tracks its single step at index 0. On code 0 it marks the step done and
            // waits 2 s on the main thread so the finished step is visible before the result
            // screen.
            if(strLoadingType == "OnlyBind"){
                if(baseBean.code==0){
                    GlobalScope.launch (Dispatchers.Main){
                        mBindStepsAdapter.getAllData()[0].iStatus = 1
                        mBindStepsAdapter.notifyItemChanged(0)
                        delay(2000)
                        showSuccess(true)
                    }
                } else {
                    mBindStepsAdapter.getAllData()[0].iStatus = -1
                    mBindStepsAdapter.notifyItemChanged(0)
                    showSuccess(false)
                }
            } else if(strLoadingType == "BindWithPair"){
                if(baseBean.code==0){
                    GlobalScope.launch (Dispatchers.Main){
                        mBindStepsAdapter.getAllData()[4].iStatus = 1
                        mBindStepsAdapter.notifyItemChanged(4)
                        delay(2000)
                        showSuccess(true)
                    }
                } else {
                    mBindStepsAdapter.getAllData()[4].iStatus = -1
                    mBindStepsAdapter.notifyItemChanged(4)
                    showSuccess(false)
                }
            }
            // Runs whatever the bind code was.
            refreshDevice()
        }else if (requestCode==ISDEVICEEXIST){
            val baseBean = result as BaseBean
            // Code 0 and 3 hide the overlay and only set the hint text. Code 1 selects
            // BindWithPair. Code 2 shows the overlay without a bind button, saying the bind limit
            // is reached. Code 4 offers "continue binding", which switches to OnlyBind and skips
            // the WiFi steps.
            when(baseBean.code){
                0->{
                    findViewById<RelativeLayout>(R.id.rlHasBeenBinded).visibility = View.GONE
                    findViewById<TextView>(R.id.tvBeenBindedHint).text = baseBean.msg
                }
                1->{
                    findViewById<RelativeLayout>(R.id.rlHasBeenBinded).visibility = View.GONE
                    strLoadingType = "BindWithPair"
                }
                2->{
                    findViewById<RelativeLayout>(R.id.rlHasBeenBinded).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvBind).visibility = View.GONE
                    findViewById<TextView>(R.id.tvBeenBindedHint).text = "已达绑定人数上限，请返回重新选择小叶精灵设备"
                }
                3->{
                    findViewById<RelativeLayout>(R.id.rlHasBeenBinded).visibility = View.GONE
                    findViewById<TextView>(R.id.tvBeenBindedHint).text = baseBean.msg
                }
                4->{
                    findViewById<RelativeLayout>(R.id.rlHasBeenBinded).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvBeenBindedHint).text = Html.fromHtml("<font color=#888888 size=10>这台设备已被</font><font color=#41197F size=6>他人</font><font color=#888888 size=10>绑定</font>")
                    findViewById<TextView>(R.id.tvBind).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvBind).text = "继续绑定"
                    findViewById<TextView>(R.id.tvBind).setOnClickListener {
                        strLoadingType = "OnlyBind"
                        showLoadingWithSteps()
                        request(BINDDEVICE)
                    }
                }
            }
        }
    }


    /**
     * Shows the loading overlay and resets the step list for the current flow. Any other flow
     * value, such as "BleConnectFail", keeps the previous list.
     */
    private fun showLoadingWithSteps(){
        findViewById<ConstraintLayout>(R.id.clLoading).visibility = View.VISIBLE

        val manager = LinearLayoutManager(getContext())
        manager.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.rlvBindSteps).layoutManager = manager
        findViewById<RecyclerView>(R.id.rlvBindSteps).adapter = mBindStepsAdapter
        findViewById<RecyclerView>(R.id.rlvBindSteps).visibility = View.VISIBLE

        when(strLoadingType){
            "BindWithPair"->{
                findViewById<ImageView>(R.id.ivLoadingIcon).background = getDrawable(R.drawable.bangdingzhuanzhuimg)
                val allSteps = ArrayList<BindSteps>()
                allSteps.add(BindSteps("准备联网"))
                // "------" items are separators, so real steps sit at even indices.
                allSteps.add(BindSteps("------"))
                allSteps.add(BindSteps("开始联网"))
                allSteps.add(BindSteps("------"))
                allSteps.add(BindSteps("绑定小叶精灵"))
                mBindStepsAdapter.setAllData(allSteps)
            }
            "OnlyBind"->{
                findViewById<ImageView>(R.id.ivLoadingIcon).background = getDrawable(R.drawable.bangdingzhuanzhuimg)
                val allSteps = ArrayList<BindSteps>()
                allSteps.add(BindSteps("绑定小叶精灵"))
                mBindStepsAdapter.setAllData(allSteps)
            }
            "ReConfigWifi"->{
                findViewById<ImageView>(R.id.ivLoadingIcon).background = getDrawable(R.drawable.lianwangimg)
                val allSteps = ArrayList<BindSteps>()
                allSteps.add(BindSteps("准备联网"))
                allSteps.add(BindSteps("------"))
                allSteps.add(BindSteps("开始联网"))
                mBindStepsAdapter.setAllData(allSteps)
            }
        }
    }

    /**
     * Hides the loading overlay.
     */
    private fun hideLoading(){
        findViewById<ConstraintLayout>(R.id.clLoading).visibility = View.GONE
    }



    /**
     * Shows the result panel in place of the step row. The icon, text and confirm action depend on
     * bSuccess and strLoadingType, so strLoadingType must be set correctly before the call.
     */
    internal fun showSuccess(bSuccess:Boolean){
        findViewById<LinearLayout>(R.id.llOperateContent).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvBindResult).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rlvBindSteps).visibility = View.GONE

        if(bSuccess){
            if(strLoadingType == "BindWithPair" || strLoadingType == "OnlyBind"){

                findViewById<ImageView>(R.id.ivLoadingIcon).background = getDrawable(R.drawable.bangdingchenggongimg)

                // Only BindWithPair offers a confirm button, which opens AddChildActivity with the
                // colon-free MAC as deviceNo and closes this screen. OnlyBind hides it, leaving
                // only tvBackHome.
                if(strLoadingType == "BindWithPair"){
                    findViewById<TextView>(R.id.tvBindResult).text = "您已成功绑定小叶精灵，添加小主人信息后，\n就可以正常使用啦~"
                    findViewById<TextView>(R.id.tvConform).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvConform).setOnClickListener(View.OnClickListener {
                        findViewById<LinearLayout>(R.id.llOperateContent).visibility = View.GONE
                        var intent = Intent(getContext(), AddChildActivity::class.java)
                        intent.putExtra("deviceNo",BambooApplication.currectBleDevice.mac.replace(":",""))
                        startActivity(intent)
                        finish()
                    })
                } else if(strLoadingType == "OnlyBind"){
                    findViewById<TextView>(R.id.tvBindResult).text = "您已成功绑定小叶精灵"
                    findViewById<TextView>(R.id.tvConform).visibility = View.GONE
                }
            } else if(strLoadingType == "ReConfigWifi"){
                findViewById<ImageView>(R.id.ivLoadingIcon).background = getDrawable(R.drawable.bangdingchenggongimg)
                findViewById<TextView>(R.id.tvBindResult).text = "您已成功更换WiFi"
                findViewById<TextView>(R.id.tvBackHome).visibility = View.GONE
                findViewById<TextView>(R.id.tvConform).text = "回到首页"
                findViewById<TextView>(R.id.tvConform).background = getDrawable(R.drawable.shape_round_alert_known)
                findViewById<TextView>(R.id.tvConform).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.tvConform).setOnClickListener(View.OnClickListener {
                    backToHomePage()
                })
            }
        } else {
            // The BLE failure's confirm button only hides the result panel, so the user stays on
            // this screen and can tap connect again.
            if(strLoadingType == "BleConnectFail"){
                findViewById<ImageView>(R.id.ivLoadingIcon).background = getDrawable(R.drawable.bangdingshibaiimg)
                findViewById<TextView>(R.id.tvBindResult).text = "更换小叶精灵WiFi失败，请将手机靠近小叶精灵，并将其断电重启"
                findViewById<TextView>(R.id.tvBackHome).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvConform).setOnClickListener(View.OnClickListener {
                    findViewById<LinearLayout>(R.id.llOperateContent).visibility = View.GONE
                    findViewById<TextView>(R.id.tvBindResult).visibility = View.GONE
                })
            } else if (strLoadingType == "BindWithPair") {
                findViewById<ImageView>(R.id.ivLoadingIcon).background = getDrawable(R.drawable.bangdingshibaiimg)
                findViewById<TextView>(R.id.tvBindResult).text = "绑定小叶精灵失败，请将小叶精灵断电重启，再检查网络是否正常，WiFi账号、密码是否填写正确"
                // BindWithPair failure sends the user back to the device search screen without
                // finishing this one.
                findViewById<TextView>(R.id.tvConform).setOnClickListener(View.OnClickListener {
                    startActivity(Intent(getContext(), SearchDeviceActivity::class.java))
                })
            } else if (strLoadingType == "ReConfigWifi") {
                findViewById<ImageView>(R.id.ivLoadingIcon).background = getDrawable(R.drawable.bangdingshibaiimg)
                findViewById<TextView>(R.id.tvBindResult).text = "更换小叶精灵WiFi失败，请检查网络是否正常，WiFi账号、密码是否填写正确"
                findViewById<TextView>(R.id.tvBackHome).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvConform).text = "重新联网"
                findViewById<TextView>(R.id.tvConform).setOnClickListener(View.OnClickListener {
                    findViewById<LinearLayout>(R.id.llOperateContent).visibility = View.GONE
                    findViewById<TextView>(R.id.tvBindResult).visibility = View.GONE
                    finish()
                })
            }
        }

        // Set in every case, so tvBackHome always returns home whenever it is visible.
        findViewById<TextView>(R.id.tvBackHome).setOnClickListener(View.OnClickListener {
            findViewById<LinearLayout>(R.id.llOperateContent).visibility = View.GONE
            backToHomePage()
        })
    }


    /**
     * Opens the main screen on fragment index 0. This activity is not finished here.
     */
    fun backToHomePage(){
        val intent = Intent(getContext(), NewMainActivity::class.java)
        intent.putExtra("switchFragment", 0)
        startActivity(intent)
    }



    /**
     * Adds 8 px of bottom spacing under each row of the WiFi list.
     */
    class MyItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
            outRect.set(0, 0, 0, 8)
        }
    }
}
