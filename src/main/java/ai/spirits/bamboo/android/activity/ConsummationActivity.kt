/*
 * Shows a child's profile screen with production and consume counts, avatar, name, number and a
 * three-column medal grid, and lets the user share an invitation code. The screen state lives in
 * childInfo, which starts from the launching intent and is replaced by the server's profile reply.
 * Each time the screen resumes it asks for the profile and the medals again. Request codes pick
 * both the call made in doInBackground and how onSuccess uses its result. The share button sets
 * strShareCmd before requesting SETCMDDATA, because doInBackground reads that field to save the
 * command.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.MyMedalAdapter
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.ChildInformationBean
import ai.spirits.bamboo.android.bean.ChildrenInDevData
import ai.spirits.bamboo.android.bean.MedalBean
import ai.spirits.bamboo.android.expand.dp2px
import ai.spirits.bamboo.android.expand.showShareCode
import ai.spirits.bamboo.android.utils.WXUtils

import android.app.Dialog
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cyralor.core.utils.UIUtils

import java.io.Serializable

class ConsummationActivity : BambooActivity() {

    /**
     * Comes from the "childData" extra when present and is replaced by each successful BABY_INFO
     * reply; while it is null, requests use BambooApplication.strSelectedChildId instead.
     */
    var childInfo : ChildInformationBean? = null
    /**
     * Three request codes that doInBackground and onSuccess both switch on.
     */
    val BABY_INFO = 1002
    val MY_MEDAL = 1003
    val SETCMDDATA = 1004
    /**
     * Assigned only in initTreasureAnimationAndShow, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var boxTreasureDialog: Dialog
    private val mMyMedalAdapter by lazy { MyMedalAdapter() }
    /**
     * Written by the share click just before SETCMDDATA is requested, so the background call sends
     * the latest JSON.
     */
    var strShareCmd = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consummation)
        initView()
        if(intent.hasExtra("childData")){
            childInfo = intent.getSerializableExtra("childData") as ChildInformationBean
        }
    }

    /**
     * Runs on every return to the front, for example after editing in AddChildActivity, so the
     * counts and medals are refreshed.
     */
    override fun onResume() {
        super.onResume()
        request(BABY_INFO)
        request(MY_MEDAL)
    }


    fun initView(){
        findViewById<ImageView>(R.id.ivGoBackAC).setOnClickListener {
            finish()
        }
        // Copies childInfo into a ChildrenInDevData for the edit screen; the image is the server
        // site joined to the photo path, and a click while childInfo is null does nothing.
        findViewById<View>(R.id.ivChildHeadRound).setOnClickListener {
            val intent = Intent(context, AddChildActivity::class.java)
            val data = ChildrenInDevData()
            childInfo?.let {
                data.bobyName = it.bobyName
                data.img = it.imageServerSite+it.photoImg
                data.bobyId = it.id
                data.status = it.status
                data.consume = it.consume
                data.sex = it.sex
                data.birthday = it.birthday
                // The edit screen's data holds production as a Float.
                data.production = it.production.toFloat()
                intent.putExtra( "childData", data as Serializable?)
                startActivity(intent)
            }

        }

        val manager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.rlvMyMedal).layoutManager = manager
        findViewById<RecyclerView>(R.id.rlvMyMedal).adapter = mMyMedalAdapter
        // Each medal cell gets 10dp above and 10dp below it, so rows end up 20dp apart.
        findViewById<RecyclerView>(R.id.rlvMyMedal).addItemDecoration(MyItemDecoration())
        findViewById<TextView>(R.id.tvGoExchangeGoldLeaf).setOnClickListener {
            val intent = Intent(context, GoldLeafGiftLIstActivity::class.java)
            intent.putExtra("bobyId",childInfo?.id ?: BambooApplication.strSelectedChildId)
            startActivity(intent)
       }

        findViewById<TextView>(R.id.tvShareMyId).setOnClickListener {
            // For a babyNo of A1 the command is {"instructType":1,"babyNo":"A1"}; without
            // childInfo the selected child id fills that field.
            strShareCmd = "{\"instructType\":1,\"babyNo\":\"${childInfo?.bobyNo ?: BambooApplication.strSelectedChildId}\"}"
            request(SETCMDDATA)
        }


    }

    /**
     * Each known code returns the result of its BambooAction call. Any other code goes to the base
     * class, and this method returns null for it.
     */
    override fun doInBackground(requsetCode:Int) : Any? {
         if(requsetCode == SETCMDDATA){
             return BambooAction.get(context).SaveCommand(strShareCmd)
        }else if(requsetCode == MY_MEDAL){
             return BambooAction.get(context).GetMyMedal(childInfo?.id ?: BambooApplication.strSelectedChildId)
        }else if(requsetCode == BABY_INFO) {
             return BambooAction.get(context).GetBobyInfo(childInfo?.id ?: BambooApplication.strSelectedChildId)
         }
        super.doInBackground(requsetCode)
        return null
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        // The base class still sees a null result, but none of the branches below runs.
        if (result == null) return
        if(requestCode == SETCMDDATA){
            // A missing data value becomes an empty string before showShareCode formats it.
            var strCmd = (result as BaseBean).data ?: ""
            strCmd = showShareCode(strCmd)
           // The formatted code goes between the flower marks, followed by the child's name, which
           // is empty when childInfo is null.
           val  finalString = "【小叶口令】❀$strCmd❀✿${childInfo?.bobyName ?: ""}邀您一起愉快专注的学习啦，长按复制后打开小叶精灵接受邀请。"
            // The code is shown first. When the dialog's handler gets what == 1, the full
            // invitation text goes to the clipboard and to WeChat.
            BambooApplication.mMessageUtils.showShareCmd(context,finalString,object : Handler(){
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    if(msg.what == 1){
                        setStringInClipBoard(finalString)
                        WXUtils.weixinShareTxt(context, finalString)
                    }
                }
            })
        }else if(requestCode == MY_MEDAL){
            val mResultBean = result as BaseBean
            // A code of 0 means the data string holds a JSON array of MedalBean; an empty array or
            // any other code hides the medal section.
            if(mResultBean.code == 0) {
                val myMedal = JSONObject.parseArray(mResultBean.data,MedalBean::class.java)
                if(myMedal.isNullOrEmpty()){
                    findViewById<LinearLayout>(R.id.llMyMedal).visibility = View.GONE
                }else {
                    findViewById<LinearLayout>(R.id.llMyMedal).visibility = View.VISIBLE
                    mMyMedalAdapter.addData(myMedal as ArrayList<MedalBean>)
                }
            }else{
                findViewById<LinearLayout>(R.id.llMyMedal).visibility = View.GONE
            }
        }else if(requestCode == BABY_INFO){
            val mResultBean = result as BaseBean
            if(mResultBean.code == 0){
                // Replaces childInfo, so later clicks and requests use the server's values, not
                // the intent's.
                childInfo = JSONObject.parseObject(mResultBean.data, ChildInformationBean::class.java)
                findViewById<TextView>(R.id.tvMyCoin).text = childInfo?.production.toString()
                findViewById<TextView>(R.id.tvGoldLeafInAC).text = childInfo?.consume.toString()
                // The avatar URL is the image server site joined to the photo path, and the image
                // is cropped to a circle.
                Glide.with(context).load("${childInfo?.imageServerSite}${childInfo?.photoImg}")
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(context.dp2px(30f).toInt())))
                    .transform(CircleCrop()).into(findViewById(R.id.ivChildHead))
                findViewById<TextView>(R.id.tvChildName).text = "${childInfo?.bobyName}"
                findViewById<TextView>(R.id.tvChildNo).text = "ID:${childInfo?.bobyNo}"
            }else{
                // On failure the server's msg is shown and the previous views stay as they were.
                BambooApplication.mMessageUtils.showMessage(context,mResultBean.msg)
            }
        }
    }


    /**
     * Builds and shows the treasure result dialog. bHaveTreasure chooses the win or no-win image
     * and text, outside touches do not close it, and the close label dismisses it.
     */
    fun initTreasureAnimationAndShow(bHaveTreasure: Boolean){
        val animationView = LayoutInflater.from(context).inflate(R.layout.dialog_treasure_animation,null)
        boxTreasureDialog = Dialog(context, R.style.AlertDialogStyle)
        boxTreasureDialog.setContentView(animationView)
        boxTreasureDialog.setCanceledOnTouchOutside(false)
        val ivTreasureResult : ImageView = animationView.findViewById(R.id.ivTreasureResult)
        val ivAnimation : ImageView = animationView.findViewById(R.id.ivAnimation)
        val tvExhibition : TextView = animationView.findViewById(R.id.tvExhibition)
        val tvClose : TextView = animationView.findViewById(R.id.tvClose)
        if(bHaveTreasure){
            ivTreasureResult.background = getDrawable(R.drawable.zhongjiangle)
            tvExhibition.text = "请尽快联系小叶精灵客服领取奖励"
        }else{
            ivTreasureResult.background = getDrawable(R.drawable.weizhongjiang)
            tvExhibition.text = "期待您下次参与"
        }

        tvClose.setOnClickListener {
            boxTreasureDialog.dismiss()
        }

        boxTreasureDialog.show()
        // The ivAnimation drawable in the layout must be an AnimationDrawable, or this cast
        // throws; it starts once the dialog is showing.
        val animationDrawable: AnimationDrawable = ivAnimation.drawable as AnimationDrawable
        animationDrawable.start()

    }

    /**
     * Gives every item the same vertical padding and no horizontal padding, using UIUtils for the
     * dp conversion.
     */
    class MyItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
            outRect.set(0, UIUtils.dp2px(10f).toInt(), 0, UIUtils.dp2px(10f).toInt())
        }
    }

}
