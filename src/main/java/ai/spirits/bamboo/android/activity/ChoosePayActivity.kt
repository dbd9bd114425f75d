/*
 * Shows the amount to pay and starts a WeChat payment. onCreate reads the Price extra, defaulting
 * to 0.0, and the PayBean extra. initView displays the price and wires the payment row to
 * WXUtils.weixinPay.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.WeixinPayBean
import ai.spirits.bamboo.android.utils.WXUtils

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

/**
 * 功能：选择支付方式，目前仅且微信支付
 */
class ChoosePayActivity: BambooActivity() {

    /**
     * Assigned only when the PayBean extra is present.
     */
    lateinit var mWeixinPayBean: WeixinPayBean

    var dPrice = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_pay)
        dPrice = if (intent.hasExtra("Price")) intent.getDoubleExtra("Price", 0.0) else 0.0
        if (intent.hasExtra("PayBean")) {
            mWeixinPayBean = intent.getSerializableExtra("PayBean") as WeixinPayBean
        } else {
            Toast.makeText(this, "错误的支付信息", Toast.LENGTH_SHORT).show()
            finish()
        }
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvNeedPayMoney).text = dPrice.toString()
        findViewById<ImageView>(R.id.ivGoBackACP).setOnClickListener { finish() }

        findViewById<ConstraintLayout>(R.id.clWxPay).setOnClickListener {
            WXUtils.weixinPay(this,mWeixinPayBean)
            // Closes as soon as the payment call returns; this screen does not wait for the
            // payment result.
            finish()
        }

    }
}
