/*
 * Shows a two-tab screen: one tab lists the family's devices and the user's own bind requests, the
 * other lists requests from others that the user can approve or deny in bulk. Tab taps, the
 * adapters' Handler messages and the buttons all end in request(code) with one of the four codes
 * below. doInBackground turns that code into a BambooAction call, and onSuccess applies the
 * returned BaseBean to the views. Fields carry state between those steps: bConform and the
 * selected items of lOtherQuestList feed the approve call, and reDoRequestId feeds the resend
 * call.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.ApproveAdapter
import ai.spirits.bamboo.android.adapters.DeviceInFamilyAdapter
import ai.spirits.bamboo.android.adapters.DeviceWithChildrenAdapter
import ai.spirits.bamboo.android.adapters.MyRequestDeviceAdapter
import ai.spirits.bamboo.android.bean.ApproveBean
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.ChildInformationBean
import ai.spirits.bamboo.android.bean.ChildrenInDevData
import ai.spirits.bamboo.android.bean.DeviceInFamilyBean
import ai.spirits.bamboo.android.bean.MyRequestBean

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.animation.TranslateAnimation

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.cyralor.core.async.TokenException

import kotlinx.android.synthetic.main.activity_manage_device.*

import java.io.IOException

class ManageDeviceActivity : BambooActivity() {
    /**
     * Holds the choice from the last Agree or Deny tap. doInBackground passes it to approveQuest,
     * so it must be set before request(APPROVEREQUEST), as both click handlers do.
     */
    var bConform: Boolean = false
    /**
     * Pixel offset where the tab underline ended after the last switch, used as the start of the
     * next animation; 0 means it sits under the first tab.
     */
    var iLineStartPosition: Int = 0
    /**
     * Request codes passed to request(); doInBackground and onSuccess branch on them, so each must
     * stay distinct.
     */
    val MYQUESTLIST: Int = 1001
    val MYAPPROVELIST: Int = 1002
    val APPROVEREQUEST: Int = 1003
    val REDOAPPROVEREQUEST: Int = 1004
    private val mDeviceInFamilyAdapter: DeviceInFamilyAdapter by lazy { DeviceInFamilyAdapter() }
    private val mDeviceWithChildrenAdapter: DeviceWithChildrenAdapter by lazy { DeviceWithChildrenAdapter() }
    private val mApproveAdapter: ApproveAdapter by lazy { ApproveAdapter() }
    private val mMyRequestDeviceAdapter: MyRequestDeviceAdapter by lazy { MyRequestDeviceAdapter() }
    /**
     * Stays empty until a resend tap in the request list stores the id to send.
     */
    var reDoRequestId: String = ""

    /**
     * These live in the companion, so the approval list and its select-all flag belong to the
     * class rather than to one activity instance and outlive it.
     */
    companion object {
        var lOtherQuestList: ArrayList<ApproveBean> = ArrayList()
        var bIsSelectAll: Boolean = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_device)
        initView()
    }

    override fun onResume() {
        super.onResume()
        refreshDevice()
        request(MYQUESTLIST)
        // When the launching intent carries index "2", the second tab is opened by running its
        // click listener, which also loads MYAPPROVELIST; the intent does not change, so this
        // repeats on every resume.
        if (intent.hasExtra("index") && intent.getStringExtra("index").equals("2")) {
            tvOuderQuest.callOnClick()
        }
        if (BambooApplication.mAllDataWithDevice.deviceVMs.isNotEmpty()) {
            rlNoData.visibility = View.GONE
            // One row per device: each value in the map supplies its _deviceInFamilyBean.
            mDeviceWithChildrenAdapter.addAll(BambooApplication.mAllDataWithDevice.deviceVMs.map {
                it.value._deviceInFamilyBean
            })
            // The add button shows only below three devices: with 2 it stays visible, and with 3
            // or more it is hidden.
            if (BambooApplication.mAllDataWithDevice.deviceVMs.size >= 3) {
                ivAddDevice.visibility = View.GONE
            } else {
                ivAddDevice.visibility = View.VISIBLE
            }
        } else {
            // With no devices the empty-state view shows and the adapter is cleared, so rows from
            // an earlier resume don't linger.
            rlNoData.visibility = View.VISIBLE
            ivAddDevice.visibility = View.VISIBLE
            mDeviceWithChildrenAdapter.clearData()
        }
    }

    fun initView() {
        ivGoBackAMD.setOnClickListener { finish() }

        ivAddDevice.setOnClickListener {
            startActivity(Intent(getContext()!!, SearchDeviceActivity::class.java))
        }

        val manager = LinearLayoutManager(getContext())
        manager.orientation = RecyclerView.VERTICAL
        rlvDeviceList.layoutManager = manager
        rlvDeviceList.adapter = mDeviceWithChildrenAdapter
        rlvDeviceList.addItemDecoration(MyItemDecoration())

        // A message with what 0 carries a DeviceInFamilyBean and opens its detail screen; what 1
        // carries a ChildrenInDevData and opens the child screen.
        mDeviceWithChildrenAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    0//查看设备详情
                    -> {
                        val bean = msg.obj as DeviceInFamilyBean
                        val intent = Intent(getContext(), ManageDeviceDetailActivity::class.java)
                        intent.putExtra("DeviceInFamilyBean", bean)
                        startActivity(intent)
                    }
                    1//查看玩偶详情
                    -> {
                        val data = msg.obj as ChildrenInDevData
                        // Only the id is filled in before the bean goes to ConsummationActivity;
                        // bobyId!! throws if the row has no id.
                        val bean = ChildInformationBean()

                        bean.id = data.bobyId!!
                        val intent = Intent(getContext(), ConsummationActivity::class.java)
                        intent.putExtra("childData", bean)
                        startActivity(intent)
                    }
                }
            }
        })

        val managerQuestList = LinearLayoutManager(getContext())
        managerQuestList.orientation = RecyclerView.VERTICAL
        rlvQuestList.layoutManager = managerQuestList
        rlvQuestList.adapter = mApproveAdapter
        rlvQuestList.addItemDecoration(MyItemDecoration())
        mApproveAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    // A 0 message from the approval adapter puts the select-all icon back to the
                    // unselected drawable.
                    0 -> {
                        ivSelectAllApproves.background = ContextCompat.getDrawable(getContext(), R.drawable.xingbieweixuanzhongbtn)
                    }
                }
            }
        })

        val managerMyQuestList = LinearLayoutManager(getContext())
        managerMyQuestList.orientation = RecyclerView.VERTICAL
        rlvMyRequestList.layoutManager = managerMyQuestList
        rlvMyRequestList.adapter = mMyRequestDeviceAdapter
        rlvMyRequestList.addItemDecoration(MyItemDecoration())
        mMyRequestDeviceAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    0//重新申请
                    -> if (msg.obj is String) {
                        // Stored on the activity because doInBackground reads it when
                        // REDOAPPROVEREQUEST runs. A row tap sends the whole bean and is ignored.
                        this@ManageDeviceActivity.reDoRequestId = msg.obj as String
                        request(REDOAPPROVEREQUEST)
                    }
                }
            }
        })

        // Each tab switch moves the underline, swaps the visible list and reloads that tab's data.
        tvMyDevice.setOnClickListener {
            linePositionTranslate(0)
            llDeviceList.visibility = View.VISIBLE
            llQuestList.visibility = View.GONE
            request(MYQUESTLIST)
        }

        tvOuderQuest.setOnClickListener {
            linePositionTranslate(1)
            llDeviceList.visibility = View.GONE
            llQuestList.visibility = View.VISIBLE
            request(MYAPPROVELIST)
        }

        // Toggles the shared flag and copies it onto every item, so one tap selects all and the
        // next clears all; the list is then redrawn with notifyDataSetChanged.
        ivSelectAllApproves.setOnClickListener {
            bIsSelectAll = !bIsSelectAll
            lOtherQuestList.forEach {
                it.bIsSelected= bIsSelectAll
            }
            if (bIsSelectAll) {
                ivSelectAllApproves.background = ContextCompat.getDrawable(getContext(), R.drawable.xingbiexuanzhongbtn)
            } else {
                ivSelectAllApproves.background = ContextCompat.getDrawable(getContext(), R.drawable.xingbieweixuanzhongbtn)
            }
            mApproveAdapter.notifyDataSetChanged()
        }

        // bConform is set before the request because doInBackground reads it when APPROVEREQUEST
        // runs.
        tvAgree.setOnClickListener {
            bConform = true
            request(APPROVEREQUEST)
        }

        tvDeine.setOnClickListener {
            bConform = false
            request(APPROVEREQUEST)
        }
    }

    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {
        // Each request code maps to one BambooAction call. TokenException and IOException from
        // those calls pass out of this method, as declared. Unknown codes go to the base class and
        // yield null, which onSuccess ignores.
        if (requsetCode == REDOAPPROVEREQUEST) {
            return BambooAction.get(getContext()).ReDoRequestBindDev(reDoRequestId)
        } else if (requsetCode == APPROVEREQUEST) {
            // Only the ids of items marked bIsSelected are sent. For example, three items with the
            // first and third ticked send two ids. With none ticked, the list is empty and is
            // still sent.
            val iList: ArrayList<String> = ArrayList()
            lOtherQuestList.forEach {
                if (it.bIsSelected) {
                    iList.add(it.id)
                }
            }
            return BambooAction.get(getContext()).approveQuest(iList, bConform)
        } else if (requsetCode == MYAPPROVELIST) {
            return BambooAction.get(getContext()).MyApproveList()
        } else if (requsetCode == MYQUESTLIST) {
            return BambooAction.get(getContext()).MyQuestList()
        }
        super.doInBackground(requsetCode)
        return null
    }

    private fun linePositionTranslate(iIndex: Int) {
        // Posted to tvLine so the block runs after layout, once llLineContainer.width is measured;
        // before layout a view's width is 0.
        tvLine.post {
            var animation: TranslateAnimation
            if (iIndex == 0) {
                tvMyDevice.setTextColor(ContextCompat.getColor(getContext(), R.color.c41197F))
                tvOuderQuest.setTextColor(ContextCompat.getColor(getContext(), R.color.c888888))
            } else if (iIndex == 1) {
                tvMyDevice.setTextColor(ContextCompat.getColor(getContext(), R.color.c888888))
                tvOuderQuest.setTextColor(ContextCompat.getColor(getContext(), R.color.c41197F))
            }
            // Moves from the last end position to the tab index times half the container width.
            // With a 720 px container, going to tab 1 runs from 0 to 360, and going back runs from
            // 360 to 0.
            animation = TranslateAnimation(
                    iLineStartPosition.toFloat(),
                    (iIndex * (llLineContainer.width / 2.toFloat())),
                    0f,
                    0f)

            // fillAfter keeps the line drawn at its end position after the 100 ms animation,
            // because the view itself is not moved.
            animation.fillAfter = true
            animation.duration = 100

            tvLine.startAnimation(animation)
            // Stored so the next switch starts where this one ends.
            iLineStartPosition = (iIndex * (llLineContainer.width / 2))
        }
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        // A null result, including one from an unknown code, stops here after the base class has
        // handled it.
        if (result == null) return
        if (requestCode == REDOAPPROVEREQUEST || requestCode == APPROVEREQUEST) {
            val bean = result as BaseBean
            // The list the request is in is reloaded so items just approved, denied or re-sent show
            // their new state.
            request(if (requestCode == REDOAPPROVEREQUEST) MYQUESTLIST else MYAPPROVELIST)
            BambooApplication.mMessageUtils.showMessage(getContext(), bean.msg)
        } else if (requestCode == MYAPPROVELIST) {
            // Code 0 means success; any other code only shows the server message and keeps the old
            // list.
            val bean = result as BaseBean
            if (bean.code == 0) {
                // The parsed list replaces the companion list and select-all is reset to off. Only
                // notifyDataSetChanged is called; the list is not handed to mApproveAdapter in
                // this class.
                lOtherQuestList = JSONObject.parseArray(bean.data, ApproveBean::class.java) as java.util.ArrayList<ApproveBean>
                bIsSelectAll = false
                ivSelectAllApproves.background = ContextCompat.getDrawable(getContext(), R.drawable.xingbieweixuanzhongbtn)
                mApproveAdapter.notifyDataSetChanged()
                // An empty list shows the no-request view and hides lloperate; otherwise the
                // reverse.
                if (lOtherQuestList.isEmpty()) {
                    rlNoQuestData.visibility = View.VISIBLE
                    lloperate.visibility = View.GONE
                } else {
                    rlNoQuestData.visibility = View.GONE
                    lloperate.visibility = View.VISIBLE
                }
            } else {
                BambooApplication.mMessageUtils.showMessage(getContext(), bean.msg)
            }
        } else if (requestCode == MYQUESTLIST) {
            val bean: BaseBean = result as BaseBean
            // Null or empty data leaves the adapter untouched; otherwise the parsed MyRequestBean
            // list goes to addAll.
            if (!bean.data.isNullOrEmpty()) {
                mMyRequestDeviceAdapter.addAll(JSONObject.parseArray(bean.data, MyRequestBean::class.java))
                mMyRequestDeviceAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Adds an 8-pixel gap under each row in all three lists; the value is in pixels, not dp.
     */
    public class MyItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
            outRect.set(0, 0, 0, 8)
        }
    }
}
