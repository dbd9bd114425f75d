/*
 * Shows a child's gold-leaf balance and two gift grids: one for gifts bought with the balance and
 * one for paid gifts. It opens the detail, order, rule, roller and add-gift screens from them. All
 * network work goes through request codes: request(code) leads to doInBackground, which calls the
 * matching BambooAction method, and then to onSuccess, which reads the BaseBean reply for the same
 * code. onCreate loads the address list, builds the item-detail dialog and wires the views; each
 * onResume clears the balance override, rebuilds the child picker and reloads the gifts. Shared
 * state lives in BambooApplication: selectedChild decides whose gifts load, and mAddressList
 * supplies the default address.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.ChildrenSelectInterface
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.ExchangeItemAdapter
import ai.spirits.bamboo.android.adapters.PayToExchangeItemAdapter
import ai.spirits.bamboo.android.bean.AddressListItemBeanItem
import ai.spirits.bamboo.android.bean.AllItemBean
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.expand.dp2px
import ai.spirits.bamboo.android.expand.getScreenWidth
import ai.spirits.bamboo.android.inerface.GiftOperateListener
import ai.spirits.bamboo.android.widget.NoScrollGridLayoutManager

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cyralor.core.async.TokenException
import com.cyralor.core.utils.UIUtils

import java.io.IOException
import kotlin.math.max

/**
 * Serves as the click listener for both gift adapters through GiftOperateListener and takes the
 * child picker from ChildrenSelectInterface.
 */
class GoldLeafGiftLIstActivity : BambooActivity(), GiftOperateListener, ChildrenSelectInterface {
    /**
     * Request codes passed to request(); doInBackground and onSuccess switch on the same values,
     * so each must stay distinct.
     */
    val CHECK_GIFT_LIST = 1000
    val ADDRESS_LIST = 1001
    val EXCHANGE_GIFT = 1002

    private val mExchangeItemAdapter by lazy { ExchangeItemAdapter() }
    private val mSelfPayItemAdapter by lazy { PayToExchangeItemAdapter() }

    /**
     * Grid column count, recomputed in initView and onConfigurationChanged and never below 2;
     * resizeListWidth multiplies it by itemWidth.
     */
    var iItemColumnCount = 2
    /**
     * Width of one grid cell in dp; dp2px converts it to pixels before it sizes the lists.
     */
    val itemWidth = 160f

    /**
     * This field and the other view fields below belong to the item-detail dialog layout and stay
     * null until initItemDetailDialog runs.
     */
    var tvName: TextView? = null
    var tvPhone: TextView? = null
    var tvAddressDetail: TextView? = null
    /**
     * Set when the activity object is built, from whatever BambooApplication.mAddressList holds at
     * that moment. The ADDRESS_LIST reply refreshes that list but not this field; EXCHANGE_GIFT
     * repeats the lookup while this is still null.
     */
    var nowAddress: AddressListItemBeanItem? = findMyDefaultAddress()

    var itemDetailDialog: Dialog? = null

    var ivItemDetailImage: ImageView? = null
    var tvItemDetailTitle: TextView? = null
    var tvStoreLeft: TextView? = null
    var tvItemCost: TextView? = null
    var tvGoldLeafLeft: TextView? = null

    var tvChangeAddress: TextView? = null

    var btnCancel: AppCompatButton? = null
    var btnConfirm: AppCompatButton? = null
    var clAddressContainer: ConstraintLayout? = null
    var tvShouHuoDiZhi: TextView? = null

    /**
     * Balance override: 0f means onSuccess shows and stores the balance text from the server
     * reply, and any other value is shown instead. onResume sets it back to 0f.
     */
    var exchangeLeftLeafCount = 0f

    /**
     * Gift id sent with EXCHANGE_GIFT; it starts empty.
     */
    var strGoodId = ""

    /**
     * Handles the address picker's result. Only result code 5342 is acted on; any other code
     * leaves the dialog and nowAddress unchanged.
     */
    private val selectAddressLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == 5342) {
            clAddressContainer?.visibility = View.VISIBLE
            tvChangeAddress?.text = "更换地址"
            // The address arrives as a JSON string extra and is parsed into nowAddress; a missing
            // extra becomes an empty string.
            val addressInfo = it.data?.getStringExtra("address") ?: ""
            nowAddress = JSONObject.parseObject(
                addressInfo, AddressListItemBeanItem::class.java
            )
            runOnUiThread {
                nowAddress?.let {
                    // The !! calls rely on initItemDetailDialog, called from onCreate, having set
                    // these views.
                    tvName!!.text = it.name
                    tvPhone!!.text = it.phone
                    // Joins province, city, area and street with single spaces.
                    tvAddressDetail!!.text = it.provinceName + " " + it.cityName + " " + it.areaName + " " + it.address
                }
            }
        }
    }

    /**
     * The address list is requested first, so findMyDefaultAddress has data to read later. The
     * dialog views are built before initView wires the screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gold_leaf_gift)
        request(ADDRESS_LIST)
        initItemDetailDialog()
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Cleared so the next CHECK_GIFT_LIST reply shows the server's balance rather than a
        // leftover value.
        exchangeLeftLeafCount = 0f

        // The picker starts on the child the card opened this screen for; an empty id is passed
        // when no child is selected.
        ChildrenSelectInterface.mBaseHorizontalChildAdapter.setChildren(BambooApplication.allChildren)
        setSelectChildByBabyId(
            BambooApplication.selectedChild?.bobyId ?: ""
        )
        // Runs when a child is chosen in the picker. It takes the chosen child only if the adapter
        // holds any children, reloads the avatar as a circle and refreshes the gift list for that
        // child.
        createSelectChildDialog(getContext()) {
            if (ChildrenSelectInterface.mBaseHorizontalChildAdapter.getAllData().isNotEmpty()) {
                BambooApplication.selectedChild =
                    ChildrenSelectInterface.mBaseHorizontalChildAdapter.getSelectedChild()
            }
            Glide.with(getContext()).load(
                BambooApplication.selectedChild?.img
            ).apply(RequestOptions.bitmapTransform(RoundedCorners(UIUtils.dp2px(30f).toInt())))
                .transform(CircleCrop()).into(findViewById<ImageView>(R.id.ivChildHead))

            request(CHECK_GIFT_LIST)
        }
        // Reloads the gifts on every resume, for example after coming back from a detail or
        // add-gift screen.
        request(CHECK_GIFT_LIST)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Fits 160dp cells plus 20dp each into the width less 20dp, with a floor of 2. Example:
        // 800dp gives 780 / 180 = 4; 360dp gives 1, which is raised to 2.
        iItemColumnCount =
            max(2, (newConfig.screenWidthDp - 20) / (itemWidth.toInt() + 20))
        resizeListWidth()
        //change column count.
        findViewById<RecyclerView>(R.id.rlvGiftList).layoutManager =
            NoScrollGridLayoutManager(getContext(), iItemColumnCount).apply { setScrollEnabled(false) }
        // Each list gets a new layout manager with the new span count; the item decorations added
        // in initView stay on the RecyclerView.
        mExchangeItemAdapter.notifyDataSetChanged()

        // The self-pay list gets the same treatment, so both grids keep the same column count.
        findViewById<RecyclerView>(R.id.rlvSelfPayGiftList).layoutManager =
            NoScrollGridLayoutManager(getContext(), iItemColumnCount).apply { setScrollEnabled(false) }
        mSelfPayItemAdapter.notifyDataSetChanged()
    }

    /**
     * Sets each list's width to exactly its column count times one cell in pixels. Example: 3
     * columns at 2 pixels per dp gives 3 × 320 = 960 pixels.
     */
    fun resizeListWidth() {
        val giftList = findViewById<RecyclerView>(R.id.rlvGiftList)
        val listLayoutParam = giftList.layoutParams
        listLayoutParam.width = iItemColumnCount * dp2px(itemWidth).toInt()
        giftList.layoutParams = listLayoutParam

        val selfPayGiftList = findViewById<RecyclerView>(R.id.rlvSelfPayGiftList)
        val selfPayLayoutParam = selfPayGiftList.layoutParams
        selfPayLayoutParam.width = iItemColumnCount * dp2px(itemWidth).toInt()
        selfPayGiftList.layoutParams = selfPayLayoutParam
    }

    fun initView() {
        findViewById<ImageView>(R.id.ivGoBackAGLG).setOnClickListener { finish() }

        // Re-shows the picker: a showing dialog is dismissed first, and nothing happens if the
        // dialog was never created.
        findViewById<ImageView>(R.id.ivChildHead).setOnClickListener {
            ChildrenSelectInterface.selectChildDialog?.let {
                if (it.isShowing) it.dismiss()
                it.show()
            }
        }

        findViewById<TextView>(R.id.tvCheckMyOrder).setOnClickListener {
            startActivity(Intent(getContext(), OrderListActivity::class.java))
        }

        findViewById<TextView>(R.id.tvExchangeRule).setOnClickListener {
            BambooApplication.mMessageUtils.showMessage(
                getContext(),
                "金叶子兑换规则",
                getString(R.string.exchangeRule),
                "我知道了", null
            )
        }

        //init RecyclerView
        iItemColumnCount =
            max(
                2,
                (getScreenWidth() / (dp2px(itemWidth)).toInt())
            )
        // Here the count is the screen width in pixels divided by one cell in pixels, not the dp
        // formula of onConfigurationChanged. Example: 1080 pixels at 3 pixels per dp gives 1080 /
        // 480 = 2.
        resizeListWidth()
        val gridLayoutManager = NoScrollGridLayoutManager(getContext(), iItemColumnCount)
        // Scrolling is turned off in the grid itself.
        gridLayoutManager.setScrollEnabled(false)
        findViewById<RecyclerView>(R.id.rlvGiftList).layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.rlvGiftList).adapter = mExchangeItemAdapter
        // This activity is the click listener for both adapters; clicks come back through
        // onExchangeClicked or onPayToExchangeClicked.
        mExchangeItemAdapter.setListener(this)


        findViewById<RecyclerView>(R.id.rlvGiftList).addItemDecoration(object :
            RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Gives each cell 10dp of space on the left, top and right, and none below.
                outRect.set(
                    this@GoldLeafGiftLIstActivity.dp2px(10f).toInt(),
                    this@GoldLeafGiftLIstActivity.dp2px(10f).toInt(),
                    this@GoldLeafGiftLIstActivity.dp2px(10f).toInt(),
                    0
                )
            }
        })

        val mGridLayoutManager = NoScrollGridLayoutManager(getContext(), iItemColumnCount)
        mGridLayoutManager.setScrollEnabled(false)
        findViewById<RecyclerView>(R.id.rlvSelfPayGiftList).layoutManager = mGridLayoutManager
        findViewById<RecyclerView>(R.id.rlvSelfPayGiftList).adapter = mSelfPayItemAdapter
        mSelfPayItemAdapter.setListener(this)

        findViewById<RecyclerView>(R.id.rlvSelfPayGiftList).addItemDecoration(object :
            RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Same spacing as the gift list, so both grids line up.
                outRect.set(
                    this@GoldLeafGiftLIstActivity.dp2px(10f).toInt(),
                    this@GoldLeafGiftLIstActivity.dp2px(10f).toInt(),
                    this@GoldLeafGiftLIstActivity.dp2px(10f).toInt(),
                    0
                )
            }
        })

        findViewById<ImageView>(R.id.ivAddSelfPayGift).setOnClickListener {
            val intent = Intent(this, PayToWinGiftList::class.java)
            // Passes the selected child's id under the key BobyId, or an empty string when no
            // child is selected; the roller screen below gets the same extra.
            intent.putExtra("BobyId", BambooApplication.selectedChild?.bobyId.orEmpty())
            startActivity(intent)
        }

        findViewById<ConstraintLayout>(R.id.clLuckyRoller).setOnClickListener {
            val intent = Intent(this, RollerActivity::class.java)
            intent.putExtra("BobyId", BambooApplication.selectedChild?.bobyId.orEmpty())
            startActivity(intent)
        }
    }

    /**
     * Runs the call for a request code and returns its raw result, which onSuccess receives under
     * the same code; unknown codes return null. Token and IO failures are declared to propagate.
     */
    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {
        return when (requsetCode) {
            EXCHANGE_GIFT -> {
                // Falls back to the default address when none was picked or found earlier; if the
                // list is still empty, the address id is sent as an empty string.
                if (nowAddress == null) {
                    nowAddress = findMyDefaultAddress()
                }
                BambooAction.get(getContext()).ExchangeGift(
                    BambooApplication.selectedChild?.bobyId.orEmpty(),
                    strGoodId,
                    nowAddress?.id.orEmpty()
                )
            }
            ADDRESS_LIST -> {
                BambooAction.get(getContext()).GetAllMyAddresses()
            }
            CHECK_GIFT_LIST -> {
                // Gifts are loaded for the selected child; with no child selected, an empty id is
                // sent.
                BambooAction.get(getContext())
                    .CheckGiftList(BambooApplication.selectedChild?.bobyId.orEmpty())
            }
            else -> {
                null
            }
        }
    }

    /**
     * Each branch casts the result to BaseBean and treats code 0 as success. For the exchange and
     * gift-list requests, any other code shows msg as a message; a failed address list is ignored.
     */
    override fun onSuccess(requestCode: Int, result: Any?) {
        when (requestCode) {
            EXCHANGE_GIFT -> {
                val baseBean = result as BaseBean
                if (baseBean.code == 0) {
                    // data carries the order id, and msg decides what the success dialog shows.
                    showSuccessView(baseBean.data.toString(), baseBean.msg)
                } else
                    BambooApplication.mMessageUtils.showMessage(getContext(), baseBean.msg)
            }
            ADDRESS_LIST -> {
                val baseBean = result as BaseBean
                if (baseBean.code == 0) {
                    // Replaces the shared address list that findMyDefaultAddress reads.
                    BambooApplication.mAddressList = JSONObject.parseArray(
                        baseBean.data,
                        AddressListItemBeanItem::class.java
                    )
                }
            }
            CHECK_GIFT_LIST -> {
                val baseBean = result as BaseBean
                if (baseBean.code == 0) {
                    val grantedGifts = JSONObject.parseObject(
                        baseBean.data,
                        AllItemBean::class.java
                    )
                    // dataGift fills the exchange grid and dataPay fills the self-pay grid.
                    mExchangeItemAdapter.setAllGift(grantedGifts.dataGift)
                    mSelfPayItemAdapter.setAllGift(grantedGifts.dataPay)
                    if (exchangeLeftLeafCount == 0f) {
                        // In this reply, msg carries the balance text. It is also stored as
                        // consume on the selected child's entry in childrenMap; that step is
                        // skipped if the child has no entry.
                        val selectedChildId = BambooApplication.selectedChild?.bobyId
                        BambooApplication.mAllDataWithDevice.childrenMap[selectedChildId]?.child?.consume =
                            baseBean.msg
                        findViewById<TextView>(R.id.tvMyGoldenLeaf).text =
                            baseBean.msg
                    } else {
                        findViewById<TextView>(R.id.tvMyGoldenLeaf).text =
                            exchangeLeftLeafCount.toString()
                    }
                    try {
                        //date range of the first gift; skipped if missing or malformed
                        val startTime = grantedGifts.dataGift.first().beginDate.split("-")
                        val endTime = grantedGifts.dataGift.first().endDate.split("-")
                        // Each date is split on dashes, and its three parts become year, month and
                        // day text with the Chinese unit characters. When anything here throws,
                        // tvTimeLimit keeps its previous text.
                        val startTimeString =
                            startTime[0] + "年" + startTime[1] + "月" + startTime[2] + "日"
                        val endTimeString =
                            endTime[0] + "年" + endTime[1] + "月" + endTime[2] + "日"
                        findViewById<TextView>(R.id.tvTimeLimit).text =
                            "（${startTimeString} 至 ${endTimeString}）"
                    } catch (e: Exception) {

                    }
                } else
                    BambooApplication.mMessageUtils.showMessage(getContext(), baseBean.msg)
            }
            else -> {}
        }
    }

    /**
     * Builds the item-detail dialog once, full screen, and caches its views in the fields above
     * for the address picker and other handlers.
     */
    fun initItemDetailDialog() {
        val dialogLayout =
            LayoutInflater.from(getContext()).inflate(R.layout.view_alert_item_detail, null)

        val mDialog = Dialog(getContext(), R.style.AlertDialogStyle)
        mDialog.setContentView(dialogLayout)
        val params: WindowManager.LayoutParams? = mDialog.window?.attributes
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.MATCH_PARENT
        params?.horizontalMargin = 0f
        mDialog.window?.attributes = params

        itemDetailDialog = mDialog

        // The empty listener swallows taps on the inner card, so only taps on the outer area reach
        // clOuter and close the dialog.
        dialogLayout.findViewById<ConstraintLayout>(R.id.container).setOnClickListener { }
        dialogLayout.findViewById<ConstraintLayout>(R.id.clOuter).setOnClickListener {
            itemDetailDialog?.dismiss()
        }

        ivItemDetailImage = dialogLayout.findViewById(R.id.ivItemDetailImage)
        tvItemDetailTitle = dialogLayout.findViewById(R.id.tvItemDetailTitle)
        tvStoreLeft = dialogLayout.findViewById(R.id.tvStoreLeft)
        tvItemCost = dialogLayout.findViewById(R.id.tvItemCost)
        tvGoldLeafLeft = dialogLayout.findViewById(R.id.tvGoldLeafLeft)

        tvChangeAddress = dialogLayout.findViewById(R.id.tvChangeAddress)
        tvName = dialogLayout.findViewById(R.id.tvName)
        tvPhone = dialogLayout.findViewById(R.id.tvPhone)
        tvAddressDetail = dialogLayout.findViewById(R.id.tvAddressDetail)

        btnCancel = dialogLayout.findViewById(R.id.btnCancel)
        btnConfirm = dialogLayout.findViewById(R.id.btnConfirm)
        clAddressContainer = dialogLayout.findViewById(R.id.clAddressContainer)

        tvShouHuoDiZhi = dialogLayout.findViewById(R.id.tvShouHuoDiZhi)
    }

    /**
     * Opens the detail screen for a gift. The child id goes under the key BabyId here, unlike the
     * BobyId key used for the add-gift and roller screens.
     */
    override fun onExchangeClicked(mGiftItemBean: AllItemBean.DataGift) {
        val intent = Intent(this, PayToWinGiftDetailActivity::class.java)
        intent.putExtra("GiftId", mGiftItemBean.id)
        intent.putExtra("BabyId", BambooApplication.selectedChild?.bobyId ?: "")
        startActivity(intent)
    }

    /**
     * Opens the same detail screen, adding the pay item's order number and integral.
     */
    override fun onPayToExchangeClicked(mPayItemBean: AllItemBean.DataPay) {
        val intent = Intent(this, PayToWinGiftDetailActivity::class.java)
        intent.putExtra("GiftId", mPayItemBean.id)
        intent.putExtra("OrderNo", mPayItemBean.orderNo)
        intent.putExtra("Integral", mPayItemBean.integral)
        intent.putExtra("BabyId", BambooApplication.selectedChild?.bobyId ?: "")
        startActivity(intent)
    }

    /**
     * Prefers the address with status 1 and otherwise takes the first one; an empty list gives
     * null. Example: statuses 0, 1, 1 yield the second address.
     */
    private fun findMyDefaultAddress(): AddressListItemBeanItem? {
        val mFindFirst =
            BambooApplication.mAddressList.firstOrNull { it.status == 1 }
                ?: BambooApplication.mAddressList.firstOrNull()
        return mFindFirst
    }


    /**
     * The refresh is requested first; its reply later replaces the balance text set on the next
     * line.
     */
    fun showSuccessView(orderId: String, msg: String) {
        request(CHECK_GIFT_LIST)
        findViewById<TextView>(R.id.tvMyGoldenLeaf).text = exchangeLeftLeafCount.toString()
        val successDialog = Dialog(getContext(), R.style.AlertDialogStyle)
        val testLayout =
            LayoutInflater.from(getContext()).inflate(R.layout.view_exchange_success, null)
        // An empty msg shows the order number with a copy button. Any other msg replaces it and
        // hides the button, though the copy listener is still set.
        if (msg == "") {
            testLayout.findViewById<TextView>(R.id.tvOrderNo).text = "订单编号：$orderId"
            testLayout.findViewById<ImageView>(R.id.ivCopy).visibility = View.VISIBLE
        } else {
            testLayout.findViewById<TextView>(R.id.tvOrderNo).text = msg
            testLayout.findViewById<ImageView>(R.id.ivCopy).visibility = View.GONE
        }
        testLayout.findViewById<AppCompatButton>(R.id.btnKnown).setOnClickListener {
            successDialog.dismiss()
        }
        testLayout.findViewById<ImageView>(R.id.ivCopy).setOnClickListener {
            // Copies the bare order id, without the label prefix.
            setStringInClipBoard(orderId)
        }
        successDialog.setContentView(testLayout)
        // Touching outside does not close the dialog; btnKnown does.
        successDialog.setCanceledOnTouchOutside(false)
        successDialog.show()
    }
}
