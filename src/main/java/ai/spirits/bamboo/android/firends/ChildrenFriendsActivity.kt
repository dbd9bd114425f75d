/*
 * Shows, for one child at a time, either that child's friend list or its pending friend requests,
 * and builds a share command for inviting new friends. A horizontal child list sets strChildId,
 * and two tab labels switch between the lists. Each switch calls request with one of three codes.
 * doInBackground turns a code into a BambooAction call, and onSuccess feeds the resulting BaseBean
 * into the matching adapter. iLineStartPosition is both the indicator's offset and the record of
 * the active tab: zero means the friends tab, so onResume and a child change reload whichever list
 * is showing. Rows and children report taps through Handler messages, whose what and obj values
 * the handlers below decode.
 */
package ai.spirits.bamboo.android.firends

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.ChildInformationBean
import ai.spirits.bamboo.android.bean.ChildrenInDevData
import ai.spirits.bamboo.android.expand.showShareCode
import ai.spirits.bamboo.android.firends.adapter.ApprovalAdapter
import ai.spirits.bamboo.android.firends.adapter.FirendAdapter
import ai.spirits.bamboo.android.firends.adapter.HorizontalAllChildAdapter
import ai.spirits.bamboo.android.firends.bean.ApproveFriendBean
import ai.spirits.bamboo.android.utils.WXUtils

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.MotionEvent
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.cyralor.core.utils.UIUtils

class ChildrenFriendsActivity : BambooActivity() {

    /**
     * These are request codes shared by request, doInBackground and onSuccess. Each branch in
     * those methods is selected by one of these three values, and any other code makes
     * doInBackground return null.
     */
    val GETFRIENDLIST = 1000
    val REQUEST_APPROVAL_FRIEND = 1001
    val SETCMDDATA = 1002
    /**
     * This is the pixel offset of the tab indicator, and it also records the current tab. It is 0
     * for friends and half the indicator container width for approvals, for example 360 when the
     * container is 720 pixels wide.
     */
    var iLineStartPosition = 0
    private val mHorizontalChildAdapter by lazy {
        HorizontalAllChildAdapter()
    }
    private val mApprovalAdapter: ApprovalAdapter by lazy {
        ApprovalAdapter()
    }
    private val mFirendAdapter:FirendAdapter by lazy {
        FirendAdapter()
    }
    /**
     * This is the id of the child whose lists are shown. It stays empty until a child is known,
     * and it is passed unchanged to the friend and approval calls.
     */
    var strChildId = ""
    var strShareCmd = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_children_firends)
        initView()
        // When no children exist, the no-data panel is shown and nothing is requested here.
        // Otherwise the first child becomes the current one and its friends are requested.
        if(BambooApplication.allChildren.size > 0){
            mHorizontalChildAdapter.setChildren(BambooApplication.allChildren)
            //默认获取第一个
            strChildId = BambooApplication.allChildren.first().bobyId!!
            request(GETFRIENDLIST)
        }else {
            findViewById<ConstraintLayout>(R.id.rlNoData).visibility = View.VISIBLE
        }
    }

    /**
     * onResume also runs right after onCreate, so on first show the friend list is requested here
     * as well. Coming back from a detail or search screen refreshes whichever tab the indicator
     * offset marks as active.
     */
    override fun onResume() {
        super.onResume()
        if(iLineStartPosition == 0){
            request(GETFRIENDLIST)
        }else{
            request(REQUEST_APPROVAL_FRIEND)
        }
    }

    fun initView(){
        val viewTextSize:Float = findViewById<TextView>(R.id.tvNoData).textSize //TextView字体大小
        // Index 16 of this text is the blank between the quotation marks. The span set below
        // covers only that one character (16 inclusive to 17 exclusive) and draws the invite
        // button icon in its place.
        val ss = SpannableString("您还没有添加好友哦！快点击上方“ ”邀请好友吧～")
        val drawable = ContextCompat.getDrawable(getContext(),R.drawable.yaoqinghaoyoubtn_little)
        // The height equals the text size and the width keeps the drawable's aspect ratio: a 60 by
        // 30 image with 42 pixel text gets bounds of 84 by 42.
        drawable!!.setBounds(0,0
            ,(drawable.intrinsicWidth*1F/drawable.intrinsicHeight*viewTextSize).toInt()
            ,viewTextSize.toInt()) //四个参数的单位都是像素
        val span = ImageSpan(drawable,ImageSpan.ALIGN_BASELINE)
        ss.setSpan(span,16,17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.tvNoData).text = ss
        findViewById<ImageView>(R.id.ivGoBackACF).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.ivSearchFirend).setOnClickListener {
            findViewById<LinearLayout>(R.id.llNameHeadContainer).visibility = View.VISIBLE
        }
        findViewById<RecyclerView>(R.id.rlvFriends).apply {
            layoutManager = LinearLayoutManager(getContext()).also {
                it.orientation = RecyclerView.VERTICAL
            }
            addItemDecoration(ApprovalDecoration())
            adapter = mFirendAdapter
        }.also {
            // Friend rows send what 1 with a ChildInformationBean. The detail screen gets the
            // friend and strChildId as read at tap time, so it follows later child switches.
            mFirendAdapter.setHandler(object: Handler(){
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    //跳转到好友详情
                    if(msg.what == 1) {
                        val bean = msg.obj as ChildInformationBean
                        val intent = Intent(getContext(),ApprovalFriendDetailActivity::class.java)
                        intent.putExtra("FriendData",bean)
                        intent.putExtra("MyChildId",strChildId)
                        startActivity(intent)
                    }
                }
            })
        }
        findViewById<RecyclerView>(R.id.rlvChildrenList).apply {
            layoutManager = LinearLayoutManager(getContext()).also {
                it.orientation = RecyclerView.HORIZONTAL
            }
            addItemDecoration(MyItemDecoration())
            adapter = mHorizontalChildAdapter
        }.also {
            // Selecting a child (what 0) replaces strChildId and reloads the list of the active
            // tab, as judged by the indicator offset.
            mHorizontalChildAdapter.setHandler(object : Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    val data = msg.obj as ChildrenInDevData
                    when (msg.what) {
                        0 -> {
                            strChildId = data.bobyId!!
                            if(iLineStartPosition == 0){
                                request(GETFRIENDLIST)
                            }else{
                                request(REQUEST_APPROVAL_FRIEND)
                            }
                        }
                    }
                }
            })
        }
        findViewById<RecyclerView>(R.id.rlvApprovalFriends).apply {
            layoutManager = LinearLayoutManager(getContext()).also {
                it.orientation = RecyclerView.VERTICAL
            }
            addItemDecoration(ApprovalDecoration())
            adapter = mApprovalAdapter
        }.also {
            // Approval rows send what 0 with an ApproveFriendBean. Unlike the friend detail, this
            // intent carries no child id.
            mApprovalAdapter.setHandler(object: Handler(){
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    val bean = msg.obj as ApproveFriendBean
                    if(msg.what == 0) {
                        val intent = Intent(getContext(),ApprovalFriendDetailActivity::class.java)
                        intent.putExtra("ApprovalData",bean)
                        startActivity(intent)
                    }
                }
            })
        }
        // Each tab click moves the indicator before requesting. The offset it records is written
        // in a posted runnable, so onResume and the child handler see the new tab only after that
        // runnable runs.
        findViewById<TextView>(R.id.tvMyFriends).setOnClickListener {
            linePositionTranslate(0)
            request(GETFRIENDLIST)
        }
        // The no-data panel is only set up for the friend list. It is hidden here, and nothing
        // shows it for an empty approval list.
        findViewById<TextView>(R.id.tvFriendApproval).setOnClickListener {
            linePositionTranslate(1)
            findViewById<ConstraintLayout>(R.id.rlNoData).visibility = View.GONE
            request(REQUEST_APPROVAL_FRIEND)
        }
        findViewById<TextView>(R.id.tvSearchFriendId).setOnClickListener {
            findViewById<LinearLayout>(R.id.llNameHeadContainer).visibility = View.GONE
            startActivity(Intent(getContext(),SearchFriendActivity::class.java))
        }
        findViewById<TextView>(R.id.tvSendInviteCmd).setOnClickListener {
            request(SETCMDDATA)
        }
    }

    /**
     * Closes the search panel when a press lands outside it. The event is still passed on, so the
     * tapped view receives it too.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if(ev!!.action == MotionEvent.ACTION_DOWN) {
            if(findViewById<LinearLayout>(R.id.llNameHeadContainer).visibility == View.VISIBLE){
                val loc =intArrayOf(0,0)
                findViewById<LinearLayout>(R.id.llNameHeadContainer).getLocationInWindow(loc)
                val xRange = IntRange(loc[0],loc[0]+findViewById<LinearLayout>(R.id.llNameHeadContainer).measuredWidth)
                val yRange = IntRange(loc[1],loc[1]+findViewById<LinearLayout>(R.id.llNameHeadContainer).measuredHeight)
                // Both ranges include their end points, so a press at x equal to loc[0] plus the
                // width still counts as inside the panel.
                if(!xRange.contains(ev.x.toInt())||!yRange.contains(ev.y.toInt())){
                    findViewById<LinearLayout>(R.id.llNameHeadContainer).visibility = View.GONE
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Adds 5 dp to the right of every child item to space the horizontal strip, with no offset on
     * the other sides.
     */
    class MyItemDecoration : RecyclerView.ItemDecoration(){
        override fun getItemOffsets(
            outRect: Rect,
            itemPosition: Int,
            parent: RecyclerView
        ) {
            outRect.set(0, 0, UIUtils.dp2px(5.0f).toInt(), 0)
        }
    }

    /**
     * Adds a 1 dp gap under each row. Both vertical lists use this decoration.
     */
    class ApprovalDecoration : RecyclerView.ItemDecoration(){
        override fun getItemOffsets(
            outRect: Rect,
            itemPosition: Int,
            parent: RecyclerView
        ) {
            outRect.set(0, 0, 0, UIUtils.dp2px(1.0f).toInt())
        }
    }

    /**
     * Index 0 selects the friends tab and 1 the approval tab. Only these two values recolor the
     * labels, though any index moves the line.
     */
    private fun linePositionTranslate(iIndex:Int){
        // Posting runs the work on a later turn of the message loop, after layout has had a chance
        // to give llLineContainer its width.
        findViewById<TextView>(R.id.tvLine).post {
            if(iIndex == 0){
                findViewById<TextView>(R.id.tvMyFriends).setTextColor(ContextCompat.getColor(getContext(), R.color.c41197F))
                findViewById<TextView>(R.id.tvFriendApproval).setTextColor(ContextCompat.getColor(getContext(), R.color.c888888))
            }else if(iIndex == 1){
                findViewById<TextView>(R.id.tvMyFriends).setTextColor(ContextCompat.getColor(getContext(), R.color.c888888))
                findViewById<TextView>(R.id.tvFriendApproval).setTextColor(ContextCompat.getColor(getContext(), R.color.c41197F))
            }
            // Animates from the last recorded offset to half the container width times the index.
            // With a 720 pixel container, moving to index 1 runs from 0 to 360, and going back to
            // index 0 runs from 360 to 0.
            val animation = TranslateAnimation(
                iLineStartPosition.toFloat(), (findViewById<LinearLayout>(R.id.llLineContainer).width/2f)*iIndex,
                0f, 0f)
            animation.fillAfter = true //图片停在动画结束位置
            animation.duration = 100 //设置动画时间
            findViewById<TextView>(R.id.tvLine).startAnimation(animation) //给线加上动画
            // 记录此刻线的位置
            iLineStartPosition = (findViewById<LinearLayout>(R.id.llLineContainer).width / 2) * iIndex
        }
    }

    /**
     * For the two list codes, the visibility switch is queued through runOnUiThread before the
     * BambooAction call, so the chosen list is shown before its contents arrive in onSuccess.
     */
    override fun doInBackground(requsetCode: Int): Any? {
        if(requsetCode == SETCMDDATA){
            // The invite command carries the number of the child selected in the horizontal
            // adapter (not strChildId), as the search expects; the list rows have only the id.
            val child = JSONObject.parseObject(BambooAction.get(getContext()).GetBobyInfo(mHorizontalChildAdapter.getSelectedChild().bobyId).data, ChildInformationBean::class.java)
            // The share command is a small JSON object holding instruct type 1 and the selected
            // child's number. It is kept in strShareCmd and passed to SaveCommand, whose return
            // value becomes this method's result.
            strShareCmd = "{\"instructType\":1,\"babyNo\":\"${child.bobyNo}\"}"
            return BambooAction.get(getContext()).SaveCommand(strShareCmd)
        }else if(requsetCode == REQUEST_APPROVAL_FRIEND){
            runOnUiThread {
                findViewById<RecyclerView>(R.id.rlvApprovalFriends).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.rlvFriends).visibility = View.GONE
            }
            return BambooAction.get(getContext()).RequestApprovalFriend(strChildId)
        }
        else if(requsetCode == GETFRIENDLIST){
            runOnUiThread {
                findViewById<RecyclerView>(R.id.rlvApprovalFriends).visibility = View.GONE
                findViewById<RecyclerView>(R.id.rlvFriends).visibility = View.VISIBLE
            }
            return BambooAction.get(getContext()).ChildFriends(strChildId)
        }
        return null
    }

    /**
     * Every branch casts the result to BaseBean. For the two list requests, a code of 0 means data
     * holds a JSON array to parse, and any other code shows msg.
     */
    override fun onSuccess(requestCode: Int, result: Any?) {
        if(requestCode == SETCMDDATA){//邀请好友命令
            // A null data value becomes an empty string before showShareCode formats it into the
            // share sentence.
            val cmdData = (result as BaseBean).data ?: ""
            val content = showShareCode(cmdData)
            var str = "【小叶口令】❀$content❀✿${mHorizontalChildAdapter.getSelectedChild().bobyName}邀您一起愉快专注的学习啦，长按复制后打开小叶精灵接受邀请。"
            BambooApplication.mMessageUtils.showShareCmd(getContext(),str,object : Handler(){
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    // The share dialog handler acts only on what 1; other values do nothing here.
                    if(msg.what == 1){
                        // The full sentence goes to the clipboard and is shared to WeChat.
                        setStringInClipBoard(str)
                        WXUtils.weixinShareTxt(getContext(), str)
                    }
                }
            })
        }else if(requestCode == REQUEST_APPROVAL_FRIEND) {//待审批好友
            val bean = (result as BaseBean)
            if(bean.code == 0){
                val data = JSONObject.parseArray(bean.data,ApproveFriendBean::class.java)
                // A null or an empty array both reset the approval adapter to an empty list, so
                // rows from the previous child do not stay.
                if(data != null && data.isNotEmpty()){
                    mApprovalAdapter.setChildren(data)
                }else{
                    mApprovalAdapter.setChildren(arrayListOf())
                }
            }else{
                // On an error code the approval list is also emptied, unlike the friend branch
                // below, which leaves its rows alone.
                mApprovalAdapter.setChildren(arrayListOf())
                BambooApplication.mMessageUtils.showMessage(getContext(),bean.msg)
            }
        }
        else if(requestCode == GETFRIENDLIST) {//好友列表
            val bean = (result as BaseBean)
            if(bean.code == 0){
                val data = JSONObject.parseArray(bean.data,ChildInformationBean::class.java)
                if(data != null && data.isNotEmpty()){
                    // The parsed list goes to addAll, and the no-data panel is shown only when
                    // parsing yields null or an empty list.
                    mFirendAdapter.addAll(data as ArrayList<ChildInformationBean>)
                    findViewById<ConstraintLayout>(R.id.rlNoData).visibility = View.GONE
                }else{
                    mFirendAdapter.addAll(arrayListOf())
                    findViewById<ConstraintLayout>(R.id.rlNoData).visibility = View.VISIBLE
                }
            }else{
                // An error code only shows the message. The friend rows and the no-data panel stay
                // as they were.
                BambooApplication.mMessageUtils.showMessage(getContext(),bean.msg)
            }
        }
    }
}
