/*
 * Lists the children bound to the currently selected device, taken from the app-wide cache in
 * BambooApplication.mAllDataWithDevice, and lets the user edit or unbind each one. setData
 * rebuilds the list from that cache on every resume and after an unbind. The adapter reports taps
 * through a Handler. Code 2 opens a confirm dialog, and confirming it stores unBindChildId and
 * calls request(UNBINDCHILD). doInBackground then calls the server, and onSuccess removes the
 * child from the shared caches and redraws.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.ChildrenOperateAdapter
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.ChildrenInDevData
import ai.spirits.bamboo.android.vm.VMDevice

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyralor.core.async.TokenException
import com.cyralor.core.utils.UIUtils

import java.io.IOException

class ChildrenListActivity : BambooActivity() {

    /**
     * Request code given to request(); doInBackground and onSuccess both branch on it.
     */
    val UNBINDCHILD = 1001

    private val mChildrenOperateAdapter by lazy {
        ChildrenOperateAdapter()
    }

    /**
     * Set in the dialog callback before request() and read later by both doInBackground and
     * onSuccess, so only one unbind can be in flight at a time.
     */
    var unBindChildId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_children)
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so children added or edited in AddChildActivity show up on return.
        setData()
    }

    fun setData() {
        // With no devices at all, the no-device hint is shown and the list is left as it was.
        if (BambooApplication.mAllDataWithDevice.deviceVMs.isEmpty()) {
            findViewById<ImageView>(R.id.ivNoData).background = getDrawable(R.drawable.nodevice)
            findViewById<TextView>(R.id.tvNoData).text = "请先绑定您的小叶精灵，然后添加小主人信息"
            return
        }
        // May be null if the selected device number is not in the map; the checks below then fall
        // through and the list is filled with an empty list.
        val devVm = BambooApplication.mAllDataWithDevice.deviceVMs[BambooApplication.strDeviceNo]
        // The comparison with true is needed on the nullable chain, so a null bean is not treated
        // as an empty one.
        if (devVm?._deviceInFamilyBean?.data?.isEmpty() == true) {
            findViewById<ImageView>(R.id.ivNoData).background = getDrawable(R.drawable.nolittleuser)
            findViewById<TextView>(R.id.tvNoData).text = "您已绑定小叶精灵，请添加小主人信息"
            // The last child may just have been deleted: empty the list and show the hint again.
            mChildrenOperateAdapter.addAll(ArrayList())
            findViewById<RelativeLayout>(R.id.rlNoData).visibility = View.VISIBLE
            return
        }
        mChildrenOperateAdapter.addAll(devVm?._deviceInFamilyBean?.data ?: ArrayList())
        // Three or more children hide the add icon, while two show it.
        if ((devVm?._deviceInFamilyBean?.data?.size ?: 0) >= 3) {
            findViewById<ImageView>(R.id.ivAddChild).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.ivAddChild).visibility = View.VISIBLE
        }
        findViewById<RelativeLayout>(R.id.rlNoData).visibility = View.GONE
    }

    private fun initView() {
        findViewById<ImageView>(R.id.ivGoBackACI).setOnClickListener { finish() }
        findViewById<RelativeLayout>(R.id.rlAddChild).setOnClickListener {
            startActivity(Intent(this, AddChildActivity::class.java).apply {
                // Passes the current device so the new child is bound to it.
                putExtra("deviceNo", BambooApplication.strDeviceNo)
            })
        }
        val lm = LinearLayoutManager(this)
        lm.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.rlvChildrenList).layoutManager = lm
        findViewById<RecyclerView>(R.id.rlvChildrenList).adapter = mChildrenOperateAdapter
        findViewById<RecyclerView>(R.id.rlvChildrenList).addItemDecoration(MyItemDecoration())
        // 1: edit the child, 2: ask before unbinding the child
        mChildrenOperateAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    1 -> {
                        val intent = Intent(context, AddChildActivity::class.java)
                        // The edit path passes the tapped child instead of a device number.
                        intent.putExtra("childData", msg.obj as ChildrenInDevData)
                        startActivity(intent)
                    }
                    2 -> {
                        val data = msg.obj as ChildrenInDevData
                        BambooApplication.mMessageUtils.showMessageWithCancel(
                            context,
                            "是否确认删除孩子${data.bobyName}？",
                            "删了他",
                            "我点错了",
                            object : Handler() {
                                override fun handleMessage(msg: Message) {
                                    super.handleMessage(msg)
                                    // Only what == 1 from the dialog counts as confirmation; any
                                    // other reply does nothing.
                                    if (msg.what == 1) {
                                        unBindChildId = data.bobyId
                                        // The bubble is hidden again in onSuccess.
                                        showProgressBubble(context)
                                        request(UNBINDCHILD)
                                    }
                                }
                            })
                    }
                }
            }
        })
    }

    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {
        when (requsetCode) {
            // Runs off the main thread; context!! throws if no context is set.
            UNBINDCHILD -> return BambooAction.get(context!!).UnBindChild(unBindChildId)
            else -> {
                // Unhandled codes go to the base class and produce a null result.
                super.doInBackground(requsetCode)
                return null
            }
        }
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        hideProgressBubble()
        // A null result returns after hiding the bubble, leaving caches and list unchanged.
        if (result == null) {
            return
        }
        when (requestCode) {
            UNBINDCHILD -> {
                val res = result as BaseBean
                // Code 0 is success; any other code shows the server message and leaves the caches
                // as they were.
                if (res.code == 0) {
                    // The child is removed from both childrenMap and the device's list, so every
                    // screen reading the shared cache sees the same state.
                    BambooApplication.mAllDataWithDevice.childrenMap.remove(unBindChildId)
                    BambooApplication.mAllDataWithDevice.deviceVMs[BambooApplication.strDeviceNo]?._deviceInFamilyBean?.data?.removeAll { childData ->
                        childData.bobyId == unBindChildId
                    }
                    // If the last child was removed, setData takes its empty branch and shows the
                    // hint.
                    setData()
                } else BambooApplication.mMessageUtils.showMessage(context, res.msg)
            }
        }
    }

    class MyItemDecoration : RecyclerView.ItemDecoration() {
        /**
         * Adds an 8dp gap below every item.
         */
        override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
            outRect.set(0, 0, 0, UIUtils.dp2px(8f).toInt())
        }
    }

}
