/*
 * Shows the selected child's training grid, coin and score counts, a rule text and a pager of
 * recommended items with time left. onCreate wires the grid and a Handler that shows unlock
 * requirements when the adapter posts message 66. onResume requests the notices, fills the child
 * picker and creates the selection dialog. That dialog's callback stores the chosen child, loads
 * its avatar and requests the training list. Each request code goes through doInBackground to a
 * BambooAction call and then to onSuccess, which parses the BaseBean and updates views, sharing
 * the selected child and coin count through BambooApplication fields.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.ChildrenSelectInterface
import ai.spirits.bamboo.android.ChildrenSelectInterface.Companion.mBaseHorizontalChildAdapter
import ai.spirits.bamboo.android.ChildrenSelectInterface.Companion.selectChildDialog
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.NewNoticeItem
import ai.spirits.bamboo.android.expand.minusTwoDate
import ai.spirits.bamboo.android.training.TrainAdapter
import ai.spirits.bamboo.android.training.TrainingTypeBean
import ai.spirits.bamboo.android.training.xSet as XSet
import ai.spirits.bamboo.android.training.setNStartAnimation
import ai.spirits.bamboo.android.training.videoplay.VideoListActivity
import ai.spirits.bamboo.android.wxapi.ViewPagerAdapter

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cyralor.core.LocalData
import com.cyralor.core.async.TokenException
import com.cyralor.core.utils.UIUtils

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TrainingActivity : BambooActivity(), ChildrenSelectInterface {
    /**
     * Request codes passed to request() and matched in doInBackground and onSuccess, so the two
     * values must stay distinct.
     */
    val NEW_NOTICE = 1000
    val FIND_MY_TRAINING = 1001
    /**
     * Created on first use in onCreate and reused for every later setData call, so the grid keeps
     * one adapter for the activity's life.
     */
    private val mTrainAdapter: TrainAdapter by lazy {
        TrainAdapter()
    }

    /**
     * Gives every grid cell 5dp left and right and 10dp below, so neighbouring cells in a row end
     * up 10dp apart.
     */
    class MyItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            itemPosition: Int,
            parent: RecyclerView,
        ) {
            outRect.set(UIUtils.dp2px(5f).toInt(), 0, UIUtils.dp2px(5f).toInt(), UIUtils.dp2px(10f).toInt())

        }
    }

    /**
     * Puts 10dp on all four sides of each item.
     */
    class HorizontalChildrenDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            itemPosition: Int,
            parent: RecyclerView,
        ) {
            outRect.set(
                UIUtils.dp2px(10f).toInt(),
                UIUtils.dp2px(10f).toInt(),
                UIUtils.dp2px(10f).toInt(),
                UIUtils.dp2px(10f).toInt()
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_training)
        // Handler() with no Looper binds to the thread that builds it, here the main thread, so
        // handleMessage may touch views.
        mTrainAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // A message with what 66 must carry a String in obj, because the cast throws
                // ClassCastException for any other type.
                if (msg.what == 66) {
                    val string = msg.obj as String
                    BambooApplication.mMessageUtils.showMessage(context, "未达到解锁要求", "解锁要求:\n$string", "我知道了", object : Handler() {

                    })
                }
            }
        })
        findViewById<RecyclerView>(R.id.clSETContainer).adapter = mTrainAdapter
        // Three columns, so the 12 cells onSuccess always supplies make four rows.
        val manager = GridLayoutManager(context, 3)
        findViewById<RecyclerView>(R.id.clSETContainer).layoutManager = manager
        findViewById<RecyclerView>(R.id.clSETContainer).adapter = mTrainAdapter
        findViewById<RecyclerView>(R.id.clSETContainer).addItemDecoration(MyItemDecoration())
        mTrainAdapter.notifyDataSetChanged()
        initView()
        startBgAnimations()
    }

    fun initView() {
        findViewById<ImageView>(R.id.ivGoBackAT).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.ivKeCheng).setOnClickListener {
            startActivity(Intent(context, VideoListActivity::class.java))
        }
        // The dialog comes from the companion and may be null, in which case the click does
        // nothing; a showing dialog is dismissed before show is called again.
        findViewById<ConstraintLayout>(R.id.clCurrectChild).setOnClickListener {
            val selectChildDialog = selectChildDialog
            if (selectChildDialog != null) {
                if (selectChildDialog.isShowing) {
                    selectChildDialog.dismiss()
                }
                selectChildDialog.show()
            }
        }
    }

    /**
     * Runs on every return to the screen, so notices, the picker and, through the dialog callback,
     * the training list reload each time.
     */
    override fun onResume() {
        super.onResume()
        request(NEW_NOTICE)
        // The picker starts on the child the card opened this screen for.
        mBaseHorizontalChildAdapter.setChildren(BambooApplication.allChildren)
        // An empty id is passed when no child is selected.
        setSelectChildByBabyId(BambooApplication.selectedChild?.bobyId ?: "")
        createSelectChildDialog(context) {
            // With an empty picker the previous selectedChild is kept, and the avatar and training
            // list below still use it.
            if (mBaseHorizontalChildAdapter.getAllData().isNotEmpty()) {
                BambooApplication.selectedChild = mBaseHorizontalChildAdapter.getSelectedChild()
            }
            Glide
                .with(context)
                .load(BambooApplication.selectedChild?.img)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(UIUtils.dp2px(30f).toInt()))).transform(
                    CircleCrop()
                ).into(findViewById<ImageView>(R.id.ivCurrectChildHead))
            // The training list is requested only from this callback, after the selected child is
            // set, so the grid and coin count follow that child.
            request(FIND_MY_TRAINING)
        }
    }

    /**
     * Unknown codes return null, which onSuccess drops without touching any view.
     */
    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requestCode: Int): Any? {
        if (requestCode == FIND_MY_TRAINING) {
            return BambooAction.get(context).FindMyGame()
        }
        if (requestCode == NEW_NOTICE) {
            return BambooAction.get(context).NewNotice()
        }
        return null
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        // The progress bubble is hidden before the null check, so it goes away even when there is
        // no result.
        hideProgressBubble()
        if (result == null) {
            return
        }
        if (requestCode == FIND_MY_TRAINING) {
            val b = result as BaseBean
            if (b.code == 0) {
                // On code 0 the msg holds "score|coin": "120|3.5" shows score 120 and coin 3.5. A
                // msg without "|" throws on split[1], and a coin part that is not a number throws
                // NumberFormatException.
                val split = b.msg.split("|")
                BambooApplication.fStudyCoin = split[1].toFloat()
                // The cached child entry gets the new coin value only when the map holds the
                // selected child's id; otherwise the safe call skips it.
                CoroutineScope(Dispatchers.Main).launch {
                    findViewById<TextView>(R.id.tvStudyCoin).text = BambooApplication.fStudyCoin.toString()
                    BambooApplication.mAllDataWithDevice.childrenMap[BambooApplication.selectedChild?.bobyId]?.child?.consume =
                        BambooApplication.fStudyCoin.toString()
                    findViewById<TextView>(R.id.tvGrownScore).text = split[0]
                }
                val data = JSONObject.parseArray(b.data, TrainingTypeBean::class.java)
                // Only the last training type drives the rule text, so an empty list only fills the
                // grid with empty cells and leaves the rule text as it is.
                if (data.isEmpty()) {
                    // The list is empty here, so the grid gets 12 blank cells.
                    data.addAll(List(12) { TrainingTypeBean() })
                    mTrainAdapter.setData(data)
                    return
                }
                // Above 1000 the hour count is left out; 1 to 1000 shows it, for example 3
                // gives "还需要学习3小时"; 0 or less shows "不足一小时".
                val remainingStr = if (data.last().remaining > 1000) {
                    "\n距离开启下一关，还需要"
                } else if (data.last().remaining > 0) {
                    "\n距离开启下一关，还需要学习${data.last().remaining}小时"
                } else {
                    "\n距离开启下一关，还需要学习不足一小时"
                }
                // The "，或者" joiner appears only when the hour count is shown, at 1000 or less.
                val remainingSep = if (data.last().remaining > 1000) "" else "，或者"
                // Newlines are stripped from the last type's content: "A\nB" becomes "AB".
                val remainingTime = if (data.last().content.contains("\n")) data.last().content.replace(
                    "\n",
                    ""
                ) else data.last().content.toString()
                // The "ok" status is checked first, so integral and remaining matter only for a
                // locked type. For example, remaining 3, integral 500 and content "X" end the rule
                // text with the 3-hour sentence, "，或者" and then "X".
                if (data.last().status == "ok") {
                    //状态为ok说明已解锁，不用显示解锁条件
                    findViewById<TextView>(R.id.textView3).text =
                        "规则：专注力训练需使用积分解锁，每日开放5次免费训练，超出后每次需消耗1金叶子哦。"
                } else if (data.last().integral > 1000) {
                    findViewById<TextView>(R.id.textView3).text =
                        "规则：专注力训练需使用积分解锁，每日开放5次免费训练，超出后每次需消耗1金叶子哦。开启下一关需要$remainingTime"
                } else {
                    findViewById<TextView>(R.id.textView3).text =
                        "规则：专注力训练需使用积分解锁，每日开放5次免费训练，超出后每次需消耗1金叶子哦。$remainingStr$remainingSep$remainingTime"
                }

                // Pads the grid to 12 cells: 5 types get 7 blanks, and 12 or more are left as they
                // are.
                if (data.size < 12) {
                    for (i in data.size until 12) {
                        data.add(TrainingTypeBean())
                    }
                }
                mTrainAdapter.setData(data)
            } else {
                // Any non-zero code shows the server's msg instead of changing the grid.
                BambooApplication.mMessageUtils.showMessage(context, b.msg)
            }
        } else if (requestCode == NEW_NOTICE) {
            // The notice branch does not check b.code; it only looks at whether data parses to an
            // empty list.
            val b = result as BaseBean
            val data = JSONObject.parseArray(
                b.data,
                NewNoticeItem::class.java
            )
            if (data.isEmpty()) {
                //隐藏下面这个view
                findViewById<ConstraintLayout>(R.id.clTuijian).visibility = View.GONE
            } else {
                findViewById<ConstraintLayout>(R.id.clTuijian).visibility = View.VISIBLE
                // This list shadows the result parameter and collects one inflated page per
                // notice, in server order.
                val result = arrayListOf<View>()
                for (item in data) {
                    val inflate =
                        layoutInflater.inflate(R.layout.layout_training_bottom, null)
                    val tuijianImg = inflate.findViewById<ImageView>(R.id.tuijianImg)
                    val tvTuijianLeft = inflate.findViewById<TextView>(R.id.tvTuijianLeft)
                    val tvTuijianLeftUnit = inflate.findViewById<TextView>(R.id.tvTuijianLeftUnit)

                    Glide.with(context).load(item.imageUrl).into(tuijianImg)
                    // Server time is formatted to text and passed with item.endTime to
                    // minusTwoDate; the value is truncated to Int by toInt.
                    val nowDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LocalData.serverNowDate)
                    val now = Date()
                    var left = now.minusTwoDate(nowDate, item.endTime).toInt()
                    var unit = "天"
                    // The difference is in seconds and integer division truncates: 200000 shows 2
                    // 天, 7200 shows 2 小时, 1800 shows 30 分钟.
                    if (left >= 86400) {
                        left /= 86400
                    } else if (left >= 3600) {
                        left /= 3600
                        unit = "小时"
                    } else {
                        // Anything under 3600 lands here, including negative values: 59 shows 0 分钟
                        // and -90 shows -1 分钟.
                        left /= 60
                        unit = "分钟"
                    }
                    tvTuijianLeft.text = left.toString()
                    tvTuijianLeftUnit.text = unit
                    // Only notices with a non-empty originUrl open a link; the others get a click
                    // listener that does nothing.
                    if (item.originUrl.isNotEmpty()) {
                        tuijianImg.setOnClickListener {
                            val uri = Uri.parse(item.originUrl)
                            // ACTION_VIEW hands the URI to whichever installed app handles it, and
                            // startActivity throws ActivityNotFoundException when none does.
                            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                        }
                    } else {
                        tuijianImg.setOnClickListener {}
                    }
                    result.add(inflate)
                }
                // A new adapter replaces the pager's pages on each notice response.
                findViewById<ViewPager>(R.id.vpTuijian).adapter = ViewPagerAdapter(result)
            }
        }
    }

    /**
     * Each of the five decorative images gets an animation index picked at random from XSet's
     * indices, so the choice changes on every onCreate; random() throws NoSuchElementException if
     * XSet is empty.
     */
    fun startBgAnimations() {
        val ivGameController = findViewById<ImageView>(R.id.ivGameController)
        ivGameController.setNStartAnimation(XSet.indices.random())
        val ivTrangle1 = findViewById<ImageView>(R.id.ivTrangle1)
        ivTrangle1.setNStartAnimation(XSet.indices.random())
        val ivRound = findViewById<ImageView>(R.id.ivRound)
        ivRound.setNStartAnimation(XSet.indices.random())

        val ivTrangle2 = findViewById<ImageView>(R.id.ivTrangle2)
        ivTrangle2.setNStartAnimation(XSet.indices.random())
        val ivCenterRound = findViewById<ImageView>(R.id.ivCenterRound)
        ivCenterRound.setNStartAnimation(XSet.indices.random())
    }


}
