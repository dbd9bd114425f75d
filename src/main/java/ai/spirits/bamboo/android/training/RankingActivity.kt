/*
 * Shows a leaderboard for one training type and level, with decorative animations around it.
 * onCreate reads the score, training type and level label from the intent and turns the label into
 * the level value sent to the server. It then fires the CHECK_RANK request and wires up the list.
 * doInBackground calls RankBoard with the selected child's id, strCode and strLevel. onSuccess
 * parses the returned data into RankBean rows for mRankAdapter and shows or hides the separate
 * own-rank panel. Every meteor coroutine runs under meteorJob, which onDestroy cancels.
 */
package ai.spirits.bamboo.android.training

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.RankAdapter
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.expand.dp2px
import ai.spirits.bamboo.android.expand.getScreenHeight
import ai.spirits.bamboo.android.expand.getScreenWidth

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnticipateOvershootInterpolator
import android.view.animation.RotateAnimation
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.cyralor.core.async.TokenException
import com.cyralor.core.utils.UIUtils

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RankingActivity : BambooActivity() {
    /**
     * Request code shared by request, doInBackground and onSuccess to single out the rank fetch.
     */
    val CHECK_RANK = 1000
    /**
     * Parent job of every meteor coroutine; cancelling it ends all of their endless loops at once.
     */
    private val meteorJob = Job()
    val mRankAdapter: RankAdapter by lazy { RankAdapter() }
    var strScore: String = ""
    var strCode: String = ""
    var strLevel: String = ""

    /**
     * Adds 5 dp above and below each rank row, so neighbouring rows end up 10 dp apart.
     */
    class MyItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            itemPosition: Int,
            parent: RecyclerView
        ) {
            outRect.set(
                0,
                UIUtils.dp2px(5f).toInt(),
                0,
                UIUtils.dp2px(5f).toInt()
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ranking)
        // toString() on a missing extra yields the text "null" rather than an empty string.
        strScore = intent.getStringExtra("childScore").toString()
        strCode = intent.getStringExtra("strType").toString()
        var strTemp = intent.getStringExtra("bean").toString()
        // countImg maps the three level labels to "3", "2" and "1", and any other label to "1";
        // colorRemember maps them to its column counts "4", "3" and "2", as its scores are
        // submitted; intruder always sends "1".
        strLevel = if (strCode == TrainingType.shuErTe || strCode == TrainingType.stramonium
            || strCode == TrainingType.cubeWall || strCode == TrainingType.sudoKu
            || strCode == TrainingType.anotherSudoKu
        ) {
            // These types send the passed level value unchanged, as does the final else branch.
            strTemp
        } else if (strCode == TrainingType.intruder) {
            "1"

        } else if (strCode == TrainingType.countImg) {
            when (strTemp) {
                "高级" -> {
                    "3"
                }
                "中级" -> {
                    "2"
                }
                "初级" -> {
                    "1"
                }
                else -> "1"
            }
        } else if (strCode == TrainingType.colorRemember) {
            when (strTemp) {
                "高级" -> {
                    "4"
                }
                "中级" -> {
                    "3"
                }
                "初级" -> {
                    "2"
                }
                else -> "2"
            }
        } else {
            strTemp
        }
        // Starts the fetch whose result onSuccess applies to mRankAdapter and the own-rank panel.
        request(CHECK_RANK)
        initView()
        // Each decorative view gets its own random index into xSet.
        findViewById<ImageView>(R.id.ivCenterRound).setNStartAnimation(xSet.indices.random())
        findViewById<ImageView>(R.id.ivTrangle2).setNStartAnimation(xSet.indices.random())
        findViewById<ImageView>(R.id.ivPlanet).setNStartAnimation(xSet.indices.random())
        findViewById<ImageView>(R.id.ivCircle).setNStartAnimation(xSet.indices.random())
        findViewById<ImageView>(R.id.ivCircle1).setNStartAnimation(xSet.indices.random())
        findViewById<ConstraintLayout>(R.id.clSelectChildRank).setNStartAnimation(xSet.indices.random())
        rocketFlyAnimation()
        // The range 0..k with k drawn from 1..5 runs k+1 times, so two to six meteors start; for
        // example, k = 3 gives four.
        for (i in 0..(1..5).random()) {
            meteorFlow(randomMeteor())
        }
    }

    fun initView() {
        findViewById<ImageView>(R.id.ivGoBackAR).setOnClickListener {
            finish()
        }
        val mLayoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rlvRankList).layoutManager = mLayoutManager
        findViewById<RecyclerView>(R.id.rlvRankList).adapter = mRankAdapter
        findViewById<RecyclerView>(R.id.rlvRankList).addItemDecoration(
            MyItemDecoration()
        )
        findViewById<TextView>(R.id.tvChildName).text = BambooApplication.selectedChild?.bobyName
        findViewById<TextView>(R.id.tvScore).text = strScore
    }

    fun rocketFlyAnimation() {
        // The pivot sits one view-width to the left of the rocket and two view-heights below its
        // top, so the rocket sweeps a wide circle around that point instead of spinning in place.
        val mAnim = RotateAnimation(
            0f, -360f,
            Animation.RELATIVE_TO_SELF, -1f,
            Animation.RELATIVE_TO_SELF, 2f
        )
        mAnim.fillAfter = true
        mAnim.duration = 18000
        // -1 is Animation.INFINITE: the 18-second turn repeats indefinitely, and fillAfter keeps
        // the last frame applied.
        mAnim.repeatCount = -1
        // 加速器，先向回转一点然后再加速
        mAnim.interpolator = AnticipateOvershootInterpolator()
        findViewById<ImageView>(R.id.ivRocket).startAnimation(mAnim)
    }


    fun randomMeteor(): ImageView {
        // Size and drawable are drawn independently, giving square meteors in one of three sizes
        // converted to px.
        val pxTemp = when ((1..3).random()) {
            1 -> {
                dp2px(54f)
            }
            2 -> {
                dp2px(66f)
            }
            3 -> {
                dp2px(75f)
            }
            else -> {
                dp2px(54f)
            }
        }.toInt()
        val imgTemp = when ((1..3).random()) {
            1 -> {
                R.drawable.xuanxiangmuliuxing01
            }
            2 -> {
                R.drawable.xuanxiangmuliuxing02
            }
            3 -> {
                R.drawable.xuanxiangmuliuxing03
            }
            else -> {
                R.drawable.xuanxiangmuliuxing01
            }
        }
        val ivMeteor = ImageView(context)
        ivMeteor.layoutParams = ConstraintLayout.LayoutParams(pxTemp, pxTemp)
        // Five of the ten values are even. Those start the meteor at the right edge, somewhere in
        // the top two thirds. Odd values start it just above the top edge, in the right half. On a
        // 1080x1920 screen, that means y in 0..1280 or x in 540..1080.
        if ((1..10).random() % 2 == 0) {
            ivMeteor.x = getScreenWidth().toFloat()
            ivMeteor.y = (0..getScreenHeight() / 3 * 2).random().toFloat()
        } else {
            ivMeteor.x = (getScreenWidth() / 2..getScreenWidth()).random().toFloat()
            ivMeteor.y = -pxTemp.toFloat()
        }
        ivMeteor.background = ContextCompat.getDrawable(context, imgTemp)
        // The view is attached to clRoot here; the caller only animates the returned view.
        findViewById<ConstraintLayout>(R.id.clRoot).addView(ivMeteor)
        return ivMeteor
    }

    fun meteorFlow(v: ImageView) {
        // The scope runs on the main dispatcher as a child of meteorJob, so cancelling that job
        // stops this loop.
        val mScope = CoroutineScope(Dispatchers.Main + meteorJob)
        val perTime = (1000..3000).random().toLong()
        mScope.launch {
            // The animation is built once from the starting position and replayed forever
            val xTemp = ObjectAnimator.ofFloat(
                v, "x", v.x,
                v.x - (getScreenHeight().toFloat() - v.y)
            )
            // Together with the x animator, the meteor moves left by the same distance it falls,
            // giving a 45-degree path. For example, starting at y = 300 on a 1920 px screen, it
            // moves 1620 px in each direction.
            val yTemp = ObjectAnimator.ofFloat(
                v, "y", v.y,
                getScreenHeight().toFloat()
            )
            val animSet = AnimatorSet()
            animSet.playTogether(xTemp, yTemp)
            animSet.duration = perTime
            animSet.interpolator = AccelerateInterpolator() //变速器，越来越快
            // Each delay equals the animation duration, so each run restarts right after the
            // previous one ends. The loop exits only through cancellation at delay.
            while (true) {
                animSet.start()
                delay(perTime)
            }
        }
    }

    override fun onDestroy() {
        // Cancelled before super so that no meteor loop restarts animations on a finishing
        // activity.
        meteorJob.cancel()
        super.onDestroy()
    }

    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {
        // Any other request code produces no work and returns null.
        return if (requsetCode == CHECK_RANK) {
            // With no selected child, the id argument becomes the text "null".
            BambooAction.get(context).RankBoard(BambooApplication.selectedChild?.bobyId.toString(), strCode, strLevel)
        } else null
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        if (requestCode == CHECK_RANK) {
            // The cast relies on RankBoard returning a BaseBean for this request code.
            val bean = result as BaseBean
            // Only code 0 is handled as success; any other code shows bean.msg, and the list stays
            // as it was.
            if (bean.code == 0) {
                val list = JSONObject.parseArray(
                    bean.data,
                    RankBean::class.java
                )

                // An empty board gets a single row made from the selected child's name, current
                // score and id, so the list is never blank.
                if (list.isNotEmpty()) {
                    mRankAdapter.setAllData(list)
                } else {
                    list.add(
                        RankBean(
                            BambooApplication.selectedChild?.bobyName.toString(),
                            strScore,
                            BambooApplication.selectedChild?.bobyId.toString()
                        )
                    )
                    mRankAdapter.setAllData(list)
                }
                // The own-rank panel is hidden when the child's id appears among the rows, and
                // shown otherwise.
                if (list.map { it.bobyId }.contains(BambooApplication.selectedChild?.bobyId)) {
                    findViewById<ConstraintLayout>(R.id.clSelectChildRank).visibility = View.GONE
                } else {
                    findViewById<ConstraintLayout>(R.id.clSelectChildRank).visibility =
                        View.VISIBLE
                }
            } else {
                BambooApplication.mMessageUtils.showMessage(
                    context,
                    bean.msg
                )
            }
        }
    }

}
