/*
 * Shows one family device's detail screen: its name, default flag, online state, battery and one
 * of four volume levels, plus the people bound to it. On start it sends a status query for the
 * device, which onDeviceState answers through EventBus, and it loads the binder list. Each user
 * action is a request code passed to the base class's request(). doInBackground turns that code
 * into a BambooAction call, and onSuccess handles the result. Most results lead back to setData,
 * which redraws the screen from the shared mDeviceInFamilyBean.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.BinderAdapter
import ai.spirits.bamboo.android.bean.BambooMsgBean
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.BinderBean
import ai.spirits.bamboo.android.bean.DeviceInFamilyBean
import ai.spirits.bamboo.android.bean.UserBean
import ai.spirits.bamboo.android.mqtt.MqttManager
import ai.spirits.bamboo.android.vm.VMDevice

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.cyralor.core.utils.LocalStoreUtils
import com.cyralor.core.utils.UIUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 管理设备详情
 */
class ManageDeviceDetailActivity : BambooActivity() {
    //设备信息

    lateinit var mDeviceInFamilyBean: DeviceInFamilyBean
    /**
     * Request codes passed to request() and handed back to doInBackground and onSuccess; each code
     * must be matched in both methods.
     */
    val UNBINDDEVICE: Int = 1000
    val SETDEFAULTDEV: Int = 1001
    val UNBINDDEVICENCHILDREN: Int = 1002
    val BINDERLIST: Int = 1003
    val DELETEBINDER: Int = 1004

    /**
     * 利用kotlin的委托进行绑定adapter
     */
    private val mBinderAdapter: BinderAdapter by lazy { BinderAdapter() }
    /**
     * Set by the adapter's handler before the delete confirmation, and read when DELETEBINDER runs
     * in the background.
     */
    private var strDeleteUserId: String = ""

    /**
     * Shared by every instance of this screen; each onCreate overwrites it with the stored user
     * data.
     */
    companion object {
        //统一本地的userData对象
        var mUserInfoBean: UserBean = UserBean()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_device_detail)
        if (intent.hasExtra("DeviceInFamilyBean")) {
            // Every later method reads this lateinit bean, so the launching Intent must carry the
            // "DeviceInFamilyBean" extra.
            mDeviceInFamilyBean =
                intent.getSerializableExtra("DeviceInFamilyBean") as DeviceInFamilyBean
            // Sets this device's c1007Map entry to 0 before the status query goes to the
            // "ai-device-" topic. The reply arrives later through onDeviceState.
            BambooApplication.c1007Map[mDeviceInFamilyBean.deviceNo] = 0L
            BambooApplication.sendC1007("ai-device-" + mDeviceInFamilyBean.deviceNo)
        }
        // Runs after the bean is assigned, because setData reads it right away to fill the views.
        initView()
        setData()
        // Parses the locally stored user JSON with the application's Gson into the shared
        // companion field.
        mUserInfoBean = BambooApplication.gson.fromJson(
            LocalStoreUtils.getInstance(context).userData,
            UserBean::class.java
        )
        // Starts loading the binder list; the list shown in the RecyclerView is filled later, in
        // the BINDERLIST branch of onSuccess.
        request(BINDERLIST)
    }

    private fun initView() {
        findViewById<ImageView>(R.id.ivGoBackAMDD).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tvLv1).setOnClickListener {
            // Levels "0" to "3" map to tvLv1 to tvLv4. The bean changes first, so changeVolume
            // sends the new value and setData selects the button before the device replies.
            mDeviceInFamilyBean.iVolume = "0"
            changeVolume()
            setData()
        }
        findViewById<TextView>(R.id.tvLv2).setOnClickListener {
            mDeviceInFamilyBean.iVolume = "1"
            changeVolume()
            setData()
        }
        findViewById<TextView>(R.id.tvLv3).setOnClickListener {
            mDeviceInFamilyBean.iVolume = "2"
            changeVolume()
            setData()
        }
        findViewById<TextView>(R.id.tvLv4).setOnClickListener {
            mDeviceInFamilyBean.iVolume = "3"
            changeVolume()
            setData()
        }
        findViewById<ImageView>(R.id.ivUnbindDevice).setOnClickListener {
            // The dialog reports its choice through this Handler, and only msg.what == 1 starts
            // the unbind request.
            BambooApplication.mMessageUtils.showMessageWithCancel(
                context, "确定解除绑定小叶精灵设备吗？", "确定解绑", "取消", object : Handler() {
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                        if (msg.what == 1) {
                            request(UNBINDDEVICE)
                        }
                    }
                }
            )
        }

        //更换WiFi
        findViewById<LinearLayout>(R.id.llChangeWiFi).setOnClickListener {
            var intent = Intent(context, SearchDeviceActivity::class.java)
            // Opens the device search screen with ReConfigWifi set to true.
            intent.putExtra("ReConfigWifi", true)
            startActivity(intent)
        }


        //夜里不提醒按钮
        findViewById<ImageView>(R.id.ivDontRemindeAtNight).setOnClickListener {

        }
        //RecyclerView相关设置

        val manager = LinearLayoutManager(context)
        manager.orientation = LinearLayoutManager.VERTICAL

        findViewById<RecyclerView>(R.id.rlvBinderList).layoutManager = manager

        // Adds a fixed bottom gap under each binder row.
        findViewById<RecyclerView>(R.id.rlvBinderList).addItemDecoration(MyItemDecoration())

        findViewById<RecyclerView>(R.id.rlvBinderList).adapter = mBinderAdapter
        // The adapter posts msg.what == 0 with the user id in msg.obj. The id is kept in
        // strDeleteUserId and used only if the user confirms the follow-up dialog.
        mBinderAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (msg.what == 0) {
                    strDeleteUserId = msg.obj.toString()
                    BambooApplication.mMessageUtils.showMessageWithCancel(
                        context, "是否要删除绑定关系?",
                        "确认", "取消", object : Handler() {
                            override fun handleMessage(msg: Message) {
                                super.handleMessage(msg)
                                if (msg.what == 1) {
                                    request(DELETEBINDER)
                                }
                            }
                        }
                    )
                }
            }
        })
    }

    /**
     * Builds the JSON payload by string joining. For example, userId "u1" and iVolume "2" give
     * {"code": "C1008","userId":"u1","volum":2}. iVolume.toInt() throws if the volume is not
     * numeric.
     */
    private fun changeVolume() {
        MqttManager.instance.publish(
            "ai-device-" + mDeviceInFamilyBean.deviceNo,
            2,
            "{\"code\": \"C1008\",\"userId\":\"" + LocalStoreUtils.getInstance(context).userId + "\",\"volum\":" + mDeviceInFamilyBean.iVolume.toInt() + "}"
        )
    }


    class MyItemDecoration : RecyclerView.ItemDecoration() {

        /**
         * Sets a 10dp bottom offset, converted to pixels, for every item, including the last one.
         */
        override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
            outRect.set(0, 0, 0, UIUtils.dp2px(10f).toInt())
        }

    }


    /**
     * Redraws the whole screen from mDeviceInFamilyBean, so every change to the bean must be
     * followed by a call here.
     */
    private fun setData() {
        findViewById<TextView>(R.id.tvTitlemdda).text =
            "小叶精灵[" + mDeviceInFamilyBean.deviceNo + "]"
        // activate == 1 marks the default device, which is shown with the disabled style. The
        // click handler that sends SETDEFAULTDEV is attached only in the else branch.
        if (mDeviceInFamilyBean.activate == 1) { //判断是否设置为默认
            findViewById<TextView>(R.id.tvSetToDefault).background =
                context!!.getDrawable(R.drawable.shape_device_operate_setdefault_disable)
            findViewById<TextView>(R.id.tvSetToDefault).setTextColor(context!!.getColor(R.color.white))
        } else {
            findViewById<TextView>(R.id.tvSetToDefault).background =
                context!!.getDrawable(R.drawable.shape_device_operate_setdefault)
            findViewById<TextView>(R.id.tvSetToDefault).setTextColor(context!!.getColor(R.color.c41197F))
            findViewById<TextView>(R.id.tvSetToDefault).setOnClickListener {
                request(SETDEFAULTDEV)
            }
        }

        // While offline, the four volume buttons are disabled, the loading spinner shows, and the
        // battery text is replaced with a fixed message.
        if (!mDeviceInFamilyBean.isOnLine) {
            findViewById<ImageView>(R.id.ivVolume).background =
                context!!.getDrawable(R.drawable.yinliangbuketiaojieicon)
            findViewById<TextView>(R.id.tvVolume).setTextColor(context!!.getColor(R.color.cC2C2C2))
            findViewById<ImageView>(R.id.ivDevOnlineState).background =
                context!!.getDrawable(R.drawable.morenshebeilixianzhuangtaiicon)
            findViewById<TextView>(R.id.tvDevOnLineState).text = "离线"
            findViewById<ProgressBar>(R.id.pbLoading).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvBettary).text = "无电量信息"
            findViewById<TextView>(R.id.tvLv1).isEnabled = false
            findViewById<TextView>(R.id.tvLv2).isEnabled = false
            findViewById<TextView>(R.id.tvLv3).isEnabled = false
            findViewById<TextView>(R.id.tvLv4).isEnabled = false

        } else {
            findViewById<ImageView>(R.id.ivVolume).background =
                context!!.getDrawable(R.drawable.yinliangketiaojieicon)
            findViewById<TextView>(R.id.tvVolume).setTextColor(context!!.getColor(R.color.c1E2843))
            findViewById<ImageView>(R.id.ivDevOnlineState).background =
                context!!.getDrawable(R.drawable.qiehuanshebeizaixianicon)
            findViewById<TextView>(R.id.tvDevOnLineState).text = "在线"
            findViewById<ProgressBar>(R.id.pbLoading).visibility = View.GONE
            // The battery value is shown as stored, so "80" becomes "80%电量".
            findViewById<TextView>(R.id.tvBettary).text = mDeviceInFamilyBean.iBettary + "%电量"
            findViewById<TextView>(R.id.tvLv1).isEnabled = true
            findViewById<TextView>(R.id.tvLv2).isEnabled = true
            findViewById<TextView>(R.id.tvLv3).isEnabled = true
            findViewById<TextView>(R.id.tvLv4).isEnabled = true
            // A volume outside "0" to "3" matches no branch, and each button keeps its current
            // selected state.
            when (mDeviceInFamilyBean.iVolume) {
                "0" -> {
                    findViewById<TextView>(R.id.tvLv1).isSelected = true
                    findViewById<TextView>(R.id.tvLv2).isSelected = false
                    findViewById<TextView>(R.id.tvLv3).isSelected = false
                    findViewById<TextView>(R.id.tvLv4).isSelected = false
                }
                "1" -> {
                    findViewById<TextView>(R.id.tvLv1).isSelected = false
                    findViewById<TextView>(R.id.tvLv2).isSelected = true
                    findViewById<TextView>(R.id.tvLv3).isSelected = false
                    findViewById<TextView>(R.id.tvLv4).isSelected = false
                }
                "2" -> {
                    findViewById<TextView>(R.id.tvLv1).isSelected = false
                    findViewById<TextView>(R.id.tvLv2).isSelected = false
                    findViewById<TextView>(R.id.tvLv3).isSelected = true
                    findViewById<TextView>(R.id.tvLv4).isSelected = false
                }

                "3" -> {
                    findViewById<TextView>(R.id.tvLv1).isSelected = false
                    findViewById<TextView>(R.id.tvLv2).isSelected = false
                    findViewById<TextView>(R.id.tvLv3).isSelected = false
                    findViewById<TextView>(R.id.tvLv4).isSelected = true
                }
            }
        }
    }

    /**
     * 音量更改回来时处理
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceState(mBambooMsgBean: BambooMsgBean) {
        if (mBambooMsgBean.code == "C1008") {
        }
        // Only C1007 messages are parsed; the message field, with "ai-app-" removed, names the
        // device that replied.
        if (mBambooMsgBean.code == "C1007") {
            val data = mBambooMsgBean.data
            val message = mBambooMsgBean.message.replace("ai-app-", "")
            if (mDeviceInFamilyBean.deviceNo == message) {
                // The data is expected as battery|volume. For "85|2", iBettary becomes "85",
                // iVolume becomes "2" and the device is marked online. Data without a "|" sends
                // the query again, so a reply for this device with no "|" triggers another query.
                if (data.contains("|")) {
                    mDeviceInFamilyBean.iBettary =
                        data.substring(0, data.indexOf("|"))
                    mDeviceInFamilyBean.iVolume = data.substring(data.indexOf("|") + 1)
                    mDeviceInFamilyBean.isOnLine = true
                    setData()
                } else
                    BambooApplication.sendC1007("ai-device-" + mDeviceInFamilyBean.deviceNo)
            }
            // Runs for every C1007 message, whichever device it names. It copies this screen's
            // current volume, online flag and battery into the shared VMDevice so other screens
            // read the same values.
            var tmpVm: VMDevice? =
                BambooApplication.mAllDataWithDevice.deviceVMs[mDeviceInFamilyBean.deviceNo]
            if (tmpVm != null) {
                tmpVm._deviceInFamilyBean.iVolume = mDeviceInFamilyBean.iVolume
                tmpVm._deviceInFamilyBean.isOnLine = mDeviceInFamilyBean.isOnLine
                tmpVm._deviceInFamilyBean.iBettary = mDeviceInFamilyBean.iBettary
            }
        }
    }

    /**
     * Runs off the main thread for each request code. The three device operations use
     * mDeviceInFamilyBean.id!!, which throws if the id is null, and any code not matched here
     * returns null.
     */
    override fun doInBackground(requsetCode: Int): Any? {
        if (requsetCode == DELETEBINDER) {
            return BambooAction.get(context).DelApprove(strDeleteUserId)
        } else if (requsetCode == BINDERLIST) {
            return BambooAction.get(context).MyFamilyLogin(mDeviceInFamilyBean.familyId.toString())
        } else if (requsetCode == UNBINDDEVICENCHILDREN) {//解绑设备及孩子信息
            return BambooAction.get(context).UnbindDeviceNChildren(mDeviceInFamilyBean.id!!)
        } else if (requsetCode == SETDEFAULTDEV) {//设置为默认
            return BambooAction.get(context).LetDeviceActive(mDeviceInFamilyBean.id!!)
        } else if (requsetCode == UNBINDDEVICE) {
            return BambooAction.get(context).UnBindDevice(mDeviceInFamilyBean.id!!)
        }
        super.doInBackground(requsetCode)
        return null
    }

    /**
     * A null result skips all handling. Any other result clears BambooApplication.strDeviceNo
     * before the branch for its code runs.
     */
    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        if (result == null) {
            return
        }
        BambooApplication.strDeviceNo = ""
        if (requestCode == DELETEBINDER) {
            // Reloads the binder list after any delete result, without checking the result code.
            var resultBean = result as BaseBean
            request(BINDERLIST)
        } else if (requestCode == BINDERLIST) {
            var item = result as BaseBean
            val binderList = JSONObject.parseArray(item.data, BinderBean::class.java)
            // An empty list leaves the adapter unchanged, so the rows shown earlier stay on
            // screen.
            if (!binderList.isEmpty()) {
                mBinderAdapter.setAllData(binderList)
                mBinderAdapter.notifyDataSetChanged()
            }
        } else if (requestCode == SETDEFAULTDEV) {
            // Code 0 counts as success. The bean is marked as default and redrawn, and this device
            // number is stored globally.
            if ((result as BaseBean).code == 0) {
                mDeviceInFamilyBean.activate = 1
                setData()
                BambooApplication.strDeviceNo = mDeviceInFamilyBean.deviceNo!!
                val messageTips = BambooMsgBean()
                messageTips.code = "RefreshChildren"
                // Posts a RefreshChildren event to EventBus subscribers, then clears the globally
                // selected child id.
                EventBus.getDefault().post(messageTips)
                BambooApplication.strSelectedChildId = ""
            }
        } else if (requestCode == UNBINDDEVICE) {
            if ((result as BaseBean).code == 0) {
                // Drops the device's view model from the shared map and unregisters it from
                // EventBus, so it gets no more events once the device is gone.
                BambooApplication.mAllDataWithDevice.deviceVMs.remove(mDeviceInFamilyBean.deviceNo)?.let { EventBus.getDefault().unregister(it) }
                refreshDevice()
                Toast.makeText(applicationContext, "解绑成功 ", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                // Any non-zero code leads to the last-binder warning; confirming it sends
                // UNBINDDEVICENCHILDREN, which unbinds the device together with its children's
                // data.
                BambooApplication.mMessageUtils.showMessageWithCancel(
                    context,
                    "您是当前设备的最后一位绑定者，一旦解绑，该台设备下的所有小主人信息和数据将会删除，且不可恢复，请谨慎操作",
                    "解绑", "取消", object : Handler() {
                        override fun handleMessage(msg: Message) {
                            super.handleMessage(msg)
                            if (msg.what == 1) {
                                request(UNBINDDEVICENCHILDREN)
                            }
                        }
                    }
                )
            }
        } else if (requestCode == UNBINDDEVICENCHILDREN) {
            // Only code 0 refreshes devices and closes the screen; any other code is ignored
            // without notice.
            if ((result as BaseBean).code == 0) {
                refreshDevice()
                Toast.makeText(
                    applicationContext,
                    "解绑成功",
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        }
    }
}
