/*
 * Shows the training screen: a three-column grid of training levels, the current child's avatar,
 * the study coin and growth score, and a pager of time-limited recommendations. Each time the
 * fragment resumes or is shown again, it requests the notices and rebuilds the child-selection
 * dialog. Inside that dialog callback it refreshes the selected child and avatar, then requests
 * the trainings. doInBackground picks the server call by request code, and onSuccess applies the
 * result under the same code. The adapter reports locked taps back through a Handler message.
 */
package ai.spirits.bamboo.android.fragments

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.ChildrenSelectInterface
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.NewNoticeItem
import ai.spirits.bamboo.android.expand.minusTwoDate
import ai.spirits.bamboo.android.training.TrainAdapter
import ai.spirits.bamboo.android.training.TrainingTypeBean
import ai.spirits.bamboo.android.training.setNStartAnimation
import ai.spirits.bamboo.android.training.videoplay.VideoListActivity
import ai.spirits.bamboo.android.training.xSet
import ai.spirits.bamboo.android.wxapi.ViewPagerAdapter

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cyralor.core.BaseFragment
import com.cyralor.core.LocalData
import com.cyralor.core.utils.UIUtils

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.fragment_training.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TrainingFragment : BaseFragment(), ChildrenSelectInterface {

    /**
     * Request codes shared by request, doInBackground and onSuccess; they only need to differ from
     * each other.
     */
    val NEW_NOTICE = 1000
    val FIND_MY_TRAINING = 1001
    /**
     * Created on first use in onViewCreated; the same instance keeps the handler and later
     * receives data from onSuccess.
     */
    private val mTrainAdapter by lazy {
        TrainAdapter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_training, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter posts to this handler; only what == 66 is handled, and any other code is
        // ignored.
        mTrainAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // 66: the training is locked, obj carries the unlock requirement
                if(msg.what == 66){
                    // The cast assumes the adapter always puts a String in obj for code 66.
                    val demand = msg.obj as String
                    BambooApplication.mMessageUtils.showMessage(
                        requireContext(),
                        "未达到解锁要求",
                        "解锁要求:\n${demand}",
                        "我知道了",
                        object: Handler(){

                        }
                    )
                }
            }
        })

        // A grid of 3 columns, so the 12 padded cells from onSuccess form 4 full rows.
        clSETContainer.adapter = mTrainAdapter
        clSETContainer.layoutManager = GridLayoutManager(context, 3)
        clSETContainer.adapter = mTrainAdapter
        clSETContainer.addItemDecoration(MyItemDecoration())
        mTrainAdapter.notifyDataSetChanged()
        // initView and startBgAnimations need the inflated view, so they run only after the
        // synthetic views exist.
        initView(view)
        startBgAnimations()
    }

    fun initView(v: View) {
        ivKeCheng.setOnClickListener {
            startActivity(
                Intent(
                    requireContext(),
                    VideoListActivity::class.java
                )
            )
        }

        // Dismissing before show lets a tap re-show the dialog even if it is already visible.
        clCurrectChild.setOnClickListener {
            ChildrenSelectInterface.selectChildDialog?.apply {
                if (isShowing) {
                    dismiss()
                }
                show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Notices are requested independently of the child dialog, so the recommendation pager
        // refreshes even before a child is chosen.
        request(NEW_NOTICE)
        createSelectChildDialog(requireContext()) {
            // With no children loaded, the previous BambooApplication.selectedChild is kept rather
            // than cleared.
            if (ChildrenSelectInterface.mBaseHorizontalChildAdapter.getAllData().isNotEmpty()) {
                BambooApplication.selectedChild = ChildrenSelectInterface.mBaseHorizontalChildAdapter.getSelectedChild()
            }
            // The avatar gets a 30 dp rounded-corner transform and then a circle crop; a null
            // selectedChild loads a null URL into the view.
            Glide.with(requireContext()).load(BambooApplication.selectedChild?.img).apply(
                RequestOptions.bitmapTransform(
                    RoundedCorners(
                        UIUtils.dp2px(30f).toInt()
                    )
                )
            )
                .transform(
                    CircleCrop()
                ).into(
                    ivCurrectChildHead
                )
            // Issued only inside the callback, after selectedChild is updated, so the training
            // list follows the current child.
            request(FIND_MY_TRAINING)
        }
    }

    /**
     * Repeats the onResume refresh for fragments switched with show/hide, where onResume is not
     * called again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            request(NEW_NOTICE)
            createSelectChildDialog(requireContext()) {
                if (ChildrenSelectInterface.mBaseHorizontalChildAdapter.getAllData().isNotEmpty()) {
                    BambooApplication.selectedChild = ChildrenSelectInterface.mBaseHorizontalChildAdapter.getSelectedChild()
                }
                Glide.with(requireContext()).load(BambooApplication.selectedChild?.img).apply(
                    RequestOptions.bitmapTransform(
                        RoundedCorners(
                            UIUtils.dp2px(30f).toInt()
                        )
                    )
                )
                    .transform(
                        CircleCrop()
                    ).into(
                        ivCurrectChildHead
                    )
                request(FIND_MY_TRAINING)
            }
        }
    }

    /**
     * Unknown request codes return null, which onSuccess drops after hiding the progress bubble.
     */
    override fun doInBackground(requestCode: Int): Any? {
        if (requestCode == FIND_MY_TRAINING) {
            return BambooAction.get(requireContext()).FindMyGame()
        }
        if (requestCode == NEW_NOTICE) {
            return BambooAction.get(requireContext()).NewNotice()
        }
        return null
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        hideProgressBubble()
        // A null result still hides the bubble first, so the spinner never stays on screen.
        if (result == null) {
            return
        }
        if (requestCode == FIND_MY_TRAINING) {
            // A nonzero code skips the grid update and shows msg as an error message instead.
            if ((result as BaseBean).code == 0) {
                // msg holds the growth score and the study coins, separated by '|'
                val valuesList = result.msg.split("|")
                // Example: msg "120|35.5" gives score "120" and fStudyCoin 35.5f; a msg without
                // '|' makes valuesList[1] throw.
                BambooApplication.fStudyCoin = valuesList[1].toFloat()
                // The two labels are written on the main dispatcher, since they are UI views.
                CoroutineScope(Dispatchers.Main).launch {
                    tvStudyCoin.text = BambooApplication.fStudyCoin.toString()
                    tvGrownScore.text = valuesList[0]
                }
                // Every later branch reads mBeans.last(), so an empty data array only fills the
                // grid with empty cells and leaves the rule text as it is.
                val mBeans = JSONObject.parseArray(result.data, TrainingTypeBean::class.java)
                if (mBeans.isEmpty()) {
                    // An empty list becomes 12 blank cells, and the method returns before any rule
                    // text is built.
                    mBeans.addAll(List(12) { TrainingTypeBean() })
                    mTrainAdapter.setData(mBeans)
                    return
                }
                // Example: remaining 1500 gives the phrase without hours; remaining 3 gives "3
                // hours"; remaining 0 or negative gives "less than one hour".
                val toolString =
                    if (mBeans.last().remaining > 1000) {
                        "\n距离开启下一关，还需要"
                    } else if (mBeans.last().remaining > 0) {
                        "\n距离开启下一关，还需要学习${mBeans.last().remaining}小时"
                    } else {
                        "\n距离开启下一关，还需要学习不足一小时"
                    }
                // The joining word "or" is added only when remaining is at most 1000, matching the
                // hour phrase above.
                val toolCoinChange =
                    if (mBeans.last().remaining > 1000) {
                        ""
                    } else {
                        "，或者"
                    }
                // Newlines are stripped so the last item's content fits inline at the end of the
                // rule sentence.
                val coin = if (mBeans.last().content.contains("\n")) {
                    mBeans.last().content.replace("\n", "")
                } else {
                    mBeans.last().content
                }
                // Status "ok" shows only the base rule. Otherwise, integral above 1000 appends
                // just the content, and anything else appends hours, connector and content.
                if (mBeans.last().status == "ok") {
                    textView3.text = "规则：专注力训练需使用积分解锁，每日开放5次免费训练，超出后每次需消耗1金叶子哦。"
                } else if (mBeans.last().integral > 1000) {
                    textView3.text =
                        "规则：专注力训练需使用积分解锁，每日开放5次免费训练，超出后每次需消耗1金叶子哦。开启下一关需要${coin}"
                } else {
                    textView3.text =
                        "规则：专注力训练需使用积分解锁，每日开放5次免费训练，超出后每次需消耗1金叶子哦。" + toolString + toolCoinChange + coin
                }
                // fill the grid up to 12 cells with empty entries
                if (mBeans.size < 12) {
                    // Example: 7 trainings get 5 blank entries so the grid always shows at least
                    // 12 cells; lists of 12 or more are left as they are.
                    for (i in mBeans.size until 12) {
                        mBeans.add(TrainingTypeBean())
                    }
                }
                mTrainAdapter.setData(mBeans)
            } else {
                BambooApplication.mMessageUtils.showMessage(requireContext(), result.msg)
            }
        } else if (requestCode == NEW_NOTICE) {
            // The cast assumes every NEW_NOTICE result is a BaseBean; an empty array hides the
            // whole recommendation block.
            val mBeans = JSONObject.parseArray((result as BaseBean).data, NewNoticeItem::class.java)
            if(mBeans.isEmpty()){
                clTuijian.visibility = View.GONE
            }else{
                clTuijian.visibility = View.VISIBLE
                val views = arrayListOf<View>()
                for(tmpItem in mBeans){
                    // Inflated without a parent; the ViewPagerAdapter later owns these pages.
                    val tmp = layoutInflater.inflate(R.layout.layout_training_bottom, null)
                    val tmpImg = tmp.findViewById<ImageView>(R.id.tuijianImg)
                    val tmpTime = tmp.findViewById<TextView>(R.id.tvTuijianLeft)
                    val tmpUnit = tmp.findViewById<TextView>(R.id.tvTuijianLeftUnit)
                    Glide.with(requireContext()).load(tmpItem.imageUrl).into(tmpImg)
                    val nowDatetime =
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LocalData.serverNowDate)
                    val dt = Date()
                    var tmpMinus = minusTwoDate(dt,nowDatetime,tmpItem.endTime).toInt()
                    // remaining seconds are shown in days, hours or minutes
                    var tmpUnitStr = "天"
                    // Seconds are shown in the largest fitting unit, using integer division.
                    // Example: 90000 gives 1 day, 7200 gives 2 hours, 300 gives 5 minutes, and a
                    // past end time is clamped to 0 minutes.
                    if(tmpMinus >= 86400){
                        tmpUnitStr = "天"
                        tmpMinus /= 86400
                    }else if(tmpMinus >= 3600){
                        tmpUnitStr = "小时"
                        tmpMinus /= 3600
                    }else{
                        tmpUnitStr = "分钟"
                        tmpMinus = maxOf(tmpMinus, 0) / 60
                    }
                    tmpTime.text = "$tmpMinus"
                    tmpUnit.text = tmpUnitStr
                    // A non-empty originUrl opens in whatever app handles ACTION_VIEW for that
                    // URI.
                    if(tmpItem.originUrl.isNotEmpty()){
                        tmp.findViewById<ImageView>(R.id.tuijianImg).setOnClickListener {
                            val uri = Uri.parse(tmpItem.originUrl)
                            requireContext().startActivity(Intent(Intent.ACTION_VIEW, uri))
                        }
                    }else{
                        // An empty listener keeps the image clickable but makes a tap do nothing.
                        tmp.findViewById<ImageView>(R.id.tuijianImg).setOnClickListener {
                        }
                    }
                    views.add(tmp)
                }
                // A new adapter replaces the pager's pages on every notice refresh.
                vpTuijian.adapter = ViewPagerAdapter(views)
            }
        }
    }

    fun startBgAnimations() {
        // Each decorative view gets an animation index picked at random from xSet, so the set
        // varies per view creation.
        setNStartAnimation(
            requireView().findViewById(R.id.ivGameController),
            xSet.indices.random()
        )
        setNStartAnimation(
            requireView().findViewById(R.id.ivTrangle1),
            xSet.indices.random()
        )
        setNStartAnimation(
            requireView().findViewById(R.id.ivRound),
            xSet.indices.random()
        )
        setNStartAnimation(
            requireView().findViewById(R.id.ivTrangle2),
            xSet.indices.random()
        )
        setNStartAnimation(
            requireView().findViewById(R.id.ivCenterRound),
            xSet.indices.random()
        )
    }

    class MyItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            itemPosition: Int,
            parent: RecyclerView
        ) {
            // Calls Rect.set(left, top, right, bottom) through the index operator: 5 dp left, 0
            // top, 5 dp right, 10 dp bottom around each grid cell.
            outRect[UIUtils.dp2px(5f).toInt(), 0, UIUtils.dp2px(5f).toInt()] =
                UIUtils.dp2px(10f).toInt()
        }
    }

    class HorizontalChildrenDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            itemPosition: Int,
            parent: RecyclerView
        ) {
            // Same Rect.set call, with 10 dp on all four sides.
            outRect[UIUtils.dp2px(10f).toInt(), UIUtils.dp2px(10f).toInt(), UIUtils.dp2px(10f)
                .toInt()] = UIUtils.dp2px(10f).toInt()
        }
    }
}
