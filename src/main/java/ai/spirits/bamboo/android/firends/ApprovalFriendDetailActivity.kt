/*
 * Screen for one child profile that works in one of two modes picked by the launching intent:
 * approving a friend request from an ApproveFriendBean, or deleting an existing friend from a
 * ChildInformationBean. onCreate fills the matching bean, then initView wires the back button,
 * five local on/off toggles and the confirm button, whose click passes APPROVAL_FRIEND or
 * DELETE_FRIEND to request. doInBackground turns that code into the matching BambooAction call,
 * and onSuccess reads the BaseBean result, closing the screen on code 0 or showing the server
 * message otherwise.
 */
package ai.spirits.bamboo.android.firends

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.ChildInformationBean
import ai.spirits.bamboo.android.expand.dp2px
import ai.spirits.bamboo.android.firends.bean.ApproveFriendBean

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cyralor.core.async.TokenException

import java.io.IOException

class ApprovalFriendDetailActivity: BambooActivity(){
    /**
     * Request codes handed to request() and matched again in doInBackground and onSuccess, so they
     * must stay distinct.
     */
    val APPROVAL_FRIEND = 1000
    val DELETE_FRIEND = 1001
    var mApproveFriendBean = ApproveFriendBean()
    var mChildInformationBean = ChildInformationBean()

    // 好友分享
    var bShareWithFriend = true
    // 一起学习
    var bApplyStudyTogether = true
    // PK
    var bApplyPKwithFriend = true
    //排行榜
    var bJoinRankList = true
    // 好友可见
    var bLetFriendSeeme = true

    /**
     * Set only in friend mode, from the MyChildId extra, and passed with the friend's id to
     * DeleteFriend.
     */
    var strMyChildId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approval_friend_detail)

       // ApprovalData wins if both extras are present; with neither, both beans keep their
       // defaults.
       if(intent.hasExtra("ApprovalData")){
           mApproveFriendBean = intent.getSerializableExtra("ApprovalData") as ApproveFriendBean
       }else if(intent.hasExtra("FriendData")){
           mChildInformationBean = intent.getSerializableExtra("FriendData") as ChildInformationBean
           strMyChildId = intent.getStringExtra("MyChildId").toString()
       }
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.ivGoBackAAFD).setOnClickListener { finish() }

        // Each toggle flag starts true; every click flips it and refreshViewState redraws that
        // icon to match.
        findViewById<ImageView>(R.id.ivEnableShareFromFriend).setOnClickListener {
            bShareWithFriend = !bShareWithFriend
            refreshViewState(it, bShareWithFriend)
        }

        findViewById<ImageView>(R.id.ivApplyStudyTogether).setOnClickListener {
            bApplyStudyTogether = !bApplyStudyTogether
            refreshViewState(it, bApplyStudyTogether)
        }

        findViewById<ImageView>(R.id.ivApplyPKwithFriend).setOnClickListener {
            bApplyPKwithFriend = !bApplyPKwithFriend
            refreshViewState(it, bApplyPKwithFriend)
        }

        findViewById<ImageView>(R.id.ivJoinRankBoard).setOnClickListener {
            bJoinRankList = !bJoinRankList
            refreshViewState(it, bJoinRankList)
        }

        findViewById<ImageView>(R.id.ivFriendSeeMe).setOnClickListener {
            bLetFriendSeeme = !bLetFriendSeeme
            refreshViewState(it, bLetFriendSeeme)
        }

        // Approval mode: photoImg is loaded as is, and the confirm button keeps its layout text.
        if(mApproveFriendBean.id != null){
            Glide.with(getContext()).load(mApproveFriendBean.photoImg)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(getContext().dp2px(25f).toInt())))
                .transform(CircleCrop()).into(findViewById<ImageView>(R.id.ivChildHead))
            findViewById<TextView>(R.id.tvChildName).setText(mApproveFriendBean.bobyName)
            findViewById<TextView>(R.id.tvConfirm).setOnClickListener { request(APPROVAL_FRIEND) }
        }

        // Friend mode: the photo URL is imageServerSite joined to photoImg, and the confirm button
        // is relabelled for deletion.
        if(mChildInformationBean.id != ""){
            Glide.with(getContext()).load(mChildInformationBean.imageServerSite + mChildInformationBean.photoImg)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(getContext().dp2px(25f).toInt())))
                .transform(CircleCrop()).into(findViewById<ImageView>(R.id.ivChildHead))
            findViewById<TextView>(R.id.tvChildName).setText(mChildInformationBean.bobyName)
            findViewById<TextView>(R.id.tvConfirm).text = "删除好友"
            findViewById<TextView>(R.id.tvConfirm).setOnClickListener { request(DELETE_FRIEND) }
        }

    }

    /**
     * Shows the kaiqibtn drawable for true and guanbibtn for false; view must be an ImageView or
     * the cast throws.
     */
    private fun refreshViewState(view:View, bState:Boolean){
        if(bState)
            (view as ImageView).setBackground(ContextCompat.getDrawable(getContext(),R.drawable.kaiqibtn))
        else
            (view as ImageView).setBackground(ContextCompat.getDrawable(getContext(),R.drawable.guanbibtn))
    }

    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {
        // Branches on the request code; the !! holds because the approval click is only wired when
        // id is non-null. Unknown codes return null.
        if(requsetCode == DELETE_FRIEND){
            return BambooAction.get(getContext()).DeleteFriend(strMyChildId, mChildInformationBean.id)
        }else if (requsetCode == APPROVAL_FRIEND){
            return BambooAction.get(getContext()).ApprovalFriend(mApproveFriendBean.id!!)
        }
        return null
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        // result is cast to BaseBean; code 0 toasts msg and finishes, any other code shows msg via
        // mMessageUtils and keeps the screen open.
        if(requestCode == DELETE_FRIEND || requestCode == APPROVAL_FRIEND){
            val bean = result as BaseBean
            if (bean.code == 0) {
                Toast.makeText(getContext(), bean.msg, Toast.LENGTH_SHORT).show()
                finish()
            }
            else {
                BambooApplication.mMessageUtils.showMessage(getContext(), bean.msg)
            }
        }
    }

}
