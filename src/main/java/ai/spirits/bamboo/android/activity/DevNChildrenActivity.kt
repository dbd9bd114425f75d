/*
 * Lists the family's devices with the children attached to each, and opens a child's details when
 * the adapter reports a tap. The device list is requested again every time the screen resumes.
 * doInBackground fetches the list, and onSuccess either fills the adapter and shows the list or
 * clears the adapter and shows the no-data panel. A Handler passed to the adapter turns a message
 * with what == 1 into a ConsummationActivity launch carrying a ChildInformationBean.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.DeviceWithChildrenAdapter
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.ChildInformationBean
import ai.spirits.bamboo.android.bean.ChildrenInDevData
import ai.spirits.bamboo.android.bean.DeviceInFamilyBean

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject

class DevNChildrenActivity : BambooActivity() {
    private val mDeviceWithChildrenAdapter by lazy {
        DeviceWithChildrenAdapter()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_n_children)
        initView()
    }

    /**
     * Reloading in onResume refreshes the list whenever this screen returns to the foreground,
     * including after ConsummationActivity closes.
     */
    override fun onResume() {
        super.onResume()
        request(MYDEVICELIST)
    }

    fun initView(){
        findViewById<ImageView>(R.id.ivGoBackADNC).setOnClickListener {
            finish()
        }
        val linearLayoutManager = LinearLayoutManager(getContext())
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.rlvDeviceList).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.rlvDeviceList).adapter = mDeviceWithChildrenAdapter
        findViewById<RecyclerView>(R.id.rlvDeviceList).addItemDecoration(MyItemDecoration())
        mDeviceWithChildrenAdapter.setHasRightArrow(false)
        // The Handler is created in onCreate on the main thread, so messages the adapter sends to
        // it are handled on that thread's looper.
        mDeviceWithChildrenAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (msg.what == 1) {
                    val childrenInDevData = msg.obj as ChildrenInDevData
                    val childInformationBean = ChildInformationBean()
                    // Only the id is copied into the new bean, taken from bobyId. The !! operator
                    // throws NullPointerException if bobyId is null.
                    childInformationBean.id = childrenInDevData.bobyId!!
                    val intent = Intent(getContext(),ConsummationActivity::class.java)
                    // ConsummationActivity receives the bean under the "childData" extra.
                    intent.putExtra("childData",childInformationBean)
                    startActivity(intent)
                }
            }
        })
    }


    /**
     * Property initialisers run at construction, so this code is set before onResume first calls
     * request().
     */
    val MYDEVICELIST = 1000
    override fun doInBackground(requsetCode: Int):Any? {
        when (requsetCode) {
            MYDEVICELIST -> return BambooAction.get(getContext()).MyDeviceList()
            else -> super.doInBackground(requsetCode)
        }
        return null;
    }
    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        // A null result skips all handling below.
        if (result == null) {
            return;
        }
        when (requestCode) {
            MYDEVICELIST -> {
                // The data field is parsed as a JSON array of DeviceInFamilyBean and cast to
                // ArrayList.
                val devInFamilyBeanList  = JSONObject.parseArray((result as BaseBean).data,DeviceInFamilyBean::class.java) as ArrayList<DeviceInFamilyBean>
                if(devInFamilyBeanList.isNotEmpty()){
                    mDeviceWithChildrenAdapter.addAll(devInFamilyBeanList)
                    findViewById<RelativeLayout>(R.id.rlNoQuestData).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.rlvDeviceList).visibility = View.VISIBLE
                }else{
                    // An empty reply clears the adapter, so rows from an earlier load do not
                    // remain under the no-data panel.
                    mDeviceWithChildrenAdapter.clearData()
                    findViewById<RelativeLayout>(R.id.rlNoQuestData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rlvDeviceList).visibility = View.GONE
                }
            }
        }
    }

    class MyItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {

                // The offset is in raw pixels, not dp, so the gap looks smaller on denser screens.
                outRect.set(0, 0, 0, 8) // 每个 item 底部留 8px 间距

        }
    }
}
