/*
 * Runs a text chat with an assistant for one child. The child id comes from the "childId" extra,
 * or from BambooApplication.strSelectedChildId when the extra is absent or null. A send reads the
 * input, appends the user's bubble, clears the field, then calls ChatWithChatGPT with the text,
 * the history from the last reply and the child id. On a code-0 reply the response becomes
 * lastMsg, whose history feeds the next send. An animated reply bubble is appended, and the
 * selected child's consume value in the shared device data drops by one.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.TalkingMsgAdapter
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.ChatMsgBean
import ai.spirits.bamboo.android.bean.GptChatMsg

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.cyralor.core.utils.LocalStoreUtils

import java.util.regex.Pattern

class ChatActivity : BambooActivity() {
    /**
     * Request code that the send icon, doInBackground and onSuccess use to select the chat branch.
     */
    val SEND_MSG=1000
    private val mTalkingMsgAdapter by lazy {
        TalkingMsgAdapter()
    }
    /**
     * Rebuilt as user id plus current milliseconds for each bubble, user or reply, so ids differ
     * only by creation time.
     */
    var lastMsgId = ""
    /**
     * Latest reply. Its history is passed on the next send and its response fills the reply
     * bubble.
     */
    var lastMsg = GptChatMsg("")
    var childId = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_talking)
        if (intent.hasExtra("childId"))
            childId = intent.getStringExtra("childId") ?: BambooApplication.strSelectedChildId
        else childId = BambooApplication.strSelectedChildId
        initView()
    }

    fun initView() {
        findViewById<TextView>(R.id.tvTitle).text = "小叶精灵助手"
        findViewById<ImageView>(R.id.ivGoBackAT).setOnClickListener { finish() }
        findViewById<ConstraintLayout>(R.id.clHintContainer).visibility = View.GONE
        findViewById<ImageView>(R.id.ivSend).setOnClickListener {
            // Empty input sends nothing. The text watcher also hides the send icon in that case.
            if (findViewById<EditText>(R.id.etTextView).text.toString().length > 0) {
                request(SEND_MSG)
            }
        }
        findViewById<EditText>(R.id.etTextView).filters= arrayOf(InputFilter { source,start,end,dest,dstart,dend->
            val maxLength = 20
            // Length after the edit is the current length minus the replaced range plus the
            // insert. For example, 18 chars with nothing replaced and 4 inserted gives 22.
            var length = findViewById<EditText>(R.id.etTextView).text.toString().length - (dend - dstart) + source.toString().length
            var token = "^[\\u4E00-\\u9FA5A-Za-z0-9，。 ？！、]+$"
            // Over 20 the insert is cut to the room left. With 20 - 18 + 0 = 2, only its first two
            // characters are kept, and then only if they all match token.
            if (length > maxLength) {
                // 如果超出最大长度 截取出可以用的字符
                var subSequence = source.subSequence(
                    0,
                    maxLength - findViewById<EditText>(R.id.etTextView).text.toString().length + (dend - dstart)
                )
                if (Pattern.matches(token, subSequence.toString())) {
                    return@InputFilter subSequence
                } else
                    return@InputFilter ""

            }
            // The whole chunk must match token, so one disallowed character drops all of it. A
            // deletion brings an empty source, which fails the + pattern and returns "", the same
            // outcome a deletion has anyway.
            if (Pattern.matches(token, source.toString())) {
                return@InputFilter source
            } else
                return@InputFilter ""
        })


        findViewById<EditText>(R.id.etTextView).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // Any text swaps the more-actions icon for the send icon, and an empty field swaps
                // them back.
                if (s!!.length > 0) {
                    findViewById<ImageView>(R.id.ivMoreOperate).visibility = View.GONE
                    findViewById<ImageView>(R.id.ivSend).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.ivMoreOperate).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.ivSend).visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        var layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.rlvMsgList).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rlvMsgList).adapter = mTalkingMsgAdapter
        findViewById<RecyclerView>(R.id.rlvMsgList)
            .addItemDecoration(TalkingActivity.MyItemDecoration())
    }

    override fun doInBackground(requsetCode: Int): Any? {
        if (requsetCode == SEND_MSG) {
            // The text is read before the UI-thread clear below, so clearing the field cannot
            // empty the message being sent.
            val msg = findViewById<EditText>(R.id.etTextView).text.toString()
            lastMsgId = LocalStoreUtils.getInstance(context).userId + System.currentTimeMillis()
            runOnUiThread {
                var chatMsgBean = ChatMsgBean(true,lastMsgId,msg);
                chatMsgBean.isReached = true
                mTalkingMsgAdapter.appendData(chatMsgBean)
                findViewById<EditText>(R.id.etTextView).text.clear()
            }
            // Sends the history from the previous reply. The first send uses the default
            // GptChatMsg("").
            return BambooAction.get(this).ChatWithChatGPT(msg, lastMsg.history, childId)
        }
        return null
    }
    override fun onSuccess(requestCode: Int, result: Any?) {
        if (requestCode == SEND_MSG) {
            val bean = result as BaseBean
            if (bean.code == 0) {
                // Storing the reply makes its history the context that the next ChatWithChatGPT
                // call sends.
                lastMsg = JSONObject.parseObject(bean.data, GptChatMsg::class.java)
                lastMsgId = LocalStoreUtils.getInstance(context).userId + System.currentTimeMillis()
                runOnUiThread {
                    var chatMsgBean = ChatMsgBean(true,lastMsgId,lastMsg.response);
                    // This bubble differs from the user's only by isReached false and needTypeAnim
                    // true.
                    chatMsgBean.isReached = false
                    chatMsgBean.needTypeAnim = true
                    mTalkingMsgAdapter.appendData(chatMsgBean)
                }
                try {
                    // If any link of the device/child chain is null, goldCount is 0 and the
                    // safe-call assignment below writes nothing. A consume of "12" becomes "11.0"
                    // because Float.toString keeps the decimal. A non-numeric consume throws in
                    // toFloat, and the empty catch leaves it as it was.
                    var goldCount=BambooApplication.mAllDataWithDevice.deviceVMs.get(BambooApplication.strDeviceNo)?.selectedChildVM?.childInDevData?.consume?.toFloat()?:0f
                    BambooApplication.mAllDataWithDevice.deviceVMs.get(BambooApplication.strDeviceNo)?.selectedChildVM?.childInDevData?.consume = (goldCount-1).toString()
                } catch (e: Exception) {
                }
            } else Toast.makeText(context, bean.msg, Toast.LENGTH_SHORT).show()
        }
        // Runs after this screen's own handling, and for every request code.
        super.onSuccess(requestCode, result)
    }
}
