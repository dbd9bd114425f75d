/*
 * A color memory training screen that builds a random grid of colored squares, counts down while
 * the user memorizes it, then lets the user repaint the squares from an eight-color palette and
 * compares the result. The start button sends CHECK_CAN_TRAIN through request(), and onSuccess
 * then calls startGame. startGame launches startRememberCountdown, which ends in
 * iRememberTheseColors. That switches the adapter to answer mode and launches
 * startSetColorCountdown, which ends in iMustSubmitTheseResult, then showAnswer and checkResult.
 * oriSquareArray is shared between the adapter and checkResult, and the two countdown Jobs are
 * cancelled at each phase change and in onDestroy.
 */
package ai.spirits.bamboo.android.training.remembercolor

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
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.cyralor.core.utils.UIUtils

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RememberColorActivity : BambooActivity(), TrainingInterface {
    /**
     * Request codes passed to request() and matched in doInBackground and onSuccess. The two
     * values only need to differ from each other.
     */
    val SEND_SCORE = 1000 //提交分数
    val CHECK_CAN_TRAIN = 1001 //查询是否可以训练
    /**
     * Number of 100 ms ticks spent in the memorize phase, so dividing by 10 gives seconds; 37
     * ticks are reported as "3.7" both to the server and in the success view.
     */
    private var iRememberCountDown = 0
    /**
     * A single instance is reattached by every generateSquare call, so all palette clicks and
     * answer mode act on this one adapter.
     */
    private val mRememberColorAdapter: RememberColorOperateAdapter by lazy {
        //初始化当前Adapter一次，后面不再更新
        RememberColorOperateAdapter()
    }
    /**
     * Rebuilt in every generateSquare call with iColumn as the span count.
     */
    private var rememberGridLayoutManager: GridLayoutManager? = null
    /**
     * One ColorData per cell. The list is handed to the adapter by addDataList and read back by
     * checkResult, which compares each entry's iColor with its iPaintColor.
     */
    private val oriSquareArray = ArrayList<RememberColorOperateAdapter.ColorData>()
    /**
     * Memorize-phase loop; cancelled when the user moves to the answer phase and in onDestroy.
     */
    private var startRememberCountdownJob: Job? = null
    /**
     * Answer-phase loop; cancelled on submit and in onDestroy.
     */
    private var startOperateCountdownJob: Job? = null
    /**
     * Must stay one of "1", "2" or "3", because it is parsed with toInt() in several places and
     * matched as a string in startSetColorCountdown.
     */
    private var strDifficult = "1"
    /**
     * Grid side length, set in initView as difficulty plus one, so the grid holds iColumn *
     * iColumn squares.
     */
    private var iColumn = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remember_color)
        // A missing extra leaves difficulty "1". Any title other than the two listed also maps to
        // "1".
        if (intent.hasExtra("Difficult")) {
            val strTitle = intent.getStringExtra("Difficult").toString()
            val tvTitle: TextView = findViewById(R.id.tvTrainingName)
            tvTitle.text = strTitle
            strDifficult = when (strTitle) {
                "中级" -> {
                    "2"
                }
                "高级" -> {
                    "3"
                }
                else -> {
                    "1"
                }
            }
        }
        // Runs after strDifficult is settled because initView derives iColumn from it.
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops both countdown loops so they no longer update views after the screen is gone.
        startRememberCountdownJob?.cancel()
        startOperateCountdownJob?.cancel()
    }

    fun initView() {
        // Requires a "Rule" extra; if it is absent the non-null cast throws.
        val mRule: RuleBean = intent.getSerializableExtra("Rule") as RuleBean
        val tvLevel = findViewById<TextView>(R.id.textView3)
        tvLevel.text = mRule.level
        val tvCoin = findViewById<TextView>(R.id.tvCoin)
        tvCoin.text = BambooApplication.fStudyCoin.toString()
        // Example: difficulty "3" gives 4 columns and 16 squares.
        iColumn = strDifficult.toInt() + 1 //列数为难度加一，简单级别 有2列
        val tvSecond = findViewById<TextView>(R.id.tvSecondCountDown)
        // Memorize time in seconds is 25 per square; 2 columns give 4 * 25 = 100, which matches
        // the 1000 ticks startRememberCountdown runs.
        tvSecond.text = (iColumn * iColumn * 25).toString()
        val tvGotoVideo = findViewById<TextView>(R.id.tvGotoVideo)
        tvGotoVideo.setOnClickListener {
            startActivity(
                Intent(
                    context,
                    VideoListActivity::class.java
                )
            )
        }
        val ivGoBackARC = findViewById<ImageView>(R.id.ivGoBackARC)
        ivGoBackARC.setOnClickListener {
            finish()
        }
        // Returns the screen to its pre-start state with a fresh grid. The success dialog's
        // viewClosed also triggers it through callOnClick.
        val tvKnown = findViewById<TextView>(R.id.tvKnown)
        tvKnown.setOnClickListener {
            val tvSecond = findViewById<TextView>(R.id.tvSecondCountDown)
            tvSecond.text = (iColumn * iColumn * 25).toString()
            val tvxlys = findViewById<TextView>(R.id.tvxlys)
            tvxlys.text = "记忆倒计时"
            val clColorContainer = findViewById<ConstraintLayout>(R.id.clColorContainer)
            clColorContainer.setVisibility(View.GONE)
            showBottomButton(1)
            generateQuestionArray(strDifficult.toInt())
            showQuestion()
        }
        val tvStart = findViewById<TextView>(R.id.tvStart)
        tvStart.setOnClickListener {
            // The game does not start here; it starts only from onSuccess when the server answers
            // with code 0.
            request(CHECK_CAN_TRAIN)
        }
        val tvIRemembered = findViewById<TextView>(R.id.tvIRemembered)
        tvIRemembered.setOnClickListener { iRememberTheseColors() }
        val tvSubmit = findViewById<TextView>(R.id.tvSubmit)
        tvSubmit.setOnClickListener { iMustSubmitTheseResult() }
        // Each swatch highlights its own border and sets the adapter's fill color. Swatch n uses
        // the same color resource as random value n in generateQuestionArray, so every target
        // color can be painted.
        val vColor1 = findViewById<RelativeLayout>(R.id.vColor1)
        vColor1.setOnClickListener {
            setColorSelect(1)
            mRememberColorAdapter.setFillColor(
                ContextCompat.getColor(
                    this,
                    R.color.RememberColorOne
                )
            )
        }
        val vColor2 = findViewById<RelativeLayout>(R.id.vColor2)
        vColor2.setOnClickListener {
            setColorSelect(2)
            mRememberColorAdapter.setFillColor(
                ContextCompat.getColor(
                    this,
                    R.color.RememberColorTwo
                )
            )
        }
        val vColor3 = findViewById<RelativeLayout>(R.id.vColor3)
        vColor3.setOnClickListener {
            setColorSelect(3)
            mRememberColorAdapter.setFillColor(
                ContextCompat.getColor(
                    this,
                    R.color.RememberColorThree
                )
            )
        }
        val vColor4 = findViewById<RelativeLayout>(R.id.vColor4)
        vColor4.setOnClickListener {
            setColorSelect(4)
            mRememberColorAdapter.setFillColor(
                ContextCompat.getColor(
                    this,
                    R.color.RememberColorFour
                )
            )
        }
        val vColor5 = findViewById<RelativeLayout>(R.id.vColor5)
        vColor5.setOnClickListener {
            setColorSelect(5)
            mRememberColorAdapter.setFillColor(
                ContextCompat.getColor(
                    this,
                    R.color.RememberColorFive
                )
            )
        }
        val vColor6 = findViewById<RelativeLayout>(R.id.vColor6)
        vColor6.setOnClickListener {
            setColorSelect(6)
            mRememberColorAdapter.setFillColor(
                ContextCompat.getColor(
                    this,
                    R.color.RememberColorSix
                )
            )
        }
        val vColor7 = findViewById<RelativeLayout>(R.id.vColor7)
        vColor7.setOnClickListener {
            setColorSelect(7)
            mRememberColorAdapter.setFillColor(
                ContextCompat.getColor(
                    this,
                    R.color.RememberColorSeven
                )
            )
        }
        val vColor8 = findViewById<RelativeLayout>(R.id.vColor8)
        vColor8.setOnClickListener {
            setColorSelect(8)
            mRememberColorAdapter.setFillColor(
                ContextCompat.getColor(
                    this,
                    R.color.RememberColorEight
                )
            )
        }
        // Builds a first grid so a board is visible before the user presses start.
        generateQuestionArray(strDifficult.toInt())
    }

    /**
     * Runs from the button or when the memorize countdown runs out. The grid is snapshotted into
     * ivAnswerColor before answer mode starts, so the image holds the target colors. The
     * showBottomButton(1) call is overridden at once by the showBottomButton(3) inside
     * startAnswerTheQuestion.
     */
    fun iRememberTheseColors() {
        val rlvRememberColor = findViewById<RecyclerView>(R.id.rlvRememberColor)
        val ivAnswerColor = findViewById<ImageView>(R.id.ivAnswerColor)
        getViewImageIntoImageView(rlvRememberColor, ivAnswerColor)
        showBottomButton(1)
        // When this is reached from the end of that job's own loop, no suspension point follows,
        // so the remaining lines still run after the cancel.
        startRememberCountdownJob?.cancel()
        startAnswerTheQuestion()
        // The Job is stored in the field before start() runs its body, so a later cancel always
        // reaches it.
        startOperateCountdownJob = GlobalScope.launch(Dispatchers.Main, CoroutineStart.LAZY) {
            startSetColorCountdown()
        }
        startOperateCountdownJob?.start()
    }

    /**
     * Stops the answer countdown first so it cannot call this method a second time, then snapshots
     * the user's painted grid.
     */
    fun iMustSubmitTheseResult() {
        startOperateCountdownJob?.cancel()
        val rlvRememberColor = findViewById<RecyclerView>(R.id.rlvRememberColor)
        val ivYourColor = findViewById<ImageView>(R.id.ivYourColor)
        getViewImageIntoImageView(rlvRememberColor, ivYourColor)
        showAnswer()
    }

    /**
     * Refills oriSquareArray with iColumn² entries, each picked uniformly from the eight palette
     * colors, and rebinds the grid. The parameter is only forwarded to generateSquare; the size
     * comes from iColumn.
     */
    fun generateQuestionArray(iDifficuty: Int) {
        oriSquareArray.clear()
        val loopTime = iColumn * iColumn
        if (loopTime > 0) {
            for (i in 1..loopTime) {
                // The range is inclusive, so values are 1 to 8 and every value has its own branch.
                val iRandomColor = (1..8).random()
                oriSquareArray.add(
                    RememberColorOperateAdapter.ColorData(
                        when (iRandomColor) {
                            1 -> ContextCompat.getColor(this, R.color.RememberColorOne)
                            2 -> ContextCompat.getColor(this, R.color.RememberColorTwo)
                            3 -> ContextCompat.getColor(this, R.color.RememberColorThree)
                            4 -> ContextCompat.getColor(this, R.color.RememberColorFour)
                            5 -> ContextCompat.getColor(this, R.color.RememberColorFive)
                            6 -> ContextCompat.getColor(this, R.color.RememberColorSix)
                            7 -> ContextCompat.getColor(this, R.color.RememberColorSeven)
                            8 -> ContextCompat.getColor(this, R.color.RememberColorEight)
                            else -> ContextCompat.getColor(this, R.color.RememberColorOne)
                        }
                    )
                )
            }
        }
        // Every regeneration also resets the layout manager and pushes the new list to the
        // adapter.
        generateSquare(iDifficuty)
    }

    fun generateSquare(iDifficuty: Int) {
        rememberGridLayoutManager = GridLayoutManager(context, iColumn)
        val rlvRememberColor = findViewById<RecyclerView>(R.id.rlvRememberColor)
        rlvRememberColor.layoutManager = rememberGridLayoutManager
        rlvRememberColor.adapter = mRememberColorAdapter
        mRememberColorAdapter.addDataList(oriSquareArray, iColumn)
    }

    /**
     * Enabling the drawing cache lets drawingCache return the RecyclerView's current rendering.
     * The cache is disabled again once the bitmap is made, and Glide then scales the bitmap to fit
     * the target.
     */
    fun getViewImageIntoImageView(fromView: RecyclerView, toView: ImageView) {
        fromView.isDrawingCacheEnabled = true
        var cacheBitmap = fromView.drawingCache
        var bm = Bitmap.createBitmap(cacheBitmap)
        fromView.isDrawingCacheEnabled = false
        Glide.with(context).load(bm).fitCenter().into(toView)
    }

    /**
     * checkResult runs first so the result icon and text are set before the result container is
     * shown. A 300 ms crossfade follows. Visibility is swapped only in onAnimationEnd, with the
     * grid GONE and the results VISIBLE.
     */
    fun showAnswer() {
        checkResult()
        //1st animation, fade out original view
        val fadeOut = ObjectAnimator.ofFloat(
            findViewById<RecyclerView>(R.id.rlvRememberColor),
            "alpha",
            1f,
            0f
        )
        val rlvRememberColor = findViewById<RecyclerView>(R.id.rlvRememberColor)
        val ivYourColor = findViewById<ImageView>(R.id.ivYourColor)
        getViewImageIntoImageView(rlvRememberColor, ivYourColor)
        //2nd animation, fade in answer view
        val fadeIn = ObjectAnimator.ofFloat(
            findViewById<ConstraintLayout>(R.id.clResultContainer),
            "alpha",
            0f,
            1f
        )
        val flipAnimatorSet = AnimatorSet()
        flipAnimatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {

            }
            override fun onAnimationEnd(animation: Animator?) {
                findViewById<ConstraintLayout>(R.id.clResultContainer).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.rlvRememberColor).visibility = View.GONE
            }
            override fun onAnimationCancel(animation: Animator?) {
            }
            override fun onAnimationRepeat(animation: Animator?) {
            }

        })
        flipAnimatorSet.duration =  300L// 0.3 seconds in milliseconds
        flipAnimatorSet.playTogether(fadeIn, fadeOut)
        flipAnimatorSet.interpolator = AccelerateDecelerateInterpolator()
        flipAnimatorSet.start()
    }

    /**
     * The reverse of showAnswer. The grid is regenerated when the animation starts, so the board
     * that fades in is a new question.
     */
    fun showQuestion() {
        //1st animation, fade in original view
        val fadeIn = ObjectAnimator.ofFloat(
            findViewById<RecyclerView>(R.id.rlvRememberColor),
            "alpha",
            0f,
            1f
        )
        //2nd animation, fade out answer view
        val fadeOut = ObjectAnimator.ofFloat(
            findViewById<ConstraintLayout>(R.id.clResultContainer),
            "alpha",
            1f,
            0f
        )
        val flipAnimatorSet = AnimatorSet()
        flipAnimatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
                //regenerate square
                val iDifficult = strDifficult.toInt()
                generateQuestionArray(iDifficult)
                generateSquare(iDifficult)
            }
            override fun onAnimationEnd(animation: Animator?) {
                findViewById<ConstraintLayout>(R.id.clResultContainer).visibility = View.GONE
                findViewById<RecyclerView>(R.id.rlvRememberColor).visibility = View.VISIBLE
            }
            override fun onAnimationCancel(animation: Animator?) {
            }
            override fun onAnimationRepeat(animation: Animator?) {
            }

        })
        flipAnimatorSet.duration =  300L// 0.3 seconds in milliseconds
        flipAnimatorSet.playTogether(fadeIn, fadeOut)
        flipAnimatorSet.interpolator = AccelerateDecelerateInterpolator()
        flipAnimatorSet.start()
    }

    /**
     * The answer is correct only when every square's painted color equals its target color; a
     * single mismatch marks it wrong.
     */
    fun checkResult() {
        var correct = true
        for (data in oriSquareArray) {
            if (data.iColor != data.iPaintColor) {
                correct = false
            }
        }

        if (correct) {
            findViewById<ImageView>(R.id.ivResult).background =
                ContextCompat.getDrawable(context, R.drawable.zhengqueicon)
            findViewById<TextView>(R.id.tvResult).text = "恭喜您，答对了！"
            findViewById<TextView>(R.id.tvResult).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.cf65528
                )
            )
            // A score is submitted only for a correct answer.
            request(SEND_SCORE)
            showSuccessView(
                strDifficult + "阶色块记忆",
                (iRememberCountDown / 10f).toString(),
                context,
                object :
                    ConformCallback {
                    override fun viewClosed() {
                        super.viewClosed()
                        //go back to init UI
                        findViewById<TextView>(R.id.tvKnown).callOnClick()
                    }
                    override fun shareToPYQ(imgUri: String) {
                        BambooApplication.mMessageUtils.ShowShareView(context, this@RememberColorActivity, object : Handler() {
                            override fun handleMessage(msg: Message) {
                                super.handleMessage(msg)
                                // Message 1 calls weixinShare with true, and message 2 calls it
                                // with false.
                                when (msg.what) {
                                    1 -> WXUtils.weixinShare(context!!, imgUri, true)
                                    2 -> WXUtils.weixinShare(context!!, imgUri, false)
                                }
                            }
                        })
                    }
                })

        } else {
            //show result view

            findViewById<ImageView>(R.id.ivResult).background =
                ContextCompat.getDrawable(context, R.drawable.cuowuicon)
            findViewById<TextView>(R.id.tvResult).text = "很遗憾，答错了！"
            findViewById<TextView>(R.id.tvResult).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.c7781A2
                )
            )
        }
    }

    /**
     * Runs on the main thread inside startRememberCountdownJob with one tick every 100 ms. delay()
     * is the cancellation point, so cancelling the Job ends the loop without calling
     * iRememberTheseColors.
     */
    suspend fun startRememberCountdown() {
        //generate square
        generateQuestionArray(strDifficult.toInt())
        //start countdown
        val tvxlys = findViewById<TextView>(R.id.tvxlys)
        tvxlys.text = "记忆倒计时"
        showBottomButton(2)
        // Ticks are squares × 25 s × 10; 2 columns give 4 * 25 * 10 = 1000 ticks.
        var iRemember = iColumn * iColumn * 25 * 10
        var timer = iRemember
        iRememberCountDown = 0
        while (timer >= 1) {
            timer--
            iRememberCountDown++
            val tvSecondCountDown = findViewById<TextView>(R.id.tvSecondCountDown)
            // Shows the remaining time including the current tick. With 1000 ticks the display
            // runs from "100.0" down to "0.1".
            tvSecondCountDown.text = "${(timer + 1) / 10f}"
            delay(100)
        }
        iRememberTheseColors()
    }

    /**
     * Shows only the submit button, puts the adapter into answer mode and reveals the palette.
     */
    fun startAnswerTheQuestion() {
        showBottomButton(3)
        mRememberColorAdapter.startAnswerMode()
        val clColorContainer = findViewById<ConstraintLayout>(R.id.clColorContainer)
        clColorContainer.setVisibility(View.VISIBLE)
    }

    suspend fun startSetColorCountdown() {
        //start countdown
        val tvxlys = findViewById<TextView>(R.id.tvxlys)
        tvxlys.text = "答题倒计时"
        // Answer time is 20, 45 or 80 seconds by difficulty, times 10 ticks; difficulty "2" gives
        // 450 ticks.
        var timer = when (strDifficult) {
            "2" -> 45
            "3" -> 80
            else -> 20
        } * 10

        while (timer >= 1) {
            timer--
            val tvSecondCountDown = findViewById<TextView>(R.id.tvSecondCountDown)
            tvSecondCountDown.text = "${(timer + 1) / 10f}"
            delay(100)
        }
        // The result is submitted automatically when time runs out.
        iMustSubmitTheseResult()
    }

    /**
     * Each case sets all four bottom views so only one group stays visible. Any other value leaves
     * them unchanged.
     */
    fun showBottomButton(iType: Int) {
        //iType 1.show start button 2.show two choice 3. show submit button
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
     * Sends a check for remaining tries or a score submit for this training type; any other code
     * returns null. The score is iColumn plus the elapsed memorize seconds.
     */
    override fun doInBackground(requsetCode: Int): Any? {
        if (requsetCode == CHECK_CAN_TRAIN) {
            return BambooAction.get(context).CheckFeeCount(TrainingType.colorRemember)
        } else if (requsetCode == SEND_SCORE) {
            return BambooAction.get(context)
                .TrainingScoreConmmit(
                    TrainingType.colorRemember,
                    iColumn.toString(),
                    "${iRememberCountDown / 10f}"
                )
        }
        return null
    }

    override fun onSuccess(requestCode: Int, o: Any?) {
        super.onSuccess(requestCode, o)
        // A null result from doInBackground is ignored for both request codes.
        if (o == null) {
            return
        }
        if (requestCode == CHECK_CAN_TRAIN) {
            val mBaseBean = o as BaseBean
            if (mBaseBean.code == 0) {
                // Data containing "-" is treated as zero tries left. The rest, once dashes are
                // removed, becomes the coin balance, and toFloat() throws if it is not numeric.
                // startGame is still called in this branch.
                if (mBaseBean.data?.contains("-") == true) {
                    // post queues the text change on the view's message queue.
                    findViewById<TextView>(R.id.tvTrainCountLeft).post {
                        findViewById<TextView>(R.id.tvTrainCountLeft).text = "今日剩余0次"
                    }
                    mBaseBean.data?.let {
                        var strCoinLeft = it.replace("-", "")
                        BambooApplication.fStudyCoin = strCoinLeft.toFloat()
                    }
                } else {
                    findViewById<TextView>(R.id.tvTrainCountLeft).post {
                        findViewById<TextView>(R.id.tvTrainCountLeft)
                            .setText("今日剩余" + mBaseBean.data + "次")
                    }
                }
                // Refreshes the coin display from the balance, which may have just been updated
                // above.
                findViewById<TextView>(R.id.tvCoin).post {
                    findViewById<TextView>(R.id.tvCoin).text =
                        BambooApplication.fStudyCoin.toString()
                }
                startGame()
            } else {
                // Any nonzero code only shows the server message, and the game does not start.
                BambooApplication.mMessageUtils.showMessage(context, mBaseBean.msg)
            }
        } else if (requestCode == SEND_SCORE) {
            //send score

            val mBaseBean = o as BaseBean

        }
    }

    /**
     * Hides the palette and launches the memorize countdown. The grid itself is built inside
     * startRememberCountdown.
     */
    fun startGame() {
        val clColorContainer = findViewById<ConstraintLayout>(R.id.clColorContainer)
        clColorContainer.setVisibility(View.GONE)
        startRememberCountdownJob = GlobalScope.launch(Dispatchers.Main, CoroutineStart.LAZY) {
            startRememberCountdown()
        }
        startRememberCountdownJob?.start()
    }

    /**
     * Hides all eight borders, then shows and animates the chosen one. Indexes outside 1 to 8
     * select the first border.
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
        val vSeletedView = when (viewIndex) {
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
        vSeletedView.visibility = View.VISIBLE
        val selectAnimation =
            AnimatorInflater.loadAnimator(context, R.animator.color_select_animation)
        selectAnimation.setTarget(vSeletedView)
        selectAnimation.start()
    }

    /**
     * Gives every cell 0.5 dp on all four sides through Rect.set(left, top, right, bottom).
     * toInt() truncates, so at density 2.0 this is 1 px, but at 1.5 it is 0.75, which becomes 0
     * px.
     */
    class MyItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
            outRect[UIUtils.dp2px(0.5f).toInt(), UIUtils.dp2px(0.5f)
                .toInt(), UIUtils.dp2px(0.5f).toInt()] = UIUtils.dp2px(0.5f).toInt()
        }
    }
}
