/*
 * Shows a success page in one of two modes chosen by the launching intent. Payment mode shows a
 * fixed notice and a button to the order list, while exchange mode shows the order number and a
 * button that just closes the page.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.R

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.cyralor.core.BaseActivity

// 操作成功页面
class OperateSuccesActivity : BaseActivity() {
    var isPaied = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operate_success)

        // Only the presence of the "Paied" extra counts; its value is never read.
        isPaied = intent.hasExtra("Paied")
        if (isPaied) {
            findViewById<TextView>(R.id.tvExchangeSucdessTitle).setText("支付成功！")
            findViewById<TextView>(R.id.tvOrderNo).setText("如有疑问，请联系客服处理！")
            findViewById<ImageView>(R.id.ivCopyOrderNo).visibility = View.GONE

            findViewById<AppCompatButton>(R.id.btnCheckBill).setText("查看订单")
            findViewById<AppCompatButton>(R.id.btnCheckBill).setOnClickListener {
                // Finishing after opening the order list means back from there skips this page.
                startActivity(Intent(getContext(), OrderListActivity::class.java))
                finish()
            }
        } else {
            // If "OrderNo" is missing, toString on the null result gives the text "null", which is
            // then shown.
            strOrderNo = intent.getStringExtra("OrderNo").toString()
            findViewById<TextView>(R.id.tvExchangeSucdessTitle).setText("恭喜您，兑换成功！")
            findViewById<TextView>(R.id.tvOrderNo).setText("订单编号：$strOrderNo")

            findViewById<ImageView>(R.id.ivCopyOrderNo).visibility = View.VISIBLE

            findViewById<AppCompatButton>(R.id.btnCheckBill).setText("确定")
            findViewById<AppCompatButton>(R.id.btnCheckBill).setOnClickListener { finish() }
        }
    }

    var strOrderNo: String = ""
}
