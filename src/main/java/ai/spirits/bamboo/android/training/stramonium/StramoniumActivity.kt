/*
 * Runs a timed colour-memory exercise: a picture from StramoniumView is shown for the player to
 * memorise, then they repaint it from an eight-colour palette and the result is checked. The Start
 * button first asks the server whether a free attempt remains (CHECK_CAN_TRAIN through
 * doInBackground and onSuccess), and only a success code there calls startGame. Two GlobalScope
 * coroutines on the main dispatcher drive the phases: the memorise countdown hands over to
 * iRememberTheseColors, which starts the answer countdown, and that ends in
 * iMustSubmitTheseResult, which checks and reveals the result. Both jobs are held in fields so
 * onResume, onDestroy and the phase handlers can see or cancel them.
 */
package ai.spirits.bamboo.android.training.stramonium

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.RuleBean
import ai.spirits.bamboo.android.training.ConformCallback
import ai.spirits.bamboo.android.training.TrainingInterface
import ai.spirits.bamboo.android.training.TrainingType
import ai.spirits.bamboo.android.training.videoplay.VideoListActivity
import ai.spirits.bamboo.android.utils.WXUtils

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.cyralor.core.async.TokenException

import java.io.IOException

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements TrainingInterface to get the shared success dialog and runs the server calls through
 * the doInBackground and onSuccess pair that request triggers.
 */
class StramoniumActivity : BambooActivity(), TrainingInterface {
    val SEND_SCORE = 1000 // 传送记录
    val CHECK_CAN_TRAIN = 1001 // 是否还有免费次数

    /**
     * Difficulty level that scales both countdowns; it stays 3 when the launching intent has no
     * "Difficult" extra.
     */
    private var iDifficult = 3

    /**
     * Memorising time in 100 ms ticks, reset at each memorise phase and divided by 10 to give
     * seconds for the score and the success subtitle.
     */
    private var iRememberCountDown = 0

    override fun showSuccessView(
        title: String,
        subTitle: String,
        context: Context,
        callback: ConformCallback,
        extra: String
    ) {
        // Forwards to the TrainingInterface implementation unchanged.
        super<TrainingInterface>.showSuccessView(title, subTitle, context, callback, extra)
    }

    override fun onDestroy() {
        // Both countdown jobs live in GlobalScope, which is not tied to this activity, so they are
        // cancelled here to stop them updating views after the screen is gone.
        super.onDestroy()
        startRememberCountdownJob?.cancel()
        startOperateCountdownJob?.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stramonium)
        initView()
    }

    fun initView() {
        // The "Rule" extra is required: the cast to RuleBean throws if it is absent or of another
        // type.
        var bean = intent.getSerializableExtra("Rule") as RuleBean
        findViewById<TextView>(R.id.textView3).text = bean.level
        findViewById<TextView>(R.id.tvCoin).text = BambooApplication.fStudyCoin.toString()

        // The empty listener makes the mask consume taps, so while it is visible the views under
        // it cannot be clicked.
        findViewById<View>(R.id.viewMask).setOnClickListener {}
        findViewById<ImageView>(R.id.ivGoBackAS).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvGotoVideo).setOnClickListener {
            startActivity(Intent(context, VideoListActivity::class.java))
        }

        // A value outside 1 to 4 still sets iDifficult to its parsed number; only the title label
        // falls back to the first level. A non-numeric value makes toInt throw.
        if (intent.hasExtra("Difficult")) {
            val s = intent.getStringExtra("Difficult").toString()
            findViewById<TextView>(R.id.tvTrainingName).text = when (s) {
                "1" -> "第一关"
                "2" -> "第二关"
                "3" -> "第三关"
                "4" -> "第四关"
                else -> "第一关"
            }
            iDifficult = s.toInt()
        }

        // Shows the memorise time before play starts, for example 3 * 50 + 50 = 200 seconds at the
        // default difficulty.
        findViewById<TextView>(R.id.tvSecondCountDown).text = (iDifficult * 50 + 50).toString()

        findViewById<TextView>(R.id.tvStart).setOnClickListener {
            request(CHECK_CAN_TRAIN)
        }
        findViewById<TextView>(R.id.tvIRemembered).setOnClickListener {
            iRememberTheseColors()
        }

        // Returns from the result screen to a new round: the countdown label is reset, the palette
        // is hidden, Start is shown again and a new picture is decoded before the cross-fade.
        findViewById<TextView>(R.id.tvKnown).setOnClickListener {
            findViewById<TextView>(R.id.tvSecondCountDown).text = (iDifficult * 50 + 50).toString()
            findViewById<TextView>(R.id.tvxlys).text = "记忆倒计时"
            findViewById<ConstraintLayout>(R.id.clColorContainer).visibility = View.GONE
            showBottomButton(1)
            generateQuestionArray()
            showQuestion()
        }

        findViewById<TextView>(R.id.tvSubmit).setOnClickListener {
            iMustSubmitTheseResult()
        }

        // Each palette entry does two things: it moves the highlight border to itself and sets the
        // colour the picture view paints with next. Entries 1 to 8 map to RememberColorOne to
        // RememberColorEight.
        findViewById<RelativeLayout>(R.id.vColor1).setOnClickListener {
            setColorSelect(1) //改变选中颜色的框;
            findViewById<StramoniumView>(R.id.stramoniumView).setDrawColor(
                ContextCompat.getColor(
                    this,
                    R.color.RememberColorOne
                )
            )
        }
        findViewById<RelativeLayout>(R.id.vColor2).setOnClickListener {
            setColorSelect(2)
            findViewById<StramoniumView>(R.id.stramoniumView).setDrawColor(
                ContextCompat.getColor(
                    this,
                    R.color.RememberColorTwo
                )
            )
        }
        findViewById<RelativeLayout>(R.id.vColor3).setOnClickListener {
            setColorSelect(3)
            findViewById<StramoniumView>(R.id.stramoniumView).setDrawColor(
                ContextCompat.getColor(
                    this,
                    R.color.RememberColorThree
                )
            )
        }
        findViewById<RelativeLayout>(R.id.vColor4).setOnClickListener {
            setColorSelect(4)
            findViewById<StramoniumView>(R.id.stramoniumView).setDrawColor(
                ContextCompat.getColor(
                    this,
                    R.color.RememberColorFour
                )
            )
        }
        findViewById<RelativeLayout>(R.id.vColor5).setOnClickListener {
            setColorSelect(5)
            findViewById<StramoniumView>(R.id.stramoniumView).setDrawColor(
                ContextCompat.getColor(
                    this,
                    R.color.RememberColorFive
                )
            )
        }
        findViewById<RelativeLayout>(R.id.vColor6).setOnClickListener {
            setColorSelect(6)
            findViewById<StramoniumView>(R.id.stramoniumView).setDrawColor(
                ContextCompat.getColor(
                    this,
                    R.color.RememberColorSix
                )
            )
        }
        findViewById<RelativeLayout>(R.id.vColor7).setOnClickListener {
            setColorSelect(7)
            findViewById<StramoniumView>(R.id.stramoniumView).setDrawColor(
                ContextCompat.getColor(
                    this,
                    R.color.RememberColorSeven
                )
            )
        }
        findViewById<RelativeLayout>(R.id.vColor8).setOnClickListener {
            setColorSelect(8)
            findViewById<StramoniumView>(R.id.stramoniumView).setDrawColor(
                ContextCompat.getColor(
                    this,
                    R.color.RememberColorEight
                )
            )
        }
    }

    /**
     * Hides all eight borders before showing one, so at most one is visible. An index outside 1 to
     * 8 highlights the first border, then the selection animator is run on the chosen border.
     */
    fun setColorSelect(viewIndex: Int) {
        findViewById<View>(R.id.vColor1Border).visibility = View.GONE
        findViewById<View>(R.id.vColor2Border).visibility = View.GONE
        findViewById<View>(R.id.vColor3Border).visibility = View.GONE
        findViewById<View>(R.id.vColor4Border).visibility = View.GONE
        findViewById<View>(R.id.vColor5Border).visibility = View.GONE
        findViewById<View>(R.id.vColor6Border).visibility = View.GONE
        findViewById<View>(R.id.vColor7Border).visibility = View.GONE
        findViewById<View>(R.id.vColor8Border).visibility = View.GONE

        val view = when (viewIndex) {
            1 -> findViewById<View>(R.id.vColor1Border)
            2 -> findViewById<View>(R.id.vColor2Border)
            3 -> findViewById<View>(R.id.vColor3Border)
            4 -> findViewById<View>(R.id.vColor4Border)
            5 -> findViewById<View>(R.id.vColor5Border)
            6 -> findViewById<View>(R.id.vColor6Border)
            7 -> findViewById<View>(R.id.vColor7Border)
            8 -> findViewById<View>(R.id.vColor8Border)
            else -> findViewById<View>(R.id.vColor1Border)
        }
        view.visibility = View.VISIBLE

        var objectAnimator = AnimatorInflater.loadAnimator(context, R.animator.color_select_animation)
        objectAnimator.setTarget(view)
        objectAnimator.start()
    }

    fun changeColor(iColor: Int) { //颜色悬浮的颜色
        findViewById<StramoniumView>(R.id.stramoniumView).setDrawColor(iColor)
    }

    override fun onResume() {
        super.onResume()
        // Posted so decodeSVG runs after the view has been attached and laid out. Returning to the
        // screen decodes a new question unless a memorise or answer countdown is running.
        findViewById<StramoniumView>(R.id.stramoniumView).post {
            if (startRememberCountdownJob?.isActive != true && startOperateCountdownJob?.isActive != true) {
                findViewById<StramoniumView>(R.id.stramoniumView).decodeSVG(iDifficult)
            }
        }


    }

    fun iRememberTheseColors() {
        findViewById<View>(R.id.viewMask).visibility = View.GONE
        getViewImageIntoImageView(findViewById<StramoniumView>(R.id.stramoniumView), findViewById(R.id.ivAnswerColor))

        showBottomButton(1)
        // When reached from the end of the memorise coroutine, this cancels the coroutine that is
        // running it; the rest of this method still runs because nothing after this point
        // suspends.
        startRememberCountdownJob?.cancel()
        startAnswerTheQuestion()


        // The job is stored before it starts, so onResume and iMustSubmitTheseResult can see and
        // cancel it.
        startOperateCountdownJob = GlobalScope.launch(Dispatchers.Main, start = CoroutineStart.LAZY) {
            startSetColorCountdown()
        }
        startOperateCountdownJob?.start()

        // Starts the painting mode in the view after the snapshot above has been taken.
        findViewById<StramoniumView>(R.id.stramoniumView).startFillColor()
    }

    /**
     * Reached from the Submit button or when the answer countdown ends. Cancelling the countdown
     * first keeps a button submit from being followed by a second, timed-out submit.
     */
    fun iMustSubmitTheseResult() {
        startOperateCountdownJob?.cancel()
        getViewImageIntoImageView(
            findViewById<StramoniumView>(R.id.stramoniumView),
            findViewById<ImageView>(R.id.ivYourColor)
        )
        showAnswer()
    }

    /**
     * The answer counts as correct only when every path's painted colour equals its stored colour;
     * one mismatch fails it, and an empty path list counts as correct.
     */
    fun checkResult() {
        var bSuccess = true
        findViewById<StramoniumView>(R.id.stramoniumView).pathArray.forEach {
            if (it.iColor != it.iPaintColor) {
                bSuccess = false
            }
        }
        if (bSuccess) {
            findViewById<ImageView>(R.id.ivResult).background =
                ContextCompat.getDrawable(context, R.drawable.zhengqueicon)
            findViewById<TextView>(R.id.tvResult).text = "恭喜您，答对了！"
            findViewById<TextView>(R.id.tvResult)
                .setTextColor(ContextCompat.getColor(context, R.color.cf65528))
            // The score is sent only on a correct answer, with the difficulty and the memorise
            // time as its values.
            request(SEND_SCORE)
            // The subtitle is the memorising time in seconds, as submitted.
            showSuccessView("曼陀罗${findViewById<TextView>(R.id.tvTrainingName).text}",
                (iRememberCountDown / 10f).toString(), context,
                object : ConformCallback {
                    // Closing the success dialog acts like the tvKnown button and starts the next
                    // round.
                    override fun viewClosed() {
                        super.viewClosed()
                        findViewById<TextView>(R.id.tvKnown).callOnClick()
                    }

                    override fun shareToPYQ(imgUri: String) {
                        BambooApplication.mMessageUtils.ShowShareView(context, this@StramoniumActivity,
                            object : Handler() {
                                override fun handleMessage(msg: Message) {
                                    super.handleMessage(msg)
                                    // Message 1 and message 2 both share imgUri through WXUtils
                                    // and differ only in the boolean passed.
                                    when (msg.what) {
                                        1 -> WXUtils.weixinShare(context!!, imgUri, true)

                                        2 -> WXUtils.weixinShare(context!!, imgUri, false)
                                    }
                                }
                            })
                    }
                }
            )
        } else {
            findViewById<ImageView>(R.id.ivResult).background =
                ContextCompat.getDrawable(context, R.drawable.cuowuicon)
            findViewById<TextView>(R.id.tvResult).text = "很遗憾，答错了！"
            findViewById<TextView>(R.id.tvResult)
                .setTextColor(ContextCompat.getColor(context, R.color.c7781A2))
        }
    }

    /**
     * The result text is set by checkResult before the cross-fade. Over 300 ms the picture fades
     * out and the result panel fades in, and the visibility of both is switched only when the
     * animation ends.
     */
    fun showAnswer() {
        checkResult()
        val objectAnimator1 = ObjectAnimator.ofFloat(findViewById<StramoniumView>(R.id.stramoniumView), "alpha", 1f, 0f)
        // Snapshots the player's painting into ivYourColor for display next to the answer
        // snapshot.
        getViewImageIntoImageView(
            findViewById<StramoniumView>(R.id.stramoniumView),
            findViewById<ImageView>(R.id.ivYourColor)
        )
        val objectAnimator2 = ObjectAnimator.ofFloat(findViewById<ConstraintLayout>(R.id.clResultContainer), "alpha", 0f, 1f)
        val animatorSet = AnimatorSet()
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                findViewById<ConstraintLayout>(R.id.clResultContainer).visibility = View.VISIBLE
                findViewById<StramoniumView>(R.id.stramoniumView).visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })
        animatorSet.duration = 300
        animatorSet.playTogether(objectAnimator2, objectAnimator1)
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.start()
    }

    /**
     * Reverse of showAnswer: the result panel fades out and the picture fades in over 300 ms, and
     * a new picture is decoded as the fade begins.
     */
    fun showQuestion() {
        val objectAnimator1 = ObjectAnimator.ofFloat(findViewById<StramoniumView>(R.id.stramoniumView), "alpha", 0f, 1f)
        val objectAnimator2 = ObjectAnimator.ofFloat(findViewById<ConstraintLayout>(R.id.clResultContainer), "alpha", 1f, 0f)
        val animatorSet = AnimatorSet()
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                generateQuestionArray()
            }

            override fun onAnimationEnd(animation: Animator) {
                findViewById<ConstraintLayout>(R.id.clResultContainer).visibility = View.GONE
                findViewById<StramoniumView>(R.id.stramoniumView).visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })
        animatorSet.duration = 300
        animatorSet.playTogether(objectAnimator2, objectAnimator1)
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.start()
    }

    fun generateQuestionArray() {
        // decodeSVG takes the difficulty, so the picture generated depends on the current level.
        findViewById<StramoniumView>(R.id.stramoniumView).decodeSVG(iDifficult)

    }

    private var startRememberCountdownJob: Job? = null
    private var startOperateCountdownJob: Job? = null

    //开始记忆倒计时
    suspend fun startRememberCountdown() {
        // The mask blocks touches on the picture during memorising. iRememberTheseColors removes
        // it.
        findViewById<View>(R.id.viewMask).visibility = View.VISIBLE
        generateQuestionArray()

        findViewById<TextView>(R.id.tvxlys).text = "记忆倒计时"

        showBottomButton(2)
        var iCountdownSecond = iDifficult * 50 + 50 //记忆倒计时 时长,单位：秒
        iRememberCountDown = 0 //记忆所用时间,单位：100ms
        var iTempTimer = iCountdownSecond * 10
        while (iTempTimer >= 1) {
            iRememberCountDown++
            findViewById<TextView>(R.id.tvSecondCountDown).text = (iTempTimer / 10f).toString()
            delay(100)
            iTempTimer--
        }

        iRememberTheseColors()
    }

    /**
     * Shows the Submit button and the colour palette for the painting phase.
     */
    fun startAnswerTheQuestion() {
        showBottomButton(3)
        findViewById<ConstraintLayout>(R.id.clColorContainer).visibility = View.VISIBLE
    }

    //开始填色倒计时
    suspend fun startSetColorCountdown() {
        findViewById<TextView>(R.id.tvxlys).text = "答题倒计时"
        //开始计时,时间和难度系数挂钩
        var iCountdownSecond = iDifficult * 20 + 20 //制图倒计时 时长，单位：秒
        var iTempTimer = iCountdownSecond * 10
        while (iTempTimer >= 1) {
            findViewById<TextView>(R.id.tvSecondCountDown).text = (iTempTimer / 10.0f).toString()
            delay(100)
            iTempTimer--
        }
        iMustSubmitTheseResult()
    }

    /**
     * Any value other than 1, 2 or 3 leaves all four views as they were.
     */
    fun showBottomButton(iType: Int) { //1开始按钮 2我记住了按钮 3提交按钮
        when (iType) {
            1 -> {
                findViewById<TextView>(R.id.tvStart).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvIRemembered).visibility = View.GONE
                findViewById<TextView>(R.id.tvIrememberHint).visibility = View.GONE
                findViewById<TextView>(R.id.tvSubmit).visibility = View.GONE
            }
            2 -> {
                findViewById<TextView>(R.id.tvStart).visibility = View.GONE
                findViewById<TextView>(R.id.tvIRemembered).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvIrememberHint).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvSubmit).visibility = View.GONE
            }
            3 -> {
                findViewById<TextView>(R.id.tvStart).visibility = View.GONE
                findViewById<TextView>(R.id.tvIRemembered).visibility = View.GONE
                findViewById<TextView>(R.id.tvIrememberHint).visibility = View.GONE
                findViewById<TextView>(R.id.tvSubmit).visibility = View.VISIBLE
            }
        }
    }

    /**
     * The drawing cache is enabled only while the bitmap is created from it and turned off right
     * after. Glide then loads that bitmap into the target ImageView.
     */
    fun getViewImageIntoImageView(fromView: View, toView: ImageView) {
        //获取当前view的图片并设置到imgageview上
        fromView.isDrawingCacheEnabled = true
        val bmp: Bitmap = Bitmap.createBitmap(fromView.drawingCache)
        fromView.isDrawingCacheEnabled = false
        Glide.with(context).load(bmp).into(toView)
    }

    /**
     * Hides the palette and starts the memorise phase. It is called only from onSuccess, after the
     * free-attempt check passes.
     */
    fun startGame() {
        findViewById<ConstraintLayout>(R.id.clColorContainer).visibility = View.GONE //颜色选择框
        //开启记忆倒计时
        startRememberCountdownJob = GlobalScope.launch(Dispatchers.Main, start = CoroutineStart.LAZY) {
            startRememberCountdown()
        }
        startRememberCountdownJob?.start()
    }

    /**
     * Maps each request code to one server call and returns its result for onSuccess. The score
     * call sends the difficulty and the memorise time in seconds, for example 45 ticks as "4.5".
     * Any other code returns null.
     */
    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {
        if (requsetCode == CHECK_CAN_TRAIN)
            return BambooAction.get(context)
                .CheckFeeCount(TrainingType.stramonium)
        if (requsetCode == SEND_SCORE)
            return BambooAction.get(context)
                .TrainingScoreConmmit(
                    TrainingType.stramonium, iDifficult.toString(),
                    (iRememberCountDown / 10f).toString()
                )
        return null
    }

    override fun onSuccess(requestCode: Int, o: Any?) {
        super.onSuccess(requestCode, o)
        // A null result stops here, so neither the remaining-attempts label nor the game start
        // happens.
        if (o == null) return
        if (requestCode == CHECK_CAN_TRAIN) {
            // Code 0 means the attempt is allowed; any other code shows the server message and the
            // game does not start.
            if ((o as BaseBean).code == 0) {
                // A "-" in data marks no free attempts left. The label shows 0, and the number
                // with the "-" removed becomes the study-coin balance, so "-12.5" sets it to 12.5.
                // Otherwise data is shown as the count of attempts left.
                if (o.data?.contains("-") == true) {
                    findViewById<TextView>(R.id.tvTrainCountLeft).post {
                        findViewById<TextView>(R.id.tvTrainCountLeft).text =
                            "今日剩余0次"
                    }
                    o.data?.replace("-", "")?.let { BambooApplication.fStudyCoin = it.toFloat() }
                } else
                    findViewById<TextView>(R.id.tvTrainCountLeft).post {
                        findViewById<TextView>(R.id.tvTrainCountLeft).text =
                            "今日剩余${o.data}次"
                    }

                findViewById<TextView>(R.id.tvCoin).post {
                    findViewById<TextView>(R.id.tvCoin).text =
                        BambooApplication.fStudyCoin.toString()
                }

                // The game starts on both branches above, whether or not free attempts remain.
                startGame()
            } else
                BambooApplication.mMessageUtils.showMessage(context, o.msg)
        } else if (requestCode == SEND_SCORE) {
            o as BaseBean
        }
    }

}
