package ai.spirits.bamboo.android

import ai.spirits.bamboo.android.adapters.OperateDeviceAdapter
import ai.spirits.bamboo.android.bean.AddressListItemBeanItem
import ai.spirits.bamboo.android.bean.AllDataWithDevice
import ai.spirits.bamboo.android.bean.ChildrenInDevData
import ai.spirits.bamboo.android.bean.DeviceInFamilyBean
import ai.spirits.bamboo.android.bean.UserInfo
import ai.spirits.bamboo.android.mqtt.MqttManager
import ai.spirits.bamboo.android.utils.MessageUtils
import ai.spirits.bamboo.android.vm.VMDevice

import android.app.Application
import android.app.Dialog
import android.content.Context

import com.clj.fastble.data.BleDevice
import com.cyralor.core.utils.LocalStoreUtils
import com.google.gson.Gson

/**
 * The application: app-wide state shared by the screens, the device and child view models and
 * the MQTT handling.
 */
class BambooApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        mAppContext = applicationContext
        // The store keeps the first context it is given, so it must be the application's.
        LocalStoreUtils.getInstance(applicationContext)
        mMessageUtils = MessageUtils(applicationContext)
    }

    /**
     * Signing in is needed while the stored user id, secret or token is empty.
     */
    fun needSignin(): Boolean {
        val store = LocalStoreUtils.getInstance(this)
        return store.userId.isNullOrEmpty() || store.secret.isNullOrEmpty() || store.token.isNullOrEmpty()
    }

    companion object {
        lateinit var instance: BambooApplication

        lateinit var mAppContext: Context
        val gson = Gson()
        @JvmStatic
        lateinit var mMessageUtils: MessageUtils

        var mAllDataWithDevice = AllDataWithDevice()
        @JvmField
        var mDeviceListBean: List<DeviceInFamilyBean> = ArrayList()
        var mChildrenList = ArrayList<ChildrenInDevData>()
        var mAddressList: List<AddressListItemBeanItem> = ArrayList()
        var mUserInfo = UserInfo(0, 0, 0, 0)
        var mOperateDeviceAdapter = OperateDeviceAdapter()
        var _BigGiftDialog: Dialog? = null

        /** The children of every bound device, in the order of the devices. */
        val allChildren: ArrayList<ChildrenInDevData>
            get() = ArrayList(mAllDataWithDevice.deviceVMs.values.flatMap { it._deviceInFamilyBean.data })
        var selectedChild: ChildrenInDevData? = null
        @JvmStatic
        var strSelectedChildId = ""
        @JvmStatic
        var strDeviceNo = ""

        @JvmField
        var publishTopic = ""
        @JvmField
        var responseTopic = ""
        @JvmField
        var responseTopicAll = "ai-system-all"

        var c1005Map: MutableMap<String, Long> = mutableMapOf()
        var c1007Map: MutableMap<String, Long> = mutableMapOf()
        var strNewDevVersion = "0"
        var strNewDevVersionUpgradeMsg = ""
        var strTempStudyLog = ""
        var chartHeight = 0
        var yZero = 0

        lateinit var currectBleDevice: BleDevice

        @JvmStatic
        var fStudyCoin = 0f
        var bIsPaiedFinished = false
        var cid = ""

        const val SHOW_ALERT = -1
        const val SHOW_CONFORM = 0
        const val SHOW_CANCEL_RIGHT = 0
        const val SHOW_CANCEL_LEFT = 1

        /**
         * Refreshes the VM of a device already known by its number, or adds one.
         */
        fun checkDevInVMList(bean: DeviceInFamilyBean) {
            val vm = mAllDataWithDevice.deviceVMs[bean.deviceNo]
            if (vm != null) {
                vm._deviceInFamilyBean = bean
            } else {
                mAllDataWithDevice.deviceVMs[bean.deviceNo] = VMDevice(bean)
            }
        }

        /**
         * Asks the device behind the topic for its state; it answers C1007 on its app topic.
         */
        fun sendC1007(topic: String) {
            MqttManager.instance.publish(topic, 1, "{\"code\": \"C1007\",\"userId\":\"${LocalStoreUtils.getInstance(mAppContext).userId}\"}")
        }
    }
}
