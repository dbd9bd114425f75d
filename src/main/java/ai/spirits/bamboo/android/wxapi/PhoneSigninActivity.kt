/*
 * Signs a user in with a phone number and SMS verification code, then fetches an access token and
 * opens NewMainActivity. Button handlers in initView check the two EditTexts and call request with
 * one of three integer codes. doInBackground, onSuccess and onFailure branch on those same codes,
 * so each code ties one network call to its result handling. A successful sign-in stores the
 * user's id and credentials through LocalStoreUtils before the GET_TOKEN call, which reads that
 * stored id back. The resend countdown runs in countJob, which onDestroy cancels.
 */
package ai.spirits.bamboo.android.wxapi

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.NewMainActivity
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.UserBean
import ai.spirits.bamboo.android.expand.getStatusBarHeight

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.alibaba.fastjson.JSONObject
import com.cyralor.core.LocalData
import com.cyralor.core.utils.LocalStoreUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PhoneSigninActivity: BambooActivity() {

    /**
     * Set to this activity in onCreate before initView, so click handlers and callbacks can use
     * it.
     */
    lateinit var mContext: Context

    /**
     * Request codes passed to request() and matched in doInBackground, onSuccess and onFailure.
     * They only need to be distinct from each other.
     */
    private val REQUEST_PHONE_CODE = 10000
    private val SIGIN_WITH_PHONE = 10001
    private val GET_TOKEN = 10002

    /**
     * Handle on the resend countdown coroutine, kept so onDestroy can cancel it.
     */
    private var countJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_signin_with_phone)

        // Moves the top bar down by the status bar height. The cast means rlTopASP must sit
        // directly in a ConstraintLayout, or it throws ClassCastException.
        val params = findViewById<RelativeLayout>(R.id.rlTopASP).layoutParams as ConstraintLayout.LayoutParams

        params.topMargin = getStatusBarHeight()

        findViewById<RelativeLayout>(R.id.rlTopASP).layoutParams = params

        mContext = this

        initView()
    }

    override fun onDestroy() {
        // Stops the countdown so its loop no longer updates views of a destroyed activity.
        countJob?.cancel()
        super.onDestroy()
    }

    fun initView() {

        findViewById<ImageView>(R.id.ivGoBackASWP).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.tvGetVerifyCode).setOnClickListener {
            if (findViewById<EditText>(R.id.etPhoneNo).text.isNotEmpty()) {
                // Disabled while the code request runs, so repeated taps don't send duplicate
                // requests; onSuccess and onFailure enable it again.
                findViewById<TextView>(R.id.tvGetVerifyCode).isEnabled = false
                request(REQUEST_PHONE_CODE)
            } else {
                BambooApplication.mMessageUtils.showToast(mContext, "手机号不能为空")
            }
        }
        findViewById<TextView>(R.id.tvSignInWithPhone).setOnClickListener {
            if (findViewById<EditText>(R.id.etPhoneNo).text.isNotEmpty() && findViewById<EditText>(R.id.etPhoneCode).text.isNotEmpty()) {
                showProgressBubble(mContext)
                request(SIGIN_WITH_PHONE)
            } else {
                // Both checks run on their own, so when both fields are empty two toasts are
                // queued.
                if (findViewById<EditText>(R.id.etPhoneNo).text.isEmpty()) {
                    BambooApplication.mMessageUtils.showToast(mContext, "手机号不能为空")
                }

                if (findViewById<EditText>(R.id.etPhoneCode).text.isEmpty()) {
                    BambooApplication.mMessageUtils.showToast(mContext, "验证码不能为空")
                }
            }
        }
    }

    override fun onFailure(requestCode: Int, state: Int, result: Any?) {
        super.onFailure(requestCode, state, result)
        if (requestCode == REQUEST_PHONE_CODE) {
            findViewById<TextView>(R.id.tvGetVerifyCode).isEnabled = true
        }
    }

    /**
     * Runs the call for a request code and returns its raw result. onSuccess casts that result to
     * BaseBean for the first two codes and to a JSON String for GET_TOKEN. The phone fields are
     * read at call time, and getContext()!! throws if there is no context.
     */
    override fun doInBackground(requsetCode: Int): Any? {
        if (requsetCode == REQUEST_PHONE_CODE) {
            return BambooAction.get(getContext()!!).RequestPhoneCode(findViewById<EditText>(R.id.etPhoneNo).text.toString())
        } else if (requsetCode == SIGIN_WITH_PHONE) {
            return BambooAction.get(getContext()!!).SignInWithPhone(
                findViewById<EditText>(R.id.etPhoneNo).text.toString(),
                findViewById<EditText>(R.id.etPhoneCode).text.toString()
            )
        } else if (requsetCode == GET_TOKEN) {
            // Reads the user id that onSuccess stored after sign-in, so this code must only be
            // requested after setUserId.
            return BambooAction.get(mContext).GetToken(LocalStoreUtils.getInstance(mContext).getUserId())
        } else {
            return super.doInBackground(requsetCode)
        }
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)

        hideProgressBubble()

        if (result == null) {
            return
        }

        if (requestCode == REQUEST_PHONE_CODE) {
            findViewById<TextView>(R.id.tvGetVerifyCode).isEnabled = true

            result as BaseBean
            if (result.code == 0) {
                // Counts down from 60 to 1, one step per second, so the label shows "60s" down to
                // "1s" over about a minute before it resets. The button was just enabled again, so
                // isClickable is what blocks taps during the countdown.
                var countTime = 60

                countJob = GlobalScope.launch(Dispatchers.Main) {

                    findViewById<TextView>(R.id.tvGetVerifyCode).isClickable = false

                    while (countTime > 0) {
                        findViewById<TextView>(R.id.tvGetVerifyCode).text = "重新发送(${countTime}s)"
                        countTime--
                        delay(1000L)
                    }

                    findViewById<TextView>(R.id.tvGetVerifyCode).isClickable = true
                    findViewById<TextView>(R.id.tvGetVerifyCode).text = "获取验证码"
                }
            } else {
                BambooApplication.mMessageUtils.showMessage(getContext(), result.msg)
            }
        } else if (requestCode == SIGIN_WITH_PHONE) {
            result as BaseBean

            if (result.code == 0) {
                // The data field is parsed into UserBean. Its id, account and secret and the raw
                // JSON are saved before request(GET_TOKEN), whose doInBackground reads the id
                // back.
                val userBean = BambooApplication.gson.fromJson(result.data, UserBean::class.java)

                LocalStoreUtils.getInstance(mContext).setUserId(userBean.id)
                LocalStoreUtils.getInstance(mContext).setUserAccount(userBean.userAccount)
                LocalStoreUtils.getInstance(mContext).setSecret(userBean.secret)
                LocalStoreUtils.getInstance(mContext).setUserData(result.data)

                request(GET_TOKEN)
            } else {
                hideProgressBubble()
                // The Handler's handleMessage only calls super, so closing the message does
                // nothing more.
                BambooApplication.mMessageUtils.showMessage(mContext, result.msg, "我知道了", object: Handler(Looper.getMainLooper()) {
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                    }
                })
            }
        } else if (requestCode == GET_TOKEN) {
            hideProgressBubble()

            // Unlike the other codes, the token result is a raw JSON string parsed with fastjson;
            // this local result hides the parameter.
            val result = JSONObject.parseObject(result as String)
            if (result.get("code") == 0) {
                val dataJson = JSONObject.parseObject(result.getString("data"))
                val currentToken = dataJson.getString("currentToken")
                LocalData.token = currentToken
                // The token is kept in LocalData with the time it was fetched, then saved to local
                // storage.
                LocalData.tokenTime = System.currentTimeMillis()

                LocalStoreUtils.getInstance(mContext).setToken(LocalData.token)

                var intent = Intent(mContext, NewMainActivity::class.java)
                startActivity(intent)

                // Removes the sign-in screen from the back stack, so Back from the main screen
                // does not return here.
                finish()
            } else {
                BambooApplication.mMessageUtils.showToast(mContext, result.getString("msg"))
            }
        }
    }

}
