/*
 * Lists the user's devices from the server, unbinds them, and pairs a new device over Bluetooth
 * LE. Pairing works in this order: scan for a device by name, connect, take the UUIDs from its
 * first GATT service, and ask the server whether the device exists. Then write the Wi‑Fi
 * credentials in framed packets, collect the notification reply until its end marker, and bind the
 * device on the server. Each server call is started with request(code), mapped to a BambooAction
 * method in doInBackground and handled in onSuccess. The string fields hold the ids those calls
 * read, so they must be set before the matching request is made.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.DeviceInFamilyAdapter
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.DeviceInFamilyBean
import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.cyralor.core.utils.LocalStoreUtils
import kotlinx.android.synthetic.main.activity_bind_device.*
import java.io.UnsupportedEncodingException

class BindDeviceActivity : BambooActivity() {

    /**
     * Device chosen during the scan. It is never cleared, so a later scan replaces it only with a
     * match whose rssi is higher, for example -60 over -75.
     */
    var currectDevice: BleDevice? = null
    /**
     * Set to true once the last Wi‑Fi packet is written, so the end of a scan does not hide the
     * progress bubble. Any notification from the device sets it back to false.
     */
    var isConnectWifi   = false
    /**
     * Tracks whether the Wi‑Fi panel is showing, which decides whether back closes the panel or
     * the activity.
     */
    var isShowConfigWifi = false
    var mBluetoothAdapter: BluetoothAdapter? = null
    private val REQUEST_ENABLE_BT = 10000
    /**
     * Keeps the enable-Bluetooth prompt to one showing per activity instance, because onResume
     * runs again when the prompt returns.
     */
    private var isEnableBtRequested = false
    private val REQUEST_ENABLE_LOCATION = 10001
    /**
     * Request codes passed to request and dispatched back through doInBackground and onSuccess.
     */
    val BINDDEVICE = 1001
    val UNBINDDEVICE = 1002
    val MYDEVICELIST = 1003
    val ISDEVICEEXIST = 1004
    val UNBINDDEVICENCHILDREN = 1005
    /**
     * Only ever set to true, so after the first match it stays true for every later scan in this
     * activity.
     */
    var bReachDevice = false

    /**
     * Filled in onConnectSuccess and used by the notify and write calls. They stay empty until a
     * connection succeeds.
     */
    var serviceUuid = ""
    var notifyUuid = ""
    var writeUuid = ""
    /**
     * Collects notification chunks until the end marker arrives. It is cleared after each parsed
     * reply and after any parse error.
     */
    var finalMessage = ""
    /**
     * Set from the MAC on connect, replaced by the deviceId the device reports, or set from a
     * tapped list row. ISDEVICEEXIST and BINDDEVICE read it, and a successful bind stores it
     * locally.
     */
    var strDeviceNo = ""
    var strDevVer = ""
    var strDeviceMacNo = ""
    var isPassword = true
    /**
     * Server id of the device to unbind. UNBINDDEVICENCHILDREN reuses it after UNBINDDEVICE fails.
     */
    var strUnbindDevId = ""
    /**
     * Returns false at the first missing permission, so both fine and coarse location must be
     * granted.
     */
    private fun allPermissionsGranted(): Boolean {
        for (permission in arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (!(ContextCompat.checkSelfPermission(baseContext, permission) == PackageManager.PERMISSION_GRANTED)) {
                return false
            }
        }
        return true
    }
    /**
     * With permissions granted it goes straight to the Bluetooth and GPS checks. Otherwise a
     * dialog explains the need, and its handler asks for permissions, whose answer arrives in
     * onRequestPermissionsResult. The device list is fetched either way.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_device)
        if (allPermissionsGranted()) {
            checkSupportBluetooth()
        } else {
            BambooApplication.mMessageUtils.showMessage(getContext(),
                "软件需要您的定位权限才能使用蓝牙","好的",object :Handler(){
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                        ActivityCompat.requestPermissions(this@BindDeviceActivity,
                            arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_COARSE_LOCATION),REQUEST_ENABLE_LOCATION)
                    }
                })
        }
        initView()
        showProgressBubble(getContext())
        request(MYDEVICELIST)
    }

    override fun onResume() {
        super.onResume()
        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // A null default adapter means the phone has no Bluetooth. Returning here also skips
        // filling the Wi‑Fi name.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "您的手机并不支持蓝牙", Toast.LENGTH_LONG).show()
            return
        } else {
            if (!mBluetoothAdapter!!.isEnabled && !isEnableBtRequested) {
                isEnableBtRequested = true
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
            }
        }
        //Get WifiSSID
        val mWifiManager: WifiManager = getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The platform reports the SSID in quotes, so a value of "Home" with quotes becomes Home.
        // A value containing the unknown-ssid placeholder becomes an empty field.
        val connectionInfo = mWifiManager.connectionInfo
        if (connectionInfo != null) {
            var strSSID = connectionInfo.ssid
            if (strSSID.contains("unknown ssid")){
                strSSID = ""
            }
            if (strSSID.contains("\"")){
                strSSID = strSSID.replace("\"","")
                etWifiSSID.setText(strSSID)

            }else{
                etWifiSSID.setText(strSSID)
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Releases the BLE manager this activity set up in initView, along with its scans and
        // connections.
        BleManager.getInstance().destroy()
    }

    /**
     * Sets up the BLE manager: one reconnect after 5000 ms, writes split into 20-byte packets, a
     * 10 s connect timeout and a 5 s operation timeout. The packet split is why the write callback
     * reports current and total.
     */
    private fun initView() {
        // 蓝牙初始化
        BleManager.getInstance().init(application)
        BleManager.getInstance().enableLog(true)
            .setReConnectCount(1, 5000)
            .setSplitWriteNum(20)
            .setConnectOverTime(10000)
            .setOperateTimeout(5000)
        ivGoBackAMDA.setOnClickListener { canGoBack() }
        // Starts a scan right away while switching from the device list to the Wi‑Fi panel.
        llAddDevice.setOnClickListener{
            ConfigDeviceWifi()
            rlvDeviceList.visibility = View.GONE
            llAddDevice.visibility = View.GONE
            llConfigWifiContent.visibility = View.VISIBLE
            isShowConfigWifi = true
            tvTitle.text = "添加设备"
        }
        // Toggles between masked and plain password text and swaps the eye icon to match.
        ivShowPwd.setOnClickListener {
            isPassword = !isPassword
            if (isPassword) {
                etWifiPwd.transformationMethod = PasswordTransformationMethod.getInstance()
                ivShowPwd.setBackgroundResource(R.drawable.mimabukejianbtn)
            } else {
                etWifiPwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
                ivShowPwd.setBackgroundResource(R.drawable.pwkejianicon)
            }
            etWifiPwd.clearFocus()
        }
        // Both watchers re-check the connect button after every edit to the SSID or password.
        etWifiSSID.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkCanConfiWifi()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {


            }
        })
        etWifiPwd.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkCanConfiWifi()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {


            }
        })
        // The hint text doubles as a retry button that scans again.
        tvHint.setOnClickListener {
            ConfigDeviceWifi()
        }
        tvConnectNetwork.setOnClickListener{
            WriteWifiToDevice()
        }
        val rlvLayoutManager = LinearLayoutManager(getContext())
        rlvLayoutManager.orientation = LinearLayoutManager.VERTICAL
        rlvDeviceList.layoutManager = rlvLayoutManager
        rlvDeviceList.adapter = mDeviceInFamilyAdapter
        rlvDeviceList.addItemDecoration(MyItemDecoration())
        // what 1 asks for confirmation and then unbinds. what 2 only records the row's id and
        // number, with no server call.
        mDeviceInFamilyAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    1 -> {
                        // 解绑设备
                        val dev = msg.obj as DeviceInFamilyBean
                        BambooApplication.mMessageUtils.showMessageWithCancel(getContext(),"是否确认解绑设备？","删了他","我点错了",object :Handler(){
                            override fun handleMessage(msg: Message) {
                                super.handleMessage(msg)
                                if (msg.what == 1){
                                    strUnbindDevId = dev.id.toString()
                                    strDeviceNo = dev.deviceNo.toString()
                                    request(UNBINDDEVICE)
                                }
                            }
                        })
                    }
                    2 ->{
                        val dev = msg.obj as DeviceInFamilyBean
                        strUnbindDevId = dev.id.toString()
                        strDeviceNo = dev.deviceNo.toString()
                    }
                }
            }
        })
    }

    private val mDeviceInFamilyAdapter by lazy { DeviceInFamilyAdapter() }
    /**
     * Runs each code's server call using the field values current at that moment. Unknown codes go
     * to the base class and yield null.
     */
    override fun doInBackground(requsetCode: Int): Any? {
        if (requsetCode == ISDEVICEEXIST) {
            return BambooAction.get(getContext()!!).IsDeviceExists(strDeviceNo)
        } else if (requsetCode == MYDEVICELIST) {
            return BambooAction.get(getContext()!!).MyDeviceList()
        } else if (requsetCode == UNBINDDEVICE) {
            return BambooAction.get(getContext()!!).UnBindDevice(strUnbindDevId)
        } else if (requsetCode == BINDDEVICE) {
            return BambooAction.get(getContext()!!).BindDevice(strDeviceNo, strDeviceMacNo, strDevVer)
        }  else if (requsetCode == UNBINDDEVICENCHILDREN) {
            return BambooAction.get(getContext()!!).UnbindDeviceNChildren(strUnbindDevId)
        }
        super.doInBackground(requsetCode)
        return null
    }

    /**
     * A null result only hides the bubble. Each branch then decides whether to reload the list and
     * refresh devices.
     */
    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        hideProgressBubble()
        if (result == null) return
        // On code 0 the stored id is cleared and the list is reloaded. The server's message is
        // shown in both outcomes.
        if (requestCode == UNBINDDEVICENCHILDREN){
            val bean = result as BaseBean
            if (bean.code == 0) {
                strUnbindDevId = ""
                BambooApplication.mMessageUtils.showMessage(getContext(), bean.msg)
                request(MYDEVICELIST)
                refreshDevice()
            } else {
                BambooApplication.mMessageUtils.showMessage(getContext(), bean.msg)
            }
            refreshTopic()
        }else if (requestCode == ISDEVICEEXIST) {
            val bean = result as BaseBean
            if (bean.code == 0) {
                request(MYDEVICELIST)
                refreshDevice()
                BambooApplication.mMessageUtils.showMessage(getContext(), bean.msg, "确定",this)
            }
        }else if (requestCode == MYDEVICELIST) {
            // A non-empty list is added to the adapter and an empty one clears it. The data must
            // parse to a list, because list!! throws on null.
            val list = JSONObject.parseArray((result as BaseBean).data, DeviceInFamilyBean::class.java) as ArrayList<DeviceInFamilyBean>?
            if (!list!!.isEmpty()) {
                mDeviceInFamilyAdapter.addAll(list)
            } else {
                mDeviceInFamilyAdapter.clearData()
            }
        } else if (requestCode == UNBINDDEVICE) {
            hideProgressBubble()
            val bean = result as BaseBean
            // Any non-zero code is treated as the case where the user is the last family member.
            // The confirmation then starts UNBINDDEVICENCHILDREN for the same stored id.
            if (bean.code == 0) {
                request(MYDEVICELIST)
                refreshDevice()
            } else {
                BambooApplication.mMessageUtils.showMessageWithCancel(getContext(), "<font color=#888888 size=10>检测到您是当前设备中最后一位家庭成员，是否确定解绑设备并删除设备下小主人全部数据</font><br /><font color=#F65528 size=6>小主人数据删除后不可恢复，后续无法进行数据迁移，请谨慎操作</font>", "解绑并删除信息", "取消", object : Handler() {
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                        if (msg.what == 1) {
                            showProgressBubble(getContext())
                            request(UNBINDDEVICENCHILDREN)
                        }
                    }
                })
            }
            refreshTopic()
        } else if (requestCode == BINDDEVICE) {
            hideProgressBubble()

            request(MYDEVICELIST)
            refreshDevice()

            val bean = result as BaseBean
            if (bean.code == 0) {
                LocalStoreUtils.getInstance(getContext()).setDeviceId(strDeviceNo)
                BambooApplication.mMessageUtils.showMessage(getContext(), bean.msg, "确定",this)

            } else {
                BambooApplication.mMessageUtils.showMessage(getContext(), bean.msg)
            }
            refreshTopic()
        }
    }

    /**
     * Only the first result is checked, which is fine location, the first entry requested. If it
     * is granted but no location provider is on, a dialog leads to the location settings.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode){
            REQUEST_ENABLE_LOCATION -> { // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission granted
                    if (!isGpsEnable(getContext()!!)){
                        BambooApplication.mMessageUtils.showMessage(getContext(),
                            "需要开启GPS权限才能使用全部功能，即将跳转设置页以打开GPS权限。","确定",object :Handler(){
                                override fun handleMessage(msg: Message) {
                                    super.handleMessage(msg)
                                    val callGPSSettingIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                    callGPSSettingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    getContext()!!.startActivity(callGPSSettingIntent)
                                }
                            })

                    }
                } else {
                    // permission denied
                    BambooApplication.mMessageUtils.showToast(getContext(), "需要定位权限才能使用蓝牙功能")
                }
            }
        }
    }

    /**
     * A declined Bluetooth enable request only shows a message. The location branch retries the
     * checks when the result is OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode != Activity.RESULT_OK) {
            BambooApplication.mMessageUtils.showMessage(getContext(), "需要您打开蓝牙才能配置小叶精灵")
        }else if (requestCode == REQUEST_ENABLE_LOCATION){
            if (resultCode == Activity.RESULT_OK) {
                checkSupportBluetooth()
            }else{
                BambooApplication.mMessageUtils.showToast(getContext(), "需要定位权限才能使用蓝牙功能")
            }
        }


    }

    /**
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both are
     * granted and -1 or -2 otherwise. This check applies only above API 23, while the GPS check
     * below runs on every version.
     */
    private fun checkSupportBluetooth(){
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) + checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_COARSE_LOCATION),REQUEST_ENABLE_LOCATION)
            }
        }
        if (!isGpsEnable(getContext()!!)){
            BambooApplication.mMessageUtils.showMessage(getContext(),
                "需要开启GPS权限才能使用全部功能，即将跳转设置页以打开GPS权限。","确定",object :Handler(){
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                        val callGPSSettingIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        callGPSSettingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        getContext()!!.startActivity(callGPSSettingIntent)
                    }
                })

        }
    }
    /**
     * True when either the GPS or the network location provider is on.
     */
    fun isGpsEnable(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        return gps || network
    }

    /**
     * Subscribes to the notify characteristic and rebuilds the device's reply from its chunks.
     * Once "#end#" appears, the marker, newlines and tabs are stripped and the text is parsed as
     * JSON. A success value other than true or false leaves the buffer uncleared.
     */
    fun subscriptBleMsg(){
        BleManager.getInstance().notify(
            currectDevice,
            serviceUuid,
            notifyUuid,
            object :BleNotifyCallback(){
                override fun onNotifySuccess() {

                }

                override fun onNotifyFailure(exception: BleException) {

                }

                override fun onCharacteristicChanged(data: ByteArray) {
                    hideProgressBubble()
                    isConnectWifi = false
                    try {
                        data.copyOfRange(0, data.size - 1)
                        // Each chunk is decoded on its own and appended to the buffer.
                        val message = String(data, Charsets.UTF_8)
                        finalMessage = finalMessage+message

                        if (finalMessage.contains("#end#")){
                            // 已经接受完毕msg,解析json
                            finalMessage = finalMessage.replace("#end#","")
                            finalMessage = finalMessage.replace("\n","")
                            finalMessage = finalMessage.replace("\t","")
                            var json = JSONObject.parseObject(finalMessage)
                            if (json.getString("success") == "true"){
                                var jsobj = json.getJSONObject("data")
                                strDeviceMacNo = jsobj.getString("mac")
                                // An empty deviceId keeps the MAC-based number. For example,
                                // AA:BB:CC:DD:EE:FF stays AABBCCDDEEFF.
                                if (jsobj.getString("deviceId")!=""){
                                    strDeviceNo =jsobj.getString("deviceId")
                                }
                                if (jsobj.getString("version")!=""){
                                    strDevVer =jsobj.getString("version")
                                }
                                // 获取设备号和macno 发送给服务器,等待服务器绑定设备
                                finalMessage = ""
                                request(BINDDEVICE)
                                showProgressBubble(getContext())
                            }else if(json.getString("success") == "false"){
                                finalMessage = ""
                                // 设备连接wifi失败
                                BambooApplication.mMessageUtils.showMessage(getContext(),"wifi连接失败，请确认wifi名或密码是否正确。")
                            }
                        }
                    } catch (e: Exception) {
                        finalMessage = ""
                        e.printStackTrace()
                    }
                }

            })
    }
    /**
     * The connect button is enabled only when both the password and the SSID are non-empty. Every
     * other case disables it.
     */
    fun checkCanConfiWifi(){
        var pwd = etWifiPwd.text
        if (pwd.isNotEmpty()) {
            var ssid = etWifiSSID.text
            if (ssid.isNotEmpty()){
                tvConnectNetwork.isEnabled = true
                tvConnectNetwork.setBackgroundResource(R.drawable.shape_round_alert_known)
                return
            }
        }
        tvConnectNetwork.isEnabled = false
        tvConnectNetwork.setBackgroundResource(R.drawable.shape_round_button_disable)
    }
    /**
     * Does nothing when the SSID field is empty. Otherwise it scans, connects to the match and
     * checks the device with the server.
     */
    fun ConfigDeviceWifi(){
        var wifiSSID = etWifiSSID.text.toString()
        if (wifiSSID != ""){
            BleManager.getInstance().scan(object : BleScanCallback() {
                override fun onScanStarted(success: Boolean) {
                    // 开始扫描
                    showProgressBubble(getContext())
                    tvDeviceNo.text = "开始扫描"
                }

                override fun onScanning(result: BleDevice) {
                    // 扫描到一个符合扫描规则的BLE设备
                    if (result.name == "Yeer Genie") {
                        // 发现了设备，停止扫描
                        Log.i("BLE", "Device Name is:" + result.getName() + ", Mac is:" + result.mac)
                        // Cancelling on the first match ends the scan, so onScanFinished runs and
                        // connects.
                        BleManager.getInstance().cancelScan()

                        if (currectDevice != null) {
                            if (currectDevice!!.rssi < result.rssi) {
                                currectDevice = result
                            }
                        } else {
                            currectDevice = result
                        }
                        bReachDevice = true
                    }
                }

                // Without a match it shows a retry prompt. With one it connects, and the success
                // callback fills the UUIDs and device number.
                override fun onScanFinished(scanResultList: List<BleDevice>) {
                    // 扫描结束
                    if (!bReachDevice) {
                        // 未找到设备
                        tvDeviceNo.text = "未找到设备，请重启终端设备"
                        tvHint.text = "重新搜索"
                    } else {
                        //如果已经找到设备，则开始链接设备
                        BleManager.getInstance().connect(currectDevice, object : BleGattCallback() {
                            override fun onStartConnect() {

                            }

                            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {


                            }

                            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                                // The first service supplies the UUIDs: its first characteristic
                                // is used for notify and its second for write. The device's GATT
                                // layout must follow this order.
                                serviceUuid = gatt.services[0].uuid.toString()
                                notifyUuid = gatt.services[0].characteristics[0].uuid.toString()
                                writeUuid = gatt.services[0].characteristics[1].uuid.toString()
                                strDeviceNo = currectDevice!!.mac.replace(":", "")
                                tvDeviceNo.setText("设备号:"+strDeviceNo)
                                // 根据device号,到allDataWithDevice中获取是否已经有本设备
                                if (BambooApplication.mAllDataWithDevice.deviceVMs.keys.contains(strDeviceNo)) {
                                    tvHint.setText("检测到已有设备，重新搜索")
                                } else {
                                    showProgressBubble(getContext())
                                    request(ISDEVICEEXIST)
                                }
                            }

                            override fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {

                            }

                        })
                    }

                    // The connect call above is asynchronous, so this runs before
                    // onConnectSuccess. The bubble stays up only while a Wi‑Fi write is in
                    // progress.
                    if (!isConnectWifi) {
                        hideProgressBubble()
                    }
                }
            })
        }
    }
    /**
     * Sends {"code":"C3001","data":{"ssid","pwd","devId"}} as UTF-8, wrapped in "#cgxy#" and
     * "#end#". It relies on currectDevice and writeUuid from an earlier successful connect.
     */
    fun WriteWifiToDevice(){
        var strWifiSSID = etWifiSSID.text.toString()
        var strWifiPwd = etWifiPwd.text.toString()

        val json = JSONObject()
        json.put("ssid",strWifiSSID)
        json.put("pwd",strWifiPwd)
        json.put("devId",strDeviceNo)

        val parentJson = JSONObject()
        parentJson.put("code","C3001")
        parentJson.put("data",json)

        var str = parentJson.toString()

        val data_arr = ("#cgxy#" + str + "#end#").toByteArray(
            Charsets.UTF_8)
        BambooApplication.mMessageUtils.showToast(getContext(), "正在往设备写入数据")
        BleManager.getInstance().write(
            currectDevice,
            serviceUuid,
            writeUuid,
            data_arr, object : BleWriteCallback() {
                // Called once per 20-byte packet. A 95-byte payload gives total 5, and only
                // current == total subscribes for the reply.
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                    Log.i("WriteLog", "Current:" + current + ",Total:" + total)
                    if (current == total) {
                        BambooApplication.mMessageUtils.showToast(getContext(), "设备正在联网")
                        subscriptBleMsg()
                        showProgressBubble(getContext())
                        isConnectWifi = true
                    }
                }

                // A failed write is only logged, so the user sees no message.
                override fun onWriteFailure(exception: BleException) {
                    // 发送数据到设备失败
                    Log.i("WriteLog", "write failed")
                }


            })


    }
    override fun onBackPressed() {
        canGoBack()
    }
    /**
     * Closes the Wi‑Fi panel and restores the list and title, or finishes the activity when the
     * list is already showing.
     */
    fun canGoBack(){
        if (isShowConfigWifi) {
            rlvDeviceList.visibility = View.VISIBLE
            llAddDevice.visibility = View.VISIBLE
            llConfigWifiContent.visibility = View.GONE
            isShowConfigWifi = false
            tvTitle.text = "绑定解绑设备"
        } else {
            finish()
        }

    }
    /**
     * Logs the refresh and then runs the same refreshDevice call used after list changes.
     */
    fun refreshTopic(){
        Log.i("MY_MQTT_SERVICE_REFRESH", "绑定设备页通知重新拉取设备")
        refreshDevice()
    }
    /**
     * Adds 8 pixels of bottom space under every row of the device list.
     */
    class MyItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
            outRect.set(0, 0, 0, 8)
        }
    }
}
