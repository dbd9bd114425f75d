/*
 * Acts as both the WeChat SDK callback target and the login screen. On creation it registers with
 * the WeChat API and passes it the launching intent. It shows a privacy-hint overlay unless a
 * per-user flag is stored, and it builds a one-page guide whose login buttons work only once the
 * agreement box is ticked. An approved WeChat authorization leads to a sign-in request; if that
 * succeeds, the user fields are saved and a token request follows, and the main screen then opens.
 * wxResultCode carries the authorization code from onResp to the background sign-in call, so it
 * must be set before request(SIGNIN).
 */
package ai.spirits.bamboo.android.wxapi

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.NewMainActivity
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.activity.ShowAgreementActivity
import ai.spirits.bamboo.android.bean.UserBean
import ai.spirits.bamboo.android.utils.WXUtils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.alibaba.fastjson.JSONObject
import com.cyralor.core.BaseActivity
import com.cyralor.core.LocalData
import com.cyralor.core.network.Constants
import com.cyralor.core.utils.LocalStoreUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.youth.banner.listener.OnPageChangeListener

import java.io.IOException

class WXEntryActivity : BaseActivity(), IWXAPIEventHandler, OnPageChangeListener {
    /**
     * Created in initInOnCreate before anything uses it; onNewIntent depends on onCreate having
     * run first, or the lateinit access throws.
     */
    private lateinit var api: IWXAPI
    var guidePages: ViewPager? = null
    var pageViews: ArrayList<View>? = null
    /**
     * Request codes passed to request(); doInBackground and onSuccess branch on these same two
     * values, so they must stay distinct.
     */
    val SIGNIN = 1000
    val GET_TOKEN = 1001
    /**
     * Holds the authorization code from the latest successful SendAuth response; stays empty until
     * one arrives.
     */
    var wxResultCode = ""

    private val REQUEST_CODE_PERMISSIONS = 666
    /**
     * Returns false as soon as any entry of REQUIRED_PERMISSIONS is not granted, and true only
     * when every entry is granted.
     */
    private fun allPermissionsGranted(): Boolean {
        for (permission in REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(
                    baseContext,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            allPermissionsGranted()
        }
    }

    /**
     * When the activity is already running and the SDK delivers a new intent, that intent replaces
     * the stored one and goes to the SDK, so onResp/onReq still fire.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        api.handleIntent(intent, this)//必须调用此句话
    }

    lateinit var mContext: Context
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wxentry)
        mContext = this
        initInOnCreate()
    }

    fun initInOnCreate() {
        // The API object must exist before handleIntent, which dispatches any SDK response carried
        // by the launching intent to this activity's onReq/onResp.
        api = WXAPIFactory.createWXAPI(this, Constants.WXAppId)
        //处理微信传入的 Intent
        api.handleIntent(intent, this)
        // The hint flag key is the stored user id with "signin" appended, so each user id gets its
        // own flag.
        val signin = LocalStoreUtils.getInstance(context).getString(
            LocalStoreUtils.getInstance(context).getUserId() + "signin"
        )
        // A missing or empty flag means the privacy hint has not been acknowledged yet, so the
        // overlay is shown.
        if (signin == null || signin.isEmpty()) {
            initView()
        }

        // The guide holds exactly one page (view3); the ViewPager adapter gets this list at the
        // end of the method.
        pageViews = ArrayList()
        val inflater: LayoutInflater = layoutInflater
        try {
            //初始化引导页视图列表
            val view3 = inflater.inflate(R.layout.layout_guide_item3, null)
            val btnWxLogin = view3.findViewById<ImageView>(R.id.btn_signin)
            val btnPhoneSignin = view3.findViewById<ImageView>(R.id.btnPhoneSignin)
            val cbCheckAgreement = view3.findViewById<CheckBox>(R.id.cbCheckAgreement)
            val tvIagree = view3.findViewById<TextView>(R.id.tvIagree)
            val vCheckBoxTouchHelper = view3.findViewById<View>(R.id.vCheckBoxTouchHelper)
            // Both login buttons follow the same gate: if the box is ticked, the policy-read
            // marker is saved and login starts; otherwise a toast asks the user to agree.
            btnWxLogin.setOnClickListener {
                if (cbCheckAgreement.isChecked) {
                    LocalStoreUtils.getInstance(BambooApplication.mAppContext).setString("IsReadPrivacyPolicy","checked")
                    WXUtils.weixinLogin(this)
                } else {
                    BambooApplication.mMessageUtils.showToast(mContext, getString(R.string.check_agreements))
                }
            }
            btnPhoneSignin.setOnClickListener {
                if (cbCheckAgreement.isChecked) {
                    LocalStoreUtils.getInstance(BambooApplication.mAppContext).setString("IsReadPrivacyPolicy","checked")
                    this.startActivity(Intent(this.context, PhoneSigninActivity::class.java))
                } else {
                    BambooApplication.mMessageUtils.showToast(mContext, getString(R.string.check_agreements))
                }
            }

            //设置超链接效果
            val builder = SpannableStringBuilder("我已同意《小叶精灵隐私政策》和《小叶精灵软件许可及服务协议》")
//创建些超链接条目
            val indexParivacyPolicyStart = "我已同意《小叶精灵隐私政策》和《小叶精灵软件许可及服务协议》".indexOf("《小叶精灵隐私政策")
            // The link span covers the bracketed privacy-policy title. Its index is 4 in this
            // 30-character string, and the title with both brackets is 10 characters long, so the
            // span runs from 4 to 14.
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(Intent(mContext, ShowAgreementActivity::class.java).also {
                        it.putExtra("URL",Constants.BHZC)
                        it.putExtra("TITLE","小叶精灵隐私政策")
                    })
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = resources.getColor(R.color.c3C1EDC)
                    ds.isUnderlineText = false
                }
            }, indexParivacyPolicyStart, indexParivacyPolicyStart + 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)


            // The second title with both brackets is 15 characters long. It starts at index 15,
            // after the conjunction at 14, so the span runs from 15 to 30, the end of the string.
            val iIntroduceMe = "我已同意《小叶精灵隐私政策》和《小叶精灵软件许可及服务协议》".indexOf("《小叶精灵软件许可及服")
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(Intent(mContext, ShowAgreementActivity::class.java).also {
                        it.putExtra("URL",Constants.FWTK)
                        it.putExtra("TITLE","小叶精灵软件许可及服务协议")
                    })
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = resources.getColor(R.color.c3C1EDC)
                    ds.isUnderlineText = false
                }
            }, iIntroduceMe, iIntroduceMe + 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)


            // LinkMovementMethod is what makes the ClickableSpans respond to taps; without it the
            // text only looks coloured.
            tvIagree.text = builder
            tvIagree.movementMethod = LinkMovementMethod.getInstance()
            // A separate touch area flips the checkbox, which widens the tappable region beyond
            // the box itself.
            vCheckBoxTouchHelper.setOnClickListener {
                cbCheckAgreement.isChecked = !cbCheckAgreement.isChecked
            }
            pageViews!!.add(view3)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        //设置ViewPager的Adapter
        guidePages = findViewById<View>(R.id.guidePages) as ViewPager?
        guidePages!!.adapter = ViewPagerAdapter(pageViews)
    }



    override fun onResume() {
        super.onResume()
    }

    /**
     * Only SendAuth responses are acted on for each error code; other codes fall through without
     * action.
     */
    override fun onResp(resp: BaseResp) {
        when (resp.errCode) {

            BaseResp.ErrCode.ERR_OK -> {
                //用户同意
                if (resp is SendAuth.Resp) {
                    //发送成功
                    val code = resp.code
                    // The code is stored before request(SIGNIN) because doInBackground reads it
                    // from this field, not from a parameter.
                    wxResultCode = code
                    showProgressBubble(mContext)
                    request(SIGNIN)
                }
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                //发送取消
                if (resp is SendAuth.Resp) {
                    BambooApplication.mMessageUtils
                        .showToast(mContext,"取消微信登录")
                }
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                //发送被拒绝
                if (resp is SendAuth.Resp) {
                    BambooApplication.mMessageUtils
                        .showToast(mContext,"拒绝微信登录")
                }
            }

        }
        // A share response closes the activity whatever its error code, while auth responses keep
        // it open for the login flow.
        if(resp is SendMessageToWX.Resp) {
            finish()
        }
    }


    override fun onReq(req: BaseReq?) {
        Log.i("ASD", req.toString())
    }


    /**
     * Runs the network call that matches the request code and returns its raw result; any other
     * code returns null.
     */
    @Throws(IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {
        if (requsetCode == SIGNIN) {
            return BambooAction.get(mContext).signIn(wxResultCode)
        } else if (requsetCode == GET_TOKEN) {
            return BambooAction.get(mContext).GetToken(LocalStoreUtils.getInstance(mContext).userId)
        }

        return null
    }

    /**
     * Both branches parse the result as a JSON string and treat "code" equal to 0 as success;
     * otherwise they surface the server's "msg".
     */
    override fun onSuccess(requestCode: Int, result: Any?) {
        if (requestCode == SIGNIN) {
            val object_rootpresult = JSONObject.parseObject(result as String)
            // The whole "data" object is mapped to UserBean for id, account and secret, and is
            // also stored unparsed as userData.
            if (object_rootpresult["code"] == 0) {
                val userBean = BambooApplication.gson.fromJson(
                    object_rootpresult.getString("data"),
                    UserBean::class.java
                )
                LocalStoreUtils.getInstance(mContext).userId = userBean.id
                LocalStoreUtils.getInstance(mContext).userAccount = userBean.userAccount
                LocalStoreUtils.getInstance(mContext).secret = userBean.secret
                LocalStoreUtils.getInstance(mContext).userData =
                    object_rootpresult.getString("data")

                // The progress bubble stays visible because the token request follows straight
                // away; it is hidden in the GET_TOKEN branch.
                request(GET_TOKEN)
            } else {
                // On sign-in failure the bubble is hidden and a dialog shows the server message;
                // the handler passed to it does nothing beyond the default.
                hideProgressBubble()
                BambooApplication.mMessageUtils.showMessage(
                    mContext,
                    object_rootpresult.getString("msg"),
                    "我知道了", object : Handler(Looper.getMainLooper()) {
                        override fun handleMessage(msg: Message) {
                            super.handleMessage(msg)
                        }
                    })

            }

        } else if (requestCode == GET_TOKEN) {
            // The bubble is hidden first, so it disappears whether the token request succeeded or
            // failed.
            hideProgressBubble()
            val object_rootpresult2 = JSONObject.parseObject(result as String)
            if (object_rootpresult2["code"] == 0) {
                val object_data = JSONObject.parseObject(object_rootpresult2.getString("data"))
                // The token and the time it was obtained are kept in memory in LocalData, and the
                // token is also persisted through LocalStoreUtils.
                LocalData.token = object_data.getString("currentToken")
                LocalData.tokenTime = System.currentTimeMillis()

                LocalStoreUtils.getInstance(mContext).setToken(LocalData.token)
                // The activity finishes after starting the main screen, so back from there does
                // not return to login.
                startActivity(Intent(mContext, NewMainActivity::class.java))
                finish()
            } else {
                BambooApplication.mMessageUtils.showToast(
                    mContext,
                    object_rootpresult2.getString("msg")
                )

            }
        }
    }


    /**
     * A back-key press is consumed on ACTION_DOWN, so back cannot leave this screen; other actions
     * and keys go to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event!!.action == KeyEvent.ACTION_DOWN) {
// 拦截返回键的操作
                true//false为默认点击事件
            } else {
                super.onKeyDown(keyCode, event)
            }
        } else {
            super.onKeyDown(keyCode, event)
        }
    }


    override fun onPageScrollStateChanged(state: Int) {
        TODO("Not yet implemented")
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
        TODO("Not yet implemented")
    }

    override fun onPageSelected(position: Int) {
        TODO("Not yet implemented")
    }

    /**
     * Shows the privacy overlay and wires its links and its two buttons; it is called only when
     * the per-user hint flag is empty.
     */
    fun initView() {
        // The empty click listener lets the overlay take taps so they do not reach the views
        // beneath it.
        findViewById<RelativeLayout>(R.id.rlHint).visibility = View.VISIBLE
        // 拦截点击，防止穿透到下层界面
        findViewById<RelativeLayout>(R.id.rlHint).setOnClickListener { }
//创建富文本对象
        val ssb = SpannableStringBuilder("我们非常重视您的隐私保护和个人信息保护，特别提示您在继续使用本应用前，请认真阅读《小叶精灵隐私政策》和《小叶精灵软件许可及服务协议》。以了解我们在收集和使用您相关个人信息时的处理规则，并确保仅在同意上述政策时才继续使用。")
//创建些超链接条目
        val indexParivacyPolicyStart = "我们非常重视您的隐私保护和个人信息保护，特别提示您在继续使用本应用前，请认真阅读《小叶精灵隐私政策》和《小叶精灵软件许可及服务协议》。以了解我们在收集和使用您相关个人信息时的处理规则，并确保仅在同意上述政策时才继续使用。".indexOf("《小叶精灵隐私政策")
        // Same span rule as the guide page: the start comes from indexOf on the bracketed title,
        // and the lengths are 10 and 15, so these offsets must change if either title's wording
        // changes.
        ssb.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(mContext, ShowAgreementActivity::class.java).also {
                    it.putExtra("URL",Constants.BHZC)
                    it.putExtra("TITLE","小叶精灵隐私政策")
                })
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.c3C1EDC)
                ds.isUnderlineText = false
            }
        }, indexParivacyPolicyStart, indexParivacyPolicyStart + 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val iIntroduceMe = "我们非常重视您的隐私保护和个人信息保护，特别提示您在继续使用本应用前，请认真阅读《小叶精灵隐私政策》和《小叶精灵软件许可及服务协议》。以了解我们在收集和使用您相关个人信息时的处理规则，并确保仅在同意上述政策时才继续使用。".indexOf("《小叶精灵软件许可及服")
        ssb.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(mContext, ShowAgreementActivity::class.java).also {
                    it.putExtra("URL",Constants.FWTK)
                    it.putExtra("TITLE","小叶精灵软件许可及服务协议")
                })
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.c3C1EDC)
                ds.isUnderlineText = false
            }
        }, iIntroduceMe, iIntroduceMe + 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)


        // A transparent highlight colour stops a coloured box from flashing over a link when it is
        // tapped.
        findViewById<TextView>(R.id.message).highlightColor = Color.TRANSPARENT
        findViewById<TextView>(R.id.message).text = ssb
        findViewById<TextView>(R.id.message).movementMethod = LinkMovementMethod.getInstance()
        // Closing here ends the whole process at once instead of only finishing this activity.
        findViewById<TextView>(R.id.tvCloseApp).setOnClickListener {
            System.exit(0)
        }
        // Any non-empty value under the per-user key makes initInOnCreate skip the overlay on
        // later launches; the overlay is then hidden for the current session.
        findViewById<TextView>(R.id.tvContinue).setOnClickListener {
            LocalStoreUtils.getInstance(context).setString(
                LocalStoreUtils.getInstance(context).getUserId() + "signin",
                "abcd"
            )
            findViewById<RelativeLayout>(R.id.rlHint).visibility = View.GONE
        }
    }

    /**
     * Lists the five runtime permissions that allPermissionsGranted checks; all of them must be
     * granted for it to return true.
     */
    companion object {
        private val REQUIRED_PERMISSIONS = arrayOf(
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.CAMERA",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
        )
    }
}
