/*
 * Lists gifts that must be paid for, for the child whose id arrives in the BobyId intent extra.
 * onCreate hands that id to the adapter, sets up the list and issues GET_ALL_PTW_GIFT.
 * doInBackground maps that code to FindNeedPayGoods, and onSuccess parses the returned data into
 * PayToWinGiftBean rows. onResume closes the screen once BambooApplication.bIsPaiedFinished is
 * set, clearing the flag first.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.PayToWinAdapter
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.PayToWinGiftBean

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import com.alibaba.fastjson.JSONObject
import com.cyralor.core.async.TokenException

import kotlinx.android.synthetic.main.activity_pay_to_win_gift.*

import java.io.IOException

class PayToWinGiftList : BambooActivity() {
    var strBobyId = ""
    val GET_ALL_PTW_GIFT = 1000
    override fun onResume() {
        super.onResume()
        // The flag is reset before finishing, so it triggers a close only once.
        if (BambooApplication.bIsPaiedFinished){
            BambooApplication.bIsPaiedFinished = false
            finish()
        }
    }
    private val mPayToWinAdapter by lazy {
        PayToWinAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_to_win_gift)
        // A missing extra gives "". An extra present with a null value gives "null" through
        // toString.
        strBobyId = if (intent.hasExtra("BobyId")){
            intent.getStringExtra("BobyId").toString()
        }else{
            ""
        }
        // The id reaches the adapter before the list is attached and loaded. The gift request
        // itself does not take the id.
        mPayToWinAdapter.setBobyId(strBobyId)
        initView()


        request(GET_ALL_PTW_GIFT)
    }

    private fun initView() {
        ivGoBackAPTWG.setOnClickListener {
            finish()
        }
        val manager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        rlvPayToWinList.layoutManager = manager
        rlvPayToWinList.adapter = mPayToWinAdapter
    }

    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {
        if (requsetCode == GET_ALL_PTW_GIFT) {
            return BambooAction.get(this).FindNeedPayGoods()
        }
        return null
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        if (requestCode == GET_ALL_PTW_GIFT) {
            // result must be a non-null BaseBean, or this cast throws.
            result as BaseBean
            if (result.code == 0) {
                // data holds a JSON array, and each element becomes one PayToWinGiftBean row
                // handed to the adapter.
                val list = JSONObject.parseArray(result.data, PayToWinGiftBean::class.java)
                mPayToWinAdapter.setAllData(list)
            }else{
                // On a non-zero code, the server's msg is shown and the adapter keeps its rows.
                BambooApplication.mMessageUtils.showMessage(this,result.msg)
            }
        }
    }


}
