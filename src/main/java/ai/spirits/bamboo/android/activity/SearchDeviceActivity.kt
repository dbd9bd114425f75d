package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.BleDeviceAdapter
import ai.spirits.bamboo.android.expand.INeedSomePermissions
import ai.spirits.bamboo.android.expand.isGpsEnable

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.util.Log
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.scan.BleScanRuleConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SearchDeviceActivity : BambooActivity() {
    // region Properties
    var bReConfigWiFi: Boolean = false
    var mBluetoothAdapter: BluetoothAdapter? = null
    var bNeedScanning = true
    val scanBleScope = CoroutineScope(Dispatchers.Main)
    private var scanJob: Job? = null
    private var bResumeScan = false
    val REQUEST_ENABLE_BT: Int = 10000
    val REQUEST_ENABLE_LOCATION: Int = 10001
    private val mBleDeviceAdapter: BleDeviceAdapter by lazy { BleDeviceAdapter() }
    // endregion

    // region Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_devices)
        // The mere presence of this extra turns on reconfigure mode, whatever its value.
        if (intent.hasExtra("ReConfigWifi")) {
            bReConfigWiFi = true
            findViewById<TextView>(R.id.tvTitle).setText("更换小叶精灵WiFi")
        }
        initView()
    }

    /**
     * Cancelling the scope first stops the scan loop, so startScan is not called again while the
     * scanner is being stopped and destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        scanBleScope.cancel()
        BleManager.getInstance().cancelScan()
        BleManager.getInstance().destroy()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        CheckOrShowPermissionView()
    }

    /**
     * Errors from cancelScan are ignored, so pausing never throws here.
     */
    override fun onPause() {
        super.onPause()
        if (scanJob?.isActive == true) {
            scanJob?.cancel()
            bResumeScan = true
        }
        try {
            BleManager.getInstance().cancelScan()
        } catch (e: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        if (bResumeScan) {
            bResumeScan = false
            CheckOrShowPermissionView()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every request code leads back to CheckOrShowPermissionView, which re-checks the state
        // and asks for the next missing item.
        if (requestCode == REQUEST_ENABLE_LOCATION) {
            CheckOrShowPermissionView()
        }
        if (requestCode == REQUEST_ENABLE_BT) {
            CheckOrShowPermissionView()
        }
        if (requestCode == 666) {
            CheckOrShowPermissionView()
        }
    }

    /**
     * 666 is the request code used when opening the location settings screen. REQUEST_ENABLE_BT
     * comes from the Bluetooth enable intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ENABLE_BT) {
            CheckOrShowPermissionView()
        }
        if (requestCode == 666) {
            CheckOrShowPermissionView()
        }
    }
    // endregion

    // region Method
    private fun allPermissionsGranted(): Boolean {
        // Only the two location permissions are checked. The Bluetooth permissions requested in
        // the prompt are not part of this test.
        val REQUIRED_PERMISSIONS: Array<String> = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        for (permission in REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(
                    this.baseContext, permission
                ) == PackageManager.PERMISSION_GRANTED
            ) {
            } else {
                return false
            }
        }
        return true
    }

    /**
     * Scanning starts only when an adapter exists, location permissions are granted, GPS is on and
     * Bluetooth is on. Otherwise the permission view asks for one item in this order: location
     * permission, then Bluetooth, then the location switch. Each result re-enters this method to
     * move on to the next item.
     */
    private fun CheckOrShowPermissionView() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (mBluetoothAdapter == null) {
            BambooApplication.mMessageUtils.showMessage(
                getContext(),
                "您的手机并不支持蓝牙"
            )
            return
        }
        // 判断一轮
        if (allPermissionsGranted() && this@SearchDeviceActivity.isGpsEnable(
                this
            )
        ) {
            // If Bluetooth is off, this falls through to the permission view below instead of
            // scanning.
            if (mBluetoothAdapter!!.isEnabled()) {
                scanJob = scanBleScope.launch {
                    // On Dispatchers.Main, a fresh scan starts every 10 s. This repeats until a
                    // device is picked (bNeedScanning = false), the job is cancelled in onPause
                    // or the scope is cancelled in onDestroy.
                    while (bNeedScanning) {
                        startScan()
                        delay(10000)
                    }
                }
                return
            }
        }
        // 再获取
        this@SearchDeviceActivity.INeedSomePermissions(
            getContext(),
            findViewById<ConstraintLayout>(R.id.clRoot),
            object : Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    if (msg.what == 1) {
                        if (!allPermissionsGranted()) {
                            BambooApplication.mMessageUtils.showMessage(
                                this@SearchDeviceActivity.getContext(),
                                "“小叶精灵”想获取您的位置信息",
                                "基于位置发现蓝牙列表，用于查找附近的小叶精灵",
                                "同意获取",
                                object : Handler() {
                                    override fun handleMessage(msg: Message) {
                                        super.handleMessage(msg)
                                        ActivityCompat.requestPermissions(
                                            this@SearchDeviceActivity,
                                            arrayOf(
                                                Manifest.permission.ACCESS_FINE_LOCATION,
                                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                                Manifest.permission.BLUETOOTH_PRIVILEGED,
                                                Manifest.permission.BLUETOOTH_ADMIN,
                                                Manifest.permission.BLUETOOTH
                                            ),
                                            REQUEST_ENABLE_LOCATION
                                        )
                                    }
                                })
                        } else {
                            if (!mBluetoothAdapter!!.isEnabled) {
                                BambooApplication.mMessageUtils.showMessage(
                                    this@SearchDeviceActivity.getContext(),
                                    "“小叶精灵”想要开启您的蓝牙功能",
                                    "用于小叶精灵设备蓝牙配网",
                                    "立即开启",
                                    object : Handler() {
                                        override fun handleMessage(msg: Message) {
                                            super.handleMessage(msg)
                                            val enableBtIntent: Intent =
                                                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                                            startActivityForResult(
                                                enableBtIntent,
                                                REQUEST_ENABLE_BT
                                            )
                                        }
                                    })
                            } else {
                                // This is reached only when the permissions are granted and
                                // Bluetooth is on, so only the location switch can still be
                                // missing.
                                if (!this@SearchDeviceActivity.isGpsEnable(
                                        this@SearchDeviceActivity.getContext()!!
                                    )
                                ) {
                                    BambooApplication.mMessageUtils.showMessage(
                                        this@SearchDeviceActivity.getContext(),
                                        "“小叶精灵”想要打开您的位置信息开关",
                                        "基于位置发现蓝牙列表，用于查找附近的小叶精灵",
                                        "立即开启",
                                        object : Handler() {
                                            override fun handleMessage(msg: Message) {
                                                super.handleMessage(msg)
                                                var intent: Intent = Intent(
                                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS
                                                )
                                                // 打开定位界面
                                                startActivityForResult(intent, 666)
                                            }
                                        })
                                }
                            }
                        }
                    }
                }
            })
    }

    private fun initView() {
        findViewById<ImageView>(R.id.ivGoBackASD).setOnClickListener {
            finish()
        }
        val layoutManager = LinearLayoutManager(getContext())
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.rlvBleDeviceResult).setLayoutManager(layoutManager)
        findViewById<RecyclerView>(R.id.rlvBleDeviceResult).setAdapter(mBleDeviceAdapter)
        mBleDeviceAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (msg.what == 1) {
                    // 选中一台设备，配对Wi-Fi，并保存数据
                    bNeedScanning = false
                    var device: BleDevice = msg.obj as BleDevice
                    BambooApplication.currectBleDevice = device
                    var intent = Intent(this@SearchDeviceActivity.getContext(), PairWifiActivity::class.java);
                    // The reconfigure flag is passed on to the pairing screen.
                    if (bReConfigWiFi) {
                        intent.putExtra("ReConfigWifi", true)
                    }
                    startActivity(intent)
                }
            }
        })
    }

    @SuppressLint("MissingPermission")
    fun startScan() {
        // BleManager and the scan rule are set up again on every call. Reconnect happens once
        // after 5000 ms, writes are split into 20-byte pieces, and operations time out after 5000
        // ms.
        BleManager.getInstance().init(application);
        BleManager.getInstance()
            .enableLog(true)
            .setReConnectCount(1, 5000)
            .setSplitWriteNum(20)
            .setOperateTimeout(5000);
        // 3600 * 1000 = 3,600,000 ms, one hour. A scan does not end on its own before the 10 s
        // loop starts the next one.
        var config = BleScanRuleConfig.Builder()
            .setScanTimeOut(3600 * 1000)
            .build();
        BleManager.getInstance().initScanRule(config);

        BleManager.getInstance()
            .scan(object : BleScanCallback() {
                override fun onScanStarted(success: Boolean) {
                    Log.i("SearchBleDevice_BLE", "ScanStarted")
                }

                override fun onScanning(bleDevice: BleDevice) {
                    // Only advertisers with exactly this name are listed. All other devices are
                    // ignored.
                    if (bleDevice.name == "Yeer Genie") {
                        Log.i("SearchBleDevice_BLE", "Found:" + bleDevice.mac)
                        // The MAC is matched with its colons removed. For example,
                        // AA:BB:CC:DD:EE:FF checks the key AABBCCDDEEFF.
                        if (bReConfigWiFi) {
                            // 处于被动重配环境
                            if (BambooApplication.mAllDataWithDevice.deviceVMs.keys.contains(
                                    bleDevice.mac.replace(":", "")
                                )
                            ) {
                                mBleDeviceAdapter.ReConfigWiFi()
                                mBleDeviceAdapter.addData(bleDevice)
                            }
                        } else {
                            // Outside reconfigure mode, known devices are appended and unknown
                            // ones go to the top of the list.
                            if (BambooApplication.mAllDataWithDevice.deviceVMs.keys.contains(
                                    bleDevice.mac.replace(":", "")
                                )
                            ) {
                                mBleDeviceAdapter.addData(bleDevice)
                            } else {
                                mBleDeviceAdapter.addDataAtFirst(bleDevice)
                            }
                        }
                    }
                }

                override fun onScanFinished(scanResultList: List<BleDevice>) {
                    Log.i("SearchBleDevice_BLE", "ScanFinished")
                }

                @SuppressLint("MissingPermission")
                override fun onLeScan(bleDevice: BleDevice?) {
                    super.onLeScan(bleDevice)
                    // Only the RSSI of entries already in the list is refreshed, matched by MAC.
                    // If several entries share a MAC, the last match's index is notified. If none
                    // match, the index stays -1.
                    var index = -1
                    for (item in mBleDeviceAdapter.getAlLData()) {
                        if (item.mac == bleDevice!!.mac) {
                            item.rssi = bleDevice.rssi
                            index = mBleDeviceAdapter.getAlLData().indexOf(item)
                        }
                    }
                    mBleDeviceAdapter.notifyItemChanged(index)
                }
            })

    }
    // endregion

}
