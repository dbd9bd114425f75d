/*
 * Shows one gift's details and lets the user either exchange it or start paying for it, depending
 * on whether the "bNeedPay" extra is present. onCreate reads the intent extras, then initView
 * shows either the exchange or the pay containers, then request(GET_DETAIL) loads the gift.
 * doInBackground maps each request code to a BambooAction call, and onSuccess routes the result:
 * the detail goes to updateItemInfoNShow, which fills the pager, prices and address card and wires
 * the confirm button to EXCHANGE_GIFT. The shared state is nowAddress, which is updated by
 * findMyDefaultAddress and selectAddressLauncher, and bIsBlindBox, which lets both requests skip
 * the address check.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.bean.AddressListItemBeanItem
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.GiftItemBean
import ai.spirits.bamboo.android.bean.WeixinPayBean

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.cyralor.core.async.TokenException

import java.io.IOException
import java.io.Serializable
import java.util.ArrayList

class PayToWinGiftDetailActivity : BambooActivity() {
    /**
     * Request codes passed to request(); doInBackground and onSuccess branch on them, so each must
     * stay distinct.
     */
    val GET_DETAIL = 1000
    val EXCHANGE_GIFT = 1001
    val PAY_BILL = 1002
    val EXCHANGE_PAY_BILL = 1003
    /**
     * When non-empty, EXCHANGE_GIFT calls ExchangePaiedGift with this order number instead of
     * ExchangeGift, and the success screen gets "Paied" instead of an order number.
     */
    var strOrder = ""

    /**
     * Evaluated at construction, before onCreate, from the app-wide address list; onResume reads
     * it again while none is set, and updateItemInfoNShow reads it again.
     */
    var nowAddress: AddressListItemBeanItem? = findMyDefaultAddress()
    override fun onResume() {
        super.onResume()
        // Re-reading here picks up an address added to the app-wide list while this screen was in
        // the background.
        if (nowAddress == null) nowAddress = findMyDefaultAddress()
        // Set outside this file; once it is true, returning to this screen closes it at once.
        if (BambooApplication.bIsPaiedFinished) {
            finish()
        }
    }

    var strGiftId = ""
    var strBobyId = ""
    var strIntegral = ""
    /**
     * True when the "bNeedPay" key is present at all; the extra's value is never read.
     */
    var bNeedPay = false
    /**
     * Stays 0.0 until a detail arrives in pay mode; it is passed to ChoosePayActivity as "Price".
     */
    var fPrice = 0.0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ai.spirits.bamboo.android.R.layout.activity_pay_to_win_gift_detail)

        strGiftId = if (intent.hasExtra("GiftId")) intent.getStringExtra("GiftId") ?: "" else ""
        strBobyId = if (intent.hasExtra("BabyId")) intent.getStringExtra("BabyId") ?: "" else ""
        strOrder = if (intent.hasExtra("OrderNo")) (intent.getStringExtra("OrderNo").toString() + "") else ""
        strIntegral = if (intent.hasExtra("Integral")) (intent.getStringExtra("Integral").toString() + "") else ""
        bNeedPay = intent.hasExtra("bNeedPay")
        // initView runs before request(GET_DETAIL) so the correct mode containers are visible
        // while the detail loads.
        initView()
        request(GET_DETAIL)
    }

    private fun initView() {
        val ivGoBack: ImageView = findViewById(ai.spirits.bamboo.android.R.id.ivGoBackAPTWGD)
        ivGoBack.setOnClickListener { finish() }
        // Pay mode shows the two pay containers and hides the two exchange ones; the else branch
        // does the reverse, so only one pair is ever visible.
        if (bNeedPay) {
            val clContainer: ConstraintLayout = findViewById(ai.spirits.bamboo.android.R.id.clExchangeContainer)
            clContainer.setVisibility(View.GONE)
            val clExchangeButtonContainer: ConstraintLayout = findViewById(ai.spirits.bamboo.android.R.id.clExchangeButtonContainer)
            clExchangeButtonContainer.setVisibility(View.GONE)
            val clNeedPayContainer: ConstraintLayout = findViewById(ai.spirits.bamboo.android.R.id.clNeedPayContainer)
            clNeedPayContainer.setVisibility(View.VISIBLE)
            val clNeedPayButtonContainer: ConstraintLayout = findViewById(ai.spirits.bamboo.android.R.id.clNeedPayButtonContainer)
            clNeedPayButtonContainer.setVisibility(View.VISIBLE)
        } else {
            val clContainer: ConstraintLayout = findViewById(ai.spirits.bamboo.android.R.id.clExchangeContainer)
            clContainer.setVisibility(View.VISIBLE)
            val clExchangeButtonContainer: ConstraintLayout = findViewById(ai.spirits.bamboo.android.R.id.clExchangeButtonContainer)
            clExchangeButtonContainer.setVisibility(View.VISIBLE)
            val clNeedPayContainer: ConstraintLayout = findViewById(ai.spirits.bamboo.android.R.id.clNeedPayContainer)
            clNeedPayContainer.setVisibility(View.GONE)
            val clNeedPayButtonContainer: ConstraintLayout = findViewById(ai.spirits.bamboo.android.R.id.clNeedPayButtonContainer)
            clNeedPayButtonContainer.setVisibility(View.GONE)
        }
        // The listener is set in both modes, but btnPay can only be reached when the pay container
        // is visible.
        val btnPay: AppCompatButton = findViewById(ai.spirits.bamboo.android.R.id.btnPay)
        btnPay.setOnClickListener { v: View? ->
            request(
                PAY_BILL
            )
        }
    }

    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {

        if (requsetCode == PAY_BILL) {
            // Blind-box items need no address, but bIsBlindBox is only set once the detail has
            // loaded, so before that the address check always applies.
            if (nowAddress == null&&!bIsBlindBox) {
                runOnUiThread {
                    BambooApplication.mMessageUtils.showMessage(getContext(), "您还未填写收货地址，请先添加收货地址", "好的", object : Handler() {
                        override fun handleMessage(msg: Message) {
                            super.handleMessage(msg)
                            if (msg.what == 0) {
                                val intent = Intent(getContext(), AddressDetailActivity::class.java)
                                intent.putExtra("selectAddress", true)
                                selectAddressLauncher.launch(intent)
                            }
                        }
                    })
                }
                // Returning null skips the network call; the dialog's button (what == 0) opens
                // the address editor instead.
                return null
            }
            // An empty field sends 0 leaves; otherwise the text is parsed, e.g. "30" gives 30, and
            // non-integer text makes toInt throw NumberFormatException.
            var nLeaf = 0
            val etExchangeLeafCount = findViewById<EditText>(ai.spirits.bamboo.android.R.id.etExchangeLeafCount)
            if (etExchangeLeafCount!!.text.toString().length != 0) {
                nLeaf = etExchangeLeafCount!!.text.toString().toInt()
            }
            // With no address, which is only possible for a blind box here, an empty id is sent.
            return BambooAction.get(getContext()).PayBill(strBobyId, strGiftId, if (nowAddress == null) {
                ""
            } else {
                nowAddress!!.id ?: ""
            }, nLeaf)
        }
        // Uses the same address check and dialog as PAY_BILL.
        if (requsetCode == EXCHANGE_GIFT) {
            if (nowAddress == null&&!bIsBlindBox) {
                runOnUiThread {
                    BambooApplication.mMessageUtils.showMessage(
                        getContext(),
                        "您还未填写收货地址，请先添加收货地址",
                        "好的",
                        object : Handler() {
                            override fun handleMessage(msg: Message) {
                                super.handleMessage(msg)
                                if (msg.what == 0) {
                                    val intent =
                                        Intent(getContext(), AddressDetailActivity::class.java)
                                    intent.putExtra("selectAddress", true)
                                    selectAddressLauncher.launch(intent)
                                }
                            }
                        })
                }
                return null
            }
            // An empty strOrder means a new exchange for this gift and address; otherwise the
            // already-paid order is redeemed by its number.
            return if (strOrder.isEmpty()) BambooAction.get(getContext()).ExchangeGift(
                strBobyId,
                strGiftId,
                if (nowAddress == null) {
                    ""
                } else {
                    nowAddress!!.id ?: ""
                }
            ) else BambooAction.get(getContext()).ExchangePaiedGift(strOrder)
        }
        if (requsetCode == GET_DETAIL) {
            // The detail is fetched only by gift id; its result is handled in onSuccess.
            return BambooAction.get(this).CheckGiftDetail(strGiftId)
        }
        // Unknown codes produce a null result, which onSuccess ignores for EXCHANGE_GIFT and
        // PAY_BILL.
        return null
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        if (requestCode == EXCHANGE_GIFT) {
            // Null means the address check stopped the request, so there is nothing to show.
            if (result == null) {
                return
            }
            val res = result as BaseBean
            // Code 0 is treated as success; any other code shows the server's msg.
            if (res.code == 0) {
                val intent = Intent(getContext(), OperateSuccesActivity::class.java)
                if (strOrder.isEmpty()) {
                    // The success screen receives data and msg joined by one space, e.g. "A123
                    // ok".
                    intent.putExtra("OrderNo", res.data + " " + res.msg)
                } else {
                    intent.putExtra("Paied", true)
                }
                startActivity(intent)
                finish()
            } else {
                BambooApplication.mMessageUtils.showMessage(this, res.msg)
            }
        } else if (requestCode == PAY_BILL) {
            if (result == null) return
            val res = result as BaseBean
            if (res.code == 0) {
                // The data string is parsed as a WeixinPayBean and handed on as Serializable
                // together with fPrice.
                val bean = JSONObject.parseObject(res.data, WeixinPayBean::class.java)
                val intent = Intent(this, ChoosePayActivity::class.java)
                intent.putExtra("PayBean", bean as Serializable)
                intent.putExtra("Price", fPrice)
                // This screen stays open; onResume closes it once the app-wide paid flag is set.
                startActivity(intent)
            } else {
                BambooApplication.mMessageUtils.showMessage(this, res.msg)
            }
        } else if (requestCode == GET_DETAIL) {
            val res = result as BaseBean
            if (res.code == 0) {
                // The data string is parsed into the gift bean that drives the whole page.
                val mGiftItemBean = JSONObject.parseObject(res.data, GiftItemBean::class.java)
                updateItemInfoNShow(mGiftItemBean)
            } else {
                BambooApplication.mMessageUtils.showMessage(this, res.msg)
            }
        }
    }

    fun updateItemInfoNShow(mGiftItemBean:GiftItemBean) {
        // Clearing first means a repeated detail load replaces the pages instead of appending to
        // them.
        imageViews.clear()
        // picUrl is comma-separated, and empty parts are skipped, e.g. "a.jpg,,b.jpg," yields two
        // pages.
        val pics = mGiftItemBean.picUrl!!.split(",")
        for (pic in pics) {
            if (pic!="") {
                val mContainer = layoutInflater.inflate(
                    ai.spirits.bamboo.android.R.layout.layout_slid_image, null
                )
                val mImageView = mContainer.findViewById<AppCompatImageView>(ai.spirits.bamboo.android.R.id.ivImage)
                Glide.with(getContext()).load(pic).centerCrop().into(mImageView)
                imageViews.add(mContainer)
            }
        }
        val vpContainer = findViewById<ViewPager>(ai.spirits.bamboo.android.R.id.vpImageContainer)
        // The adapter is set after imageViews is filled, because getCount reads its size directly.
        vpContainer.adapter = mPagerAdapter
        val tvTitile = findViewById<TextView>(ai.spirits.bamboo.android.R.id.tvItemDetailTitle)
        tvTitile.text = mGiftItemBean.title
        val tvLeft = findViewById<TextView>(ai.spirits.bamboo.android.R.id.tvStoreLeft)
        tvLeft.text = "余" + mGiftItemBean.goodsNum + "件"
        if (bNeedPay) {
            run {
                // In pay mode the price is shown with a yuan sign and kept in fPrice for
                // ChoosePayActivity.
                fPrice = mGiftItemBean.price
                val tvPrice = findViewById<TextView>(ai.spirits.bamboo.android.R.id
                    .tvPrice)
                tvPrice.text = "¥" + mGiftItemBean.price
            }
        } else {
            run {
                // In exchange mode the cost shows the "Integral" extra if one was passed,
                // otherwise the gift price.
                if (strIntegral == "")
                    findViewById<TextView>(ai.spirits.bamboo.android.R.id.tvItemCost).text =
                        mGiftItemBean.price.toString()
                else findViewById<TextView>(ai.spirits.bamboo.android.R.id.tvItemCost).text =
                        strIntegral!!
                // The label shows the price as a float, e.g. price 20.0 shows "剩余20.0金叶子".
                val leftLeaf = mGiftItemBean.price.toFloat()
                val tvLeft = findViewById<TextView>(ai.spirits.bamboo.android.R.id.tvGoldLeafLeft)
                tvLeft.text = "剩余" + leftLeaf + "金叶子"
            }
        }

        // This replaces any address picked earlier through selectAddressLauncher with the default
        // one from the app-wide list.
        nowAddress = findMyDefaultAddress()
        // With no address, the card is hidden and the link becomes an add-address action that
        // opens AddressDetailActivity.
        if (nowAddress == null) {
            var clAddressContainer = findViewById<View>(ai.spirits.bamboo.android.R.id.clAddressContainer)
            clAddressContainer?.visibility = View.GONE

            findViewById<TextView>(ai.spirits.bamboo.android.R.id.tvChangeAddress)?.text = "新增地址"

            val tvChange = findViewById<TextView>(ai.spirits.bamboo.android.R.id.tvChangeAddress)
            tvChange.setOnClickListener {

                val intent = Intent(getContext(), AddressDetailActivity::class.java)
                intent.putExtra("selectAddress", true)
                selectAddressLauncher.launch(intent)
            }
        } else {
            val clAddressContainer = findViewById<ConstraintLayout>(ai.spirits.bamboo.android.R.id.clAddressContainer)
            clAddressContainer?.visibility = View.VISIBLE

            findViewById<TextView>(ai.spirits.bamboo.android.R.id.tvChangeAddress)?.text = "更换地址"
            if (nowAddress != null) {
                var tvNowName = findViewById<TextView>(ai.spirits.bamboo.android.R.id.tvNowName)
                tvNowName.setText(nowAddress!!.name)
                var tvNowPhone = findViewById<TextView>(ai.spirits.bamboo.android.R.id.tvNowPhone)
                tvNowPhone.setText(nowAddress!!.phone)
                var tvNowAddressDetail = findViewById<TextView>(ai.spirits.bamboo.android.R.id.tvNowAddressDetail)
                tvNowAddressDetail.setText(nowAddress!!.provinceName + " " + nowAddress!!.cityName + " " + nowAddress!!
                .areaName + " " + nowAddress!!.address)
            }
            // With an address, the link opens ManageAddressActivity so another saved address can
            // be picked.
            val tvChange = findViewById<TextView>(ai.spirits.bamboo.android.R.id.tvChangeAddress)
            tvChange.setOnClickListener {
                val intent = Intent(getContext(), ManageAddressActivity::class.java)
                intent.putExtra("selectAddress", true)
                selectAddressLauncher.launch(intent)
            }
        }
        // Blind boxes hide all address UI and set bIsBlindBox, so both request branches and the
        // confirm check skip the address requirement.
        if (mGiftItemBean.goodsTypeCode == "blind_box") {
            val clAddressContainer = findViewById<ConstraintLayout>(ai.spirits.bamboo.android.R.id.clAddressContainer)
            clAddressContainer.visibility = View.GONE
            findViewById<TextView>(ai.spirits.bamboo.android.R.id.tvShouHuoDiZhi).visibility=View.GONE
            findViewById<TextView>(ai.spirits.bamboo.android.R.id.tvChangeAddress).visibility=View.GONE
            bIsBlindBox=true
        }

        val btnCancel = findViewById<AppCompatButton>(ai.spirits.bamboo.android.R.id.btnCancel)
        btnCancel.setOnClickListener { view: View? -> finish() }
        val btnConfirm = findViewById<AppCompatButton>(ai.spirits.bamboo.android.R.id.btnConfirm)
        btnConfirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Non-blind-box items need an address; the toast returns before any request is
                // made.
                if (nowAddress == null&&mGiftItemBean.goodsTypeCode!="blind_box") {
                    Toast.makeText(getContext(), "未选择收货地址", Toast.LENGTH_SHORT).show()
                    return
                }
                // The gift id from the loaded detail overwrites the one from the intent before the
                // exchange request.
                strGiftId = mGiftItemBean.id!!
                if (mGiftItemBean.goodsTypeCode == "blind_box") {
                    // A blind box needs explicit confirmation; only a message with what == 1 from
                    // the dialog sends the request.
                    BambooApplication.mMessageUtils.showMessageWithCancel(
                        getContext(),
                        "捐赠后将无法退还，请确认是否捐助？",
                        "确认",
                        "取消",
                        object : Handler() {
                            override fun handleMessage(msg: Message) {
                                super.handleMessage(msg)
                                if (msg.what == 1) {
                                    request(EXCHANGE_GIFT)
                                }
                            }
                        })
                } else {
                    request(EXCHANGE_GIFT)
                }
            }
        })
    }




    /**
     * The pages are the prebuilt views in imageViews: instantiateItem adds the view at the
     * position and returns that same view as its key, so isViewFromObject only needs an equality
     * check.
     */
    var mPagerAdapter: PagerAdapter = object : PagerAdapter() {
        override fun getCount(): Int {
            return imageViews.size
        }

        // The view is removed by position, so imageViews must not change while the pager holds
        // pages.
        override fun destroyItem(container: View, position: Int, `object`: Any) {
            (container as ViewPager).removeView(imageViews[position])
        }

        override fun instantiateItem(container: View, position: Int): Any {
            (container as ViewPager).addView(imageViews[position])
            return imageViews[position]
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }
    }

    // Prefers the address marked as default (status 1), otherwise the first one in the list
    private fun findMyDefaultAddress(): AddressListItemBeanItem? {

        // find { true } returns the first element, or null when the list is empty, so an empty
        // list gives no address.
        return BambooApplication.mAddressList.find {
            it.status==1
        }?:BambooApplication.mAddressList.find {
            true
        }
    }

    /**
     * It is registered in a property initializer, which runs during construction, because
     * registerForActivityResult has to be called before the activity reaches STARTED.
     */
    private val selectAddressLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultCallback<ActivityResult> { result : ActivityResult ->
            if (result?.resultCode == 5342) {
                val clAddressContainer = findViewById<ConstraintLayout>(ai.spirits.bamboo.android.R.id.clAddressContainer)
                clAddressContainer?.visibility = View.VISIBLE
                findViewById<TextView>(ai.spirits.bamboo.android.R.id.tvChangeAddress)?.text = "更换地址"

                // The "address" extra is parsed as JSON into an address bean; a missing extra
                // leads to an empty string being parsed.
                var strResultAddress = result.data?.getStringExtra("address") ?: ""
                var thisAddress = JSONObject.parseObject(strResultAddress, AddressListItemBeanItem::class.java)
                nowAddress = thisAddress
                // The card is filled from a local copy of nowAddress, which also lets Kotlin
                // smart-cast it as non-null.
                runOnUiThread() {
                    var cur = nowAddress
                    if (cur != null) {
                        var tvNowName = findViewById<TextView>(ai.spirits.bamboo.android.R.id.tvNowName)
                        tvNowName.setText(cur.name)
                        var tvNowPhone = findViewById<TextView>(ai.spirits.bamboo.android.R.id.tvNowPhone)
                        tvNowPhone.setText(cur.phone)
                        var tvNowAddressDetail = findViewById<TextView>(ai.spirits.bamboo.android.R.id.tvNowAddressDetail)
                        tvNowAddressDetail.setText(cur.provinceName + " " + cur.cityName + " " + cur.areaName + " " + cur.address)
                    }
                }
            }
        })

    /**
     * mPagerAdapter is declared above this field but only reads it when the pager calls it, after
     * construction.
     */
    val imageViews: ArrayList<View> = ArrayList()
    /**
     * Becomes true only after a blind-box detail loads and is never reset to false.
     */
    private var bIsBlindBox=false
}
