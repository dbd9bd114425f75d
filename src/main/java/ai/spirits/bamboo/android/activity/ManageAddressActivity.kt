/*
 * Lists the user's saved addresses in a vertical RecyclerView and lets them add, edit or set a
 * default address. When the screen is opened in selection mode, a tapped address is handed back to
 * the caller. Server work is keyed by the request codes ADDRESS_LIST and SET_DEFAULT_ADDRESS:
 * doInBackground picks the call for a code and onSuccess handles its result. onResume asks for the
 * list each time the screen returns, so edits made in AddressDetailActivity show on coming back.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.AddressListAdapter
import ai.spirits.bamboo.android.bean.AddressListItemBeanItem
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.expand.dp2px
import ai.spirits.bamboo.android.inerface.AddressOperateListener

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.cyralor.core.async.TokenException

import java.io.IOException

// 管理地址
class ManageAddressActivity : BambooActivity(), AddressOperateListener {

    val ADDRESS_LIST = 1000
    val SET_DEFAULT_ADDRESS = 1001

    /**
     * True only when the launching intent carries "selectAddress" set to true; otherwise tapping
     * an address does not return it.
     */
    var isSelectAdd = false

    val mAddressListAdapter: AddressListAdapter by lazy {
        AddressListAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_address)
        if (intent.hasExtra("selectAddress")) {
            isSelectAdd = intent.getBooleanExtra("selectAddress", false)
        }
        initView()
    }

    override fun onResume() {
        super.onResume()
        request(ADDRESS_LIST)
    }

    fun initView() {
        findViewById<ImageView>(R.id.ivGoBackAMA).setOnClickListener { finish() }
        findViewById<AppCompatButton>(R.id.btnAddNewAddress).setOnClickListener {
            // 跳转到地址编辑页面
            val intent = Intent(getContext(), AddressDetailActivity::class.java)
            // The adapter's empty state tells the edit screen this will be the first address,
            // through a marker extra whose value is the key itself.
            if (mAddressListAdapter.hasNoAddress()) {
                // 这是第一个地址
                intent.putExtra("ThisIsFirstAddress", "ThisIsFirstAddress")
            }
            startActivity(intent)
        }
        val manager = LinearLayoutManager(this@ManageAddressActivity.getContext())
        manager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.rlvAddressList).layoutManager = manager
        findViewById<RecyclerView>(R.id.rlvAddressList).adapter = mAddressListAdapter
        mAddressListAdapter.setListener(this)
        findViewById<RecyclerView>(R.id.rlvAddressList).addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Adds a 10dp gap below every item, including the last.
                outRect.set(0, 0, 0, this@ManageAddressActivity.dp2px(10f).toInt())
            }
        })
    }

    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {
        return if (requsetCode == SET_DEFAULT_ADDRESS) {
            // Uses the id stored by setDefaultAddress, which sets it just before issuing this
            // request.
            BambooAction.get(getContext()).SetDefaultAddress(strSelectAddressId)
        } else if (requsetCode == ADDRESS_LIST) {
            BambooAction.get(getContext()).GetAllMyAddresses()
        } else {
            null
        }
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        if (requestCode == SET_DEFAULT_ADDRESS) {
            // Reloads the list so the shown default matches the server after the change.
            request(ADDRESS_LIST)
        } else if (requestCode == ADDRESS_LIST) {
            val bean = result as BaseBean
            // Code 0 means success: the parsed list replaces the shared
            // BambooApplication.mAddressList and the adapter data; any other code shows the server
            // message and leaves the list as it was.
            if (bean.code == 0) {
                BambooApplication.mAddressList = JSONObject.parseArray(bean.data, AddressListItemBeanItem::class.java)
                mAddressListAdapter.setAllData(BambooApplication.mAddressList)
            } else {
                BambooApplication.mMessageUtils.showMessage(getContext(), bean.msg)
            }
        }
    }

    // 点击地址，修改
    override fun modifyAddress(address: AddressListItemBeanItem) {
        val intent = Intent(getContext(), AddressDetailActivity::class.java)
        // The edit screen receives the whole address as a JSON string rather than just its id.
        intent.putExtra("AddressListItemBeanItem", JSONObject.toJSONString(address).toString())
        startActivity(intent)
    }

    /**
     * Carries the chosen address id from setDefaultAddress to doInBackground; empty until the
     * first tap.
     */
    var strSelectAddressId = ""

    // 设置默认地址
    override fun setDefaultAddress(address: AddressListItemBeanItem) {
        strSelectAddressId = address.id
        request(SET_DEFAULT_ADDRESS)
    }

    override fun selectThisAddress(address: AddressListItemBeanItem) {
        if (isSelectAdd) {
            val intent = Intent()
            intent.putExtra("address", JSONObject.toJSONString(address))
            // The caller reads the chosen address as JSON from the "address" extra, under result
            // code 5342.
            setResult(5342, intent)
            finish()
        }
    }

}
