/*
 * Shows a selected child's study-coin bill as a paged list, with the server's message text shown
 * above it as the balance. onResume builds the child-selection dialog. Its callback records the
 * chosen child, loads the avatar and restarts paging at page 1. Each request runs StudyCoinBill in
 * doInBackground with the current iOffSet and strChildId. onSuccess clears the adapter on page 1
 * and appends rows for every page. Reaching the list end raises iOffSet and requests again, so
 * both fields are shared state read by the background call.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.ChildrenSelectInterface
import ai.spirits.bamboo.android.ChildrenSelectInterface.Companion.mBaseHorizontalChildAdapter
import ai.spirits.bamboo.android.ChildrenSelectInterface.Companion.selectChildDialog
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.StudyCoinBillAdapter
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.CoinBillBean

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cyralor.core.utils.UIUtils

class StudyCoinHistoryActivity : BambooActivity(), ChildrenSelectInterface {
    /**
     * Request code matched in both doInBackground and onSuccess.
     */
    val STUDY_COIN_BILL = 1000
    /**
     * 1-based page number sent to StudyCoinBill; reset to 1 whenever a child is chosen.
     */
    var iOffSet = 1

    /**
     * Taken from the current selection when the activity is created; if there is no selected
     * child, the ?. chain is null and toString() gives the text "null".
     */
    var strChildId: String = BambooApplication.selectedChild?.bobyId.toString()


    private val mStudyCoinBillAdapter: StudyCoinBillAdapter by lazy { StudyCoinBillAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_studycoin_history)
        initView()
    }

    override fun onResume() {
        super.onResume()
        createSelectChildDialog(
            context
        ) {
            // When the adapter holds no children, the previous selection and strChildId stay
            // unchanged, but the avatar and page 1 are still reloaded.
            val mSelectedChild = mBaseHorizontalChildAdapter.getAllData()
            if (mSelectedChild.isNotEmpty()) {
                BambooApplication.selectedChild =
                    mBaseHorizontalChildAdapter.getSelectedChild()
                strChildId = BambooApplication.selectedChild?.bobyId.toString()
            }
            Glide.with(context).load(BambooApplication.selectedChild?.img).apply(
                RequestOptions.bitmapTransform(
                    RoundedCorners(
                        UIUtils.dp2px(30f).toInt()
                    )
                )
            ).transform(CircleCrop()).into(findViewById<ImageView>(R.id.ivChildHeadASH))
            // Resetting to page 1 makes onSuccess clear the old rows before adding the fresh first
            // page.
            iOffSet = 1;
            request(STUDY_COIN_BILL)
        }
    }

    class MyItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            itemPosition: Int,
            parent: RecyclerView
        ) {
            // The indexed set maps to Rect.set(left, top, right, bottom), so only the bottom gets
            // 10 dp, spacing each row from the next.
            outRect[0, 0, 0] = UIUtils.dp2px(10f).toInt()
        }
    }

    fun initView() {
        findViewById<ImageView>(R.id.ivGoBackASH).setOnClickListener { finish() }
        var mLinearLayoutManager = LinearLayoutManager(context)
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.rlvBill).layoutManager = mLinearLayoutManager
        findViewById<RecyclerView>(R.id.rlvBill).setAdapter(mStudyCoinBillAdapter)
        // Request the next page of the bill list at its end, once the pages so far came full (10 rows)
        findViewById<RecyclerView>(R.id.rlvBill).setOnScrollChangeListener { _, scrollX, scrollY, oldScrollX, oldScrollY ->
            if (!findViewById<RecyclerView>(R.id.rlvBill).canScrollVertically(1) && mStudyCoinBillAdapter.itemCount >= iOffSet * 10) {
                // Example: after two full pages there are 20 rows and 20 >= 2*10, so page 3 is
                // requested. If page 2 had brought 7 rows, 17 < 20 and paging stops.
                iOffSet++
                request(STUDY_COIN_BILL)
            }
        }
        findViewById<RecyclerView>(R.id.rlvBill).addItemDecoration(MyItemDecoration())
        findViewById<ImageView>(R.id.ivChildHeadASH).setOnClickListener {
            // Nothing happens if the shared dialog is null. A dialog already showing is dismissed
            // and shown again.
            val mSelectChildDialog = selectChildDialog
            if (mSelectChildDialog != null) {
                if (mSelectChildDialog.isShowing) {
                    mSelectChildDialog.dismiss()
                }
                mSelectChildDialog.show()
            }
        }
        findViewById<TextView>(R.id.tvGoExchange).setOnClickListener {
            var mIntent = Intent(context, GoldLeafGiftLIstActivity::class.java)
            // Passes the current child id under the key "bobyId".
            mIntent.putExtra("bobyId", strChildId)
            startActivity(mIntent)
        }
    }

    override fun doInBackground(requsetCode: Int): Any? {
        if (requsetCode == STUDY_COIN_BILL) {
            return BambooAction.get(context).StudyCoinBill(iOffSet, strChildId)
        } else {
            // Other codes call the superclass, but its result is dropped and null is returned.
            super.doInBackground(requsetCode)
        }
        return null
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        if (requestCode == STUDY_COIN_BILL) {
            result as BaseBean
            // On success the response's msg is used as the coin text. On failure the same msg is
            // shown as a message instead.
            if (result.code === 0) {
                findViewById<TextView>(R.id.tvStudyCoin).post {
                    findViewById<TextView>(R.id.tvStudyCoin).setText(result.msg)
                }
                // The data field is JSON text parsed by fastjson into one CoinBillBean holding
                // totalPage, total and rows.
                val mCoinBillBean = JSONObject.parseObject(result.data, CoinBillBean::class.java)
                if (iOffSet == 1) {
                    mStudyCoinBillAdapter.removeAllData()
                }
                // Elvis binds tighter than <=, so this compares (totalPage or 0) with (total or
                // 0). If totalPage is larger, no rows are added and the placeholder is left as it
                // was.
                if (mCoinBillBean.totalPage ?: 0 <= mCoinBillBean.total ?: 0) {
                    // An empty first page shows the no-data placeholder. A page with rows hides it and
                    // appends them; an empty later page leaves the rows shown.
                    if (iOffSet == 1 && mCoinBillBean.rows?.isEmpty() == true) {
                        findViewById<RelativeLayout>(R.id.rlNoData).visibility = View.VISIBLE
                    } else {
                        findViewById<RelativeLayout>(R.id.rlNoData).visibility = View.GONE
                        mCoinBillBean.rows?.let { mStudyCoinBillAdapter.addData(it) }
                    }
                }
            } else {
                BambooApplication.mMessageUtils.showMessage(context, result.msg)
            }
        }
    }
}
