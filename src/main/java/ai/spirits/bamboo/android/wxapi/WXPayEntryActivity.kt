/*
 * Receives the WeChat Pay result. onCreate creates an IWXAPI for Constants.WXAppId, registers it
 * and passes the launching intent to handleIntent, which calls back onResp or onReq on this
 * activity. onResp sets BambooApplication.bIsPaiedFinished from the error code, then either opens
 * OperateSuccesActivity or shows a toast, and finishes in each handled case.
 */
package ai.spirits.bamboo.android.wxapi

import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.activity.OperateSuccesActivity
import ai.spirits.bamboo.android.bean.WeixinPayBean

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.cyralor.core.network.Constants
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : BambooActivity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI
    lateinit var mWeixinPayBean: WeixinPayBean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wx_pay_result)

        api = WXAPIFactory.createWXAPI(this, Constants.WXAppId)
        api.registerApp(Constants.WXAppId)

        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {

    }

    override fun onResp(resp: BaseResp) {

        // 0 is success and -2 is the user-cancel code. Codes not listed here, such as -1, match no
        // branch, so the activity stays open with no message and the flag unchanged.
        when (resp.errCode) {
            0 -> {
                BambooApplication.bIsPaiedFinished = true
                var intent = Intent(getContext(), OperateSuccesActivity::class.java)
                intent.putExtra("Paied", true)
                startActivity(intent)

                finish()
            }

            -2 -> {
                BambooApplication.bIsPaiedFinished = false
                Toast.makeText(this, "用户取消支付", Toast.LENGTH_SHORT).show()
                finish()
            }

            -4 -> {
                BambooApplication.bIsPaiedFinished = false
                Toast.makeText(this, "支付失败，请稍后重试", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

}
