/*
 * Edits the integral amount paid on one order. The order arrives as JSON in the "Data" extra, and
 * its first item's image, name and price are shown with the field prefilled from integral. Saving
 * starts request code MODIFY_PAY_INTEGRAL. doInBackground sends the order number and the field
 * text to ModifyOrder, and onSuccess closes the screen on code 0 or shows the server message
 * otherwise.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.OrderItemBean

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton

import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide

class ChangeGoldLeafCountActivity : BambooActivity() {
    /**
     * Request code that the save button, doInBackground and onSuccess all use to select the
     * modify-order branch.
     */
    val MODIFY_PAY_INTEGRAL = 1000
    /**
     * 订单No.
     */
    var orderNo = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_gold_leaf)
        // Without this extra nothing is filled in and the save button gets no listener, so no
        // modify request can start.
        if (intent.hasExtra("Data")) {
            mData = JSONObject.parseObject(
                intent.getStringExtra("Data"),
                OrderItemBean::class.java
            )
            val tempData = mData!!.data.first()
            // The image address is the server base joined to the item's relative path by plain
            // string concatenation.
            Glide.with(context).load(mData!!.imageServerSite + tempData.imgUrl).centerCrop()
                .into(findViewById<ImageView>(R.id.ivImage))
            findViewById<TextView>(R.id.tvItemDetailTitle).text = tempData.goodsName
            findViewById<TextView>(R.id.tvPrice).text = tempData.price.toString()
            findViewById<EditText>(R.id.etExchangeLeafCount).setText(mData!!.integral.toString())
            // Kept on its own so doInBackground needs only this number, not the whole bean.
            orderNo = mData!!.orderNo
            findViewById<AppCompatButton>(R.id.btnSaveModify).setOnClickListener { request(MODIFY_PAY_INTEGRAL) }
        }
    }

    private var mData: OrderItemBean? = null
    override fun doInBackground(requsetCode: Int): Any? {
        if (requsetCode == MODIFY_PAY_INTEGRAL) {
            // The amount goes as the raw field text, so ModifyOrder gets whatever is typed there,
            // edited or empty, not the value parsed on entry.
            return BambooAction.get(context).ModifyOrder(
                orderNo,
                findViewById<EditText>(R.id.etExchangeLeafCount).text.toString()
            )
        }
        return null
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        // A null result stops here with neither a toast nor finish, so the screen stays open.
        if (result == null) return
        if (requestCode == MODIFY_PAY_INTEGRAL) {
            val bean = result as BaseBean
            if (bean.code == 0) {
                Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                BambooApplication.mMessageUtils.showMessage(context, bean.msg)
            }
        }
    }
}
