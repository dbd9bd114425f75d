/*
 * Lets the user search for a friend by the text in a search box and send that friend a request for
 * the child picked in a horizontal list, together with five permission switches. Clicks and
 * onResume call request() with one of two request codes, and doInBackground and onSuccess branch
 * on those same codes. A successful search stores a SearchResultBean whose id the apply request
 * later reads, so a search must succeed before applying means anything. The five flags are shared
 * between the toggle buttons and the apply call.
 */
package ai.spirits.bamboo.android.firends

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.firends.adapter.LittleHoriChildAdapter
import ai.spirits.bamboo.android.firends.bean.SearchResultBean
import ai.spirits.bamboo.android.rotateDegree

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.cyralor.core.BaseActivity
import com.cyralor.core.async.TokenException

import java.io.IOException

class SearchFriendActivity : BaseActivity() {
    /**
     * Request code for the search; doInBackground and onSuccess both compare against it.
     */
    val SEARCH_FRIEND_ID = 1000
    /**
     * Request code for sending the friend application.
     */
    val APPLY_FIREND = 1001


    /**
     * Each of these five flags starts on, is flipped by its own image button and is sent as-is
     * with the apply request.
     */
    var bShareWithFriend = true //和朋友共享信息卡片
    var bApplyStudyTogether = true //申请一起学
    var bApplyPKwithFriend = true //申请和好友PK
    var bJoinRankList = true //加入班级排行榜
    var bLetFriendSeeme = true //让好友查看我的进度
    private val mHorizontalChildAdapter by lazy { LittleHoriChildAdapter() }

    /**
     * Holds the last successful search result; until a search succeeds, the apply request reads
     * the id of this initial bean.
     */
    var mSearchResultBean = SearchResultBean("","")

    /**
     * Set once the passed babyNo has been searched, so a later resume keeps what the user typed.
     */
    private var bBabyNoSearched = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_friend)

        initView()
    }
    override fun onResume() {
        super.onResume()
        // The flag is set before the search starts, so a later resume does not fill the box again
        // or search again.
        hideKeyboard()
        //处理babyNo直接传递过来的场景
        if(!bBabyNoSearched && intent.hasExtra("babyNo")){
            bBabyNoSearched = true
            findViewById<EditText>(R.id.etSearchTxt).setText(intent.getStringExtra("babyNo"))
            request(SEARCH_FRIEND_ID)
        }
    }
    private fun initView(){

        findViewById<ImageView>(R.id.ivGoBackASF).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.ivEnableShareFromFriend).setOnClickListener {
            bShareWithFriend = !bShareWithFriend
            refreshViewState(it,bShareWithFriend)
        }
        findViewById<ImageView>(R.id.ivApplyStudyTogether).setOnClickListener {
            bApplyStudyTogether = !bApplyStudyTogether
            refreshViewState(it,bApplyStudyTogether)
        }
        findViewById<ImageView>(R.id.ivApplyPKwithFriend).setOnClickListener {
            bApplyPKwithFriend = !bApplyPKwithFriend
            refreshViewState(it,bApplyPKwithFriend)
        }
        findViewById<ImageView>(R.id.ivJoinRankBoard).setOnClickListener {
            bJoinRankList = !bJoinRankList
            refreshViewState(it,bJoinRankList)
        }
        findViewById<ImageView>(R.id.ivFriendSeeMe).setOnClickListener {
            bLetFriendSeeme = !bLetFriendSeeme
            refreshViewState(it,bLetFriendSeeme)
        }
        findViewById<ImageView>(R.id.ivClearText).setOnClickListener {
            findViewById<EditText>(R.id.etSearchTxt).setText("")
        }
        findViewById<TextView>(R.id.tvMoreOptions).setOnClickListener {
            // The options panel works as a toggle: expanding sets the label to 收起 and turns the
            // arrow from 0 to 180, and collapsing restores the label and turns it back from 180 to
            // 0.
            if(findViewById<LinearLayout>(R.id.llFriendOptions).visibility == View.GONE) {
                findViewById<LinearLayout>(R.id.llFriendOptions).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvMoreOptions).text = "收起"
                val ivArrow = findViewById<ImageView>(R.id.ivMoreOptionArrow)
                ivArrow.rotateDegree(0f,180f,200)
            }
            else{
                findViewById<LinearLayout>(R.id.llFriendOptions).visibility = View.GONE
                findViewById<TextView>(R.id.tvMoreOptions).text = "设置更多好友权限"
                val ivArrow = findViewById<ImageView>(R.id.ivMoreOptionArrow)
                ivArrow.rotateDegree(180f,0f,200)
            }
        }
        findViewById<ImageView>(R.id.ivSearch).setOnClickListener {
            request(SEARCH_FRIEND_ID)
        }
        findViewById<TextView>(R.id.tvAddFriend).setOnClickListener {
            request(APPLY_FIREND)
        }
        //小孩列表初始化
        val layoutManager = LinearLayoutManager(getContext())
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.rlvChildrenList).layoutManager = layoutManager
        // Reuses the item decoration defined in ChildrenFriendsActivity, so both screens space the
        // child list the same way.
        findViewById<RecyclerView>(R.id.rlvChildrenList).addItemDecoration(ChildrenFriendsActivity.MyItemDecoration())
        findViewById<RecyclerView>(R.id.rlvChildrenList).adapter = mHorizontalChildAdapter
        // The list is filled once from BambooApplication.allChildren when the view is built, so
        // later changes to that list are not shown here.
        mHorizontalChildAdapter.setChildren(BambooApplication.allChildren)
        /////////孩子列表初始化结束///////////////
    }
    /**
     * v must be the clicked ImageView; b picks the kaiqibtn background when true and guanbibtn
     * when false.
     */
    private fun refreshViewState(v:View,b:Boolean){
        var imageView = v as ImageView
        if(b) imageView.background = ContextCompat.getDrawable(getContext(), R.drawable.kaiqibtn)
        else imageView.background = ContextCompat.getDrawable(getContext(), R.drawable.guanbibtn)
    }

    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {
        // Needs a selected child with a non-null bobyId, because the !! throws a
        // NullPointerException otherwise.
        if(requsetCode == APPLY_FIREND){
            return BambooAction.get(getContext()).ApplyAfriend(mHorizontalChildAdapter.getSelectedChild().bobyId!!,mSearchResultBean.id,bShareWithFriend,bApplyStudyTogether,bApplyPKwithFriend,bJoinRankList,
                bLetFriendSeeme)
        }else if(requsetCode == SEARCH_FRIEND_ID){
            // The query is the search box text exactly as typed, with no trimming or empty check.
            return BambooAction.get(getContext()).SearchFirend(findViewById<EditText>(R.id.etSearchTxt).text.toString())
        }
        // Any other request code gives null.
        return null
    }
    override fun onSuccess(requestCode: Int, result: Any?) {
        if(requestCode == APPLY_FIREND){
            // The result is cast to BaseBean, and code 0 counts as success.
            var baseBean = result as BaseBean
            if(baseBean.code == 0) {
                Toast.makeText(getContext(),"申请成功",Toast.LENGTH_SHORT).show()
                // On success the screen closes; on failure it stays open and shows the server
                // message.
                finish()
            }
            else {
                Toast.makeText(getContext(),baseBean.msg,Toast.LENGTH_SHORT).show()
            }
        }else if(requestCode == SEARCH_FRIEND_ID){
            var baseBean = result as BaseBean
            if(baseBean.code == 0) {
                // A successful search shows the result block, then parses data into a new
                // SearchResultBean that replaces the one the apply request reads.
                findViewById<ConstraintLayout>(R.id.clSearchResultView).visibility = View.VISIBLE
                mSearchResultBean = JSONObject.parseObject(baseBean.data,SearchResultBean::class.java)
                findViewById<TextView>(R.id.tvFriendResult).text = mSearchResultBean.bobyName
            }else{
                // A failed search hides the result block, but mSearchResultBean keeps its earlier
                // value.
                findViewById<ConstraintLayout>(R.id.clSearchResultView).visibility = View.GONE

                Toast.makeText(getContext(),baseBean.msg,Toast.LENGTH_SHORT).show()
            }

        }
    }
}
