/*
 * Shows the order list for the selected child and lets the user switch child from a dialog. Each
 * onResume rebuilds the child dialog. Its callback stores the selected child in BambooApplication,
 * copies its id into strBobyId, loads the avatar and issues GET_ORDER_LIST. doInBackground maps
 * that code to an OrderList call for strBobyId, and onSuccess parses the returned BaseBean data
 * into OrderItemBean rows for the adapter. The adapter reports row actions back through a Handler.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.ChildrenSelectInterface
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.OrderListAdapter
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.OrderItemBean
import ai.spirits.bamboo.android.expand.dp2px

import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cyralor.core.async.TokenException
import com.cyralor.core.utils.UIUtils

import kotlinx.android.synthetic.main.activity_order_list.*

import java.io.IOException

class OrderListActivity : BambooActivity(), ChildrenSelectInterface {
    /**
     * Id of the child whose orders are fetched. It stays "" until a non-empty child list has been
     * seen. It becomes "null" when the selected child or its bobyId is null, because toString on a
     * null receiver yields that text.
     */
    var strBobyId = ""
    /**
     * Request code checked in both doInBackground and onSuccess, so only this request is handled
     * there.
     */
    val GET_ORDER_LIST = 1000
    val mOrderListAdapter: OrderListAdapter by lazy {
        OrderListAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_list)
        initView()
    }

    fun initView() {
        ivGoBackAOL.setOnClickListener {
            finish()
        }
        ivChildHeadAOL.setOnClickListener {
            // A dialog that is already showing is dismissed and shown again. While no dialog
            // exists, the click does nothing.
            ChildrenSelectInterface.selectChildDialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
                it.show()
            }
        }
        val manager = LinearLayoutManager(getContext()).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        rlvList.layoutManager = manager
        rlvList.adapter = mOrderListAdapter
        mOrderListAdapter.setHandler(object : Handler(){
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // Message 1 carries an order whose number is copied to the clipboard
                if (msg.what == 1){
                    val bean = msg.obj as OrderItemBean
                    setStringInClipBoard(bean.orderNo)
                }

            }
        })
        // Puts a 10dp gap below every row, converted to pixels for the screen density.
        rlvList.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                outRect.set(
                    0,
                    0,
                    0,
                    this@OrderListActivity.dp2px(10f).toInt()
                )
            }
        })


    }

    override fun onResume() {
        super.onResume()
        createSelectChildDialog(getContext()) {
            // With an empty child list, the earlier selection and strBobyId are kept. The request
            // below still runs with the old id or with "".
            if (ChildrenSelectInterface.mBaseHorizontalChildAdapter.getAllData().isNotEmpty()){
                BambooApplication.selectedChild =
                    ChildrenSelectInterface.mBaseHorizontalChildAdapter.getSelectedChild()
                strBobyId = BambooApplication.selectedChild?.bobyId.toString()
            }

            Glide.with(getContext()).load(BambooApplication.selectedChild?.img)
                .apply(
                    RequestOptions.bitmapTransform(RoundedCorners(UIUtils.dp2px(30f).toInt()))
                )
                .transform(CircleCrop())
                .into(ivChildHeadAOL)
            // Issued inside the callback, after strBobyId has been updated, so the fetch uses the
            // current child.
            request(GET_ORDER_LIST)
        }

    }
    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {
        if (requsetCode == GET_ORDER_LIST){
            // Both "" (never set) and "null" (no selected child or no id) mean there is no child.
            // The toast is posted with runOnUiThread, the screen closes, and the null result is
            // ignored by onSuccess.
            if (strBobyId == "" || strBobyId == "null") {
                runOnUiThread { Toast.makeText(getContext(), "您还没有添加宝贝哦", Toast.LENGTH_SHORT).show() }
                finish()
                return null
            }
            return BambooAction.get(getContext()).OrderList(strBobyId)
        }
        return null
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        if (requestCode == GET_ORDER_LIST) {
            // Null means there was no child to ask for; a result that is not a BaseBean throws
            // ClassCastException here.
            if (result == null) return
            result as BaseBean
            if (result.code == 0) {
                // data holds a JSON array, and each element becomes one OrderItemBean row passed
                // to the adapter.
                val list = JSONObject.parseArray(result.data, OrderItemBean::class.java)
                mOrderListAdapter.setData(list)
            }else{
                // On a non-zero code, the server's msg is shown and the adapter is not touched.
                BambooApplication.mMessageUtils.showMessage(getContext(),result.msg)
            }
        }
    }
}
