/*
 * Runs a spot-the-difference training on two grids of colored cubes. Pressing start sends the
 * CHECK_CAN_TRAIN request through doInBackground, and a successful reply in onSuccess updates the
 * remaining-count and coin labels, then calls startGame. startGame builds a new wall with
 * generateCube and launches a 60-second countdown coroutine. Both grid adapters report touches to
 * touchHandler, which removes found indices from differentResultArray; emptying it submits the
 * score, stops the countdown and opens the success view. Letting the countdown run out shows a
 * failure message instead.
 */
package ai.spirits.bamboo.android.training.cube

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.RuleBean
import ai.spirits.bamboo.android.training.ConformCallback
import ai.spirits.bamboo.android.training.CubeWallLevel
import ai.spirits.bamboo.android.training.TrainingInterface
import ai.spirits.bamboo.android.training.TrainingType
import ai.spirits.bamboo.android.training.videoplay.VideoListActivity
import ai.spirits.bamboo.android.utils.WXUtils

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyralor.core.async.TokenException
import com.cyralor.core.utils.LocalStoreUtils

import java.io.IOException

import kotlin.random.Random

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CubeWallActivity : BambooActivity(), TrainingInterface {
    /**
     * SEND_SCORE and CHECK_CAN_TRAIN are the request codes that doInBackground and onSuccess
     * branch on.
     */
    val SEND_SCORE = 1000
    val CHECK_CAN_TRAIN = 1001
    /**
     * Side length of the square wall; onCreate sets it to 10, 15 or 20 from the difficulty extra,
     * and it becomes both the grid span count and the cell count via iColumn * iColumn.
     */
    private var iColumn = 10
    /**
     * Seconds elapsed in the current round, counted up by startChooseCountdown; the score request
     * sends it and the success view shows it.
     */
    private var iRememberCountDown = 0

    private val mLeftCubeAdapter: CubeAdapter by lazy { (CubeAdapter()) }
    private val mRightCubeAdapter: CubeAdapter by lazy { (CubeAdapter()) }
    var mLeftGridLayoutManager: GridLayoutManager? = null
    var mRightGridLayoutManager: GridLayoutManager? = null

    /**
     * Every index chosen to differ in the current wall; generateCube refills it on each round.
     */
    var differentIndexArray: ArrayList<Int> = ArrayList()
    /**
     * The differing indices not yet found; touchHandler removes each correct touch, and an empty
     * list means the round is won.
     */
    var differentResultArray: ArrayList<Int> = ArrayList()
    /**
     * One CubeData per cell in row-major order, holding an original and a changed color that are
     * equal everywhere except at differentIndexArray positions.
     */
    var oriCubeArray: ArrayList<CubeData> = ArrayList()
    private var startOperateCountdownJob: Job? = null

    /**
     * Holds the wall label on repeat plays and is empty before the first recorded win; the value
     * is passed to showSuccessView.
     */
    var strIsStage: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ai.spirits.bamboo.android.R.layout.activity_cube_wall)


        val rule: RuleBean
        // Without a "Rule" extra, a default RuleBean is used, so the level texts come from its
        // defaults.
        if (intent.hasExtra("Rule")) {
            rule = intent.getSerializableExtra("Rule") as RuleBean
        } else {
            rule = RuleBean()
        }

        // Each level sets the grid side and the difference count: level2 gives 15x15 with 3
        // differences and level3 gives 20x20 with 5. Any other value falls back to level1's 10x10
        // with 1. With no extra at all, iColumn stays 10 and iDifferentCount keeps its current
        // companion value.
        if (intent.hasExtra("Difficult")) {
            var difficult = intent.getStringExtra("Difficult").toString()
            if (difficult == CubeWallLevel.level1) {
                var textView3 = findViewById<TextView>(R.id.textView3)
                textView3.setText(rule.level + rule.level1)
                var tvTrainingName=findViewById<TextView>(R.id.tvTrainingName)
                tvTrainingName.setText("10x10")
                iColumn = 10
                iDifferentCount = 1

            } else if (difficult == CubeWallLevel.level2) {
                var textView3 = findViewById<TextView>(R.id.textView3)
                textView3.setText(rule.level + rule.level2)
                var tvTrainingName=findViewById<TextView>(R.id.tvTrainingName)
                tvTrainingName.setText("15x15")
                iColumn = 15
                iDifferentCount = 3
            } else if (difficult == CubeWallLevel.level3) {
                var textView3 = findViewById<TextView>(R.id.textView3)
                textView3.setText(rule.level + rule.level3)
                var tvTrainingName=findViewById<TextView>(R.id.tvTrainingName)
                tvTrainingName.setText("20x20")
                iColumn = 20
                iDifferentCount = 5
            } else {
                var textView3 = findViewById<TextView>(R.id.textView3)
                textView3.setText(rule.level + rule.level1)
                var tvTrainingName=findViewById<TextView>(R.id.tvTrainingName)
                tvTrainingName.setText("10x10")
                iColumn = 10
                iDifferentCount = 1
            }
        }

        // The key is the user id plus the cube-wall type plus "first"; an empty stored value means
        // this user has no recorded win yet.
        strIsStage = if (LocalStoreUtils.getInstance(context)
                .getString("${LocalStoreUtils.getInstance(context).userId}${TrainingType.cubeWall}first") == ""
        ) "" else "${iColumn}x${iColumn}魔方墙"
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The countdown runs in GlobalScope, which is not tied to this activity, so it must be
        // cancelled here or it would keep running and touching views after destruction.
        startOperateCountdownJob?.cancel()
    }


    fun initView() {
        var tvCoin = findViewById<TextView>(R.id.tvCoin)
        tvCoin.setText(BambooApplication.fStudyCoin.toString())
        mLeftCubeAdapter.setColoumn(iColumn)
        mRightCubeAdapter.setColoumn(iColumn)
        mRightCubeAdapter.isDown()
        mLeftCubeAdapter.setHandler(touchHandler)
        mRightCubeAdapter.setHandler(touchHandler)
        // The span count equals iColumn, so the iColumn * iColumn cells wrap into a square, for
        // example 20 rows of 20.
        mLeftGridLayoutManager = GridLayoutManager(context, iColumn)
        findViewById<RecyclerView>(R.id.rlvLeft).layoutManager = mLeftGridLayoutManager
        findViewById<RecyclerView>(R.id.rlvLeft).adapter = mLeftCubeAdapter
        mRightGridLayoutManager = GridLayoutManager(context, iColumn)
        findViewById<RecyclerView>(R.id.rlvRight).layoutManager = mRightGridLayoutManager
        findViewById<RecyclerView>(R.id.rlvRight).adapter = mRightCubeAdapter
        // The generic rule text is shown only when no difficulty was given, and it quotes
        // iDifferentCount.
        if (!intent.hasExtra("Difficult")) findViewById<TextView>(R.id.textView3).setText("规则：在60s内观察两幅图中方块的颜色及位置，并找出画面中的不同；注意画面中有${iDifferentCount}处不同哦！")

        findViewById<ImageView>(R.id.ivGoBackACW).setOnClickListener {
            this@CubeWallActivity.finish()

        }
        findViewById<TextView>(R.id.tvGotoVideo).setOnClickListener {
            startActivity(Intent(context, VideoListActivity::class.java))
        }

        // Starting a round first goes through the fee check; the wall is only built after
        // onSuccess sees code 0.
        findViewById<TextView>(R.id.tvStart).setOnClickListener {
            request(CHECK_CAN_TRAIN)
        }
    }

    // what == 1: a cube was touched, obj holds its index; what == 2: regenerate the wall
    private val touchHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // A touch counts only when its index is still in differentResultArray; wrong cells and
            // already-found cells are ignored.
            if (msg.what == 1) {
                var index = msg.obj as Int
                if (differentResultArray.contains(index)) {
                    mRightCubeAdapter.setShineIndex(index)
                    mLeftCubeAdapter.setShineIndex(index)

                    differentResultArray.remove(index)
                    // The last difference was just found, so the score is sent with the elapsed
                    // seconds and the countdown is cancelled to stop a later failure message.
                    if (differentResultArray.isEmpty()) {
                        request(SEND_SCORE)
                        startOperateCountdownJob?.cancel()

                        // Worked case: on a first win the stored flag is empty, so strIsStage
                        // becomes "10x10魔方墙", is saved and is passed on. On later rounds startGame
                        // loads the label, and a win here clears it to "", so showSuccessView gets
                        // "".
                        if (strIsStage == "") {
                            strIsStage = "${iColumn}x${iColumn}魔方墙"
                            LocalStoreUtils.getInstance(context)
                                .setString(
                                    "${LocalStoreUtils.getInstance(context).userId}${TrainingType.cubeWall}first",
                                    strIsStage
                                )
                        }else{
                            strIsStage=""
                        }
                        showSuccessView(
                            "${iColumn}x${iColumn}魔方墙",
                            iRememberCountDown.toString(),
                            context!!,
                            object : ConformCallback {
                                override fun viewClosed() {
                                    findViewById<ConstraintLayout>(R.id.clQuestionContainer).setVisibility(
                                        View.GONE
                                    )
                                    findViewById<ConstraintLayout>(R.id.clHint).setVisibility(View.VISIBLE)
                                    super.viewClosed()
                                }

                                // After the share view is shown, its handler picks the share
                                // target: what 1 shares with true and what 2 with false. The game
                                // panel is then hidden just as viewClosed does.
                                override fun shareToPYQ(uri: String) {
                                    BambooApplication.mMessageUtils.ShowShareView(context,this@CubeWallActivity, object : Handler() {
                                        override fun handleMessage(msg: Message) {
                                            super.handleMessage(msg)
                                            when( msg.what){
                                                1-> WXUtils.weixinShare(context!!, uri, true)
                                                2-> WXUtils.weixinShare(context!!, uri, false)
                                            }

                                        }
                                    })
                                    findViewById<ConstraintLayout>(R.id.clQuestionContainer).setVisibility(
                                        View.GONE
                                    )
                                    findViewById<ConstraintLayout>(R.id.clHint).setVisibility(View.VISIBLE)
                                }

                            }, strIsStage
                        )

                    }
                }
            } else if (msg.what == 2) {
                generateCube(iColumn)
            }
        }
    }

    /**
     * Counts up one per second for 60 iterations, so iRememberCountDown reaches 60 only if the
     * player never finishes. A win cancels this job mid-loop, leaving the elapsed seconds in
     * place.
     */
    suspend fun startChooseCountdown() {
        iRememberCountDown = 0;
        for (count in 60 downTo 1) {
            iRememberCountDown++
            delay(1000L)

        }
        // Reaching this point means the time ran out with differences left, so the failure message
        // is shown and the hint panel returns.
        startOperateCountdownJob?.cancel()
        try {
            BambooApplication.mMessageUtils.showMessage((this)!!, "挑战失败")
        } catch (e: Exception) {
        }
        findViewById<ConstraintLayout>(R.id.clQuestionContainer).setVisibility(View.GONE)
        findViewById<ConstraintLayout>(R.id.clHint).setVisibility(View.VISIBLE)
    }


    /**
     * Maps the random values 1 to 8 onto the eight memory colors; any other value falls back to
     * the first color.
     */
    fun getTrueColor(iColor: Int): Int {
        return when (iColor) {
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
    }


    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {
        // CHECK_CAN_TRAIN asks for the fee or remaining count for the cube wall, and SEND_SCORE
        // submits the grid side and the elapsed seconds.
        if (requsetCode == CHECK_CAN_TRAIN) {
            return BambooAction.get(context).CheckFeeCount(
                TrainingType.cubeWall
            )
        } else if (requsetCode == SEND_SCORE) {
            return BambooAction.get(context).TrainingScoreConmmit(
                TrainingType.cubeWall,
                iColumn.toString(),
                iRememberCountDown.toString()
            )
        }
        // Any other request code yields no response.
        return null
    }

    override fun onSuccess(requestCode: Int, response: Any?) {
        super.onSuccess(requestCode, response)
        // Only the fee check is handled here; a SEND_SCORE response is not inspected.
        if (requestCode == CHECK_CAN_TRAIN) {
            var response: BaseBean = response as BaseBean
            if (response.code == 0) {
                // A data value containing "-" means no free tries are left, and the rest is read
                // as the new coin balance. For example, "-12.5" shows zero remaining and sets
                // fStudyCoin to 12.5, while "3" shows three remaining.
                if (response.data != null && response.data!!.contains("-")) {
                    findViewById<TextView>(R.id.tvTrainCountLeft).post(object : Runnable {
                        public override fun run() {
                            findViewById<TextView>(R.id.tvTrainCountLeft).text = ("今日剩余0次")
                        }
                    })
                    // If the remainder is not a number, toFloat throws.
                    response.data?.replace("-", "")?.let {
                        BambooApplication.fStudyCoin = it.toFloat()
                    }
                } else {
                    findViewById<TextView>(R.id.tvTrainCountLeft).post(object : Runnable {
                        public override fun run() {
                            findViewById<TextView>(R.id.tvTrainCountLeft).text =
                                ("今日剩余" + response.data.toString() + "次")
                        }
                    })

                }
                findViewById<TextView>(R.id.tvCoin).post(object : Runnable {
                    public override fun run() {
                        findViewById<TextView>(R.id.tvCoin).text =
                            (BambooApplication.fStudyCoin.toString())
                    }
                })
                // The round starts on both branches as long as code is 0; a nonzero code only
                // shows the server message.
                startGame()
            } else {
                BambooApplication.mMessageUtils.showMessage(context, response.msg)
            }
        }

    }


    fun generateCube(iColumn: Int) {
        // Resets the shared touch counter and all three lists so that no index or cell from the
        // previous round carries over.
        iTouchCount = 0


        differentIndexArray.clear()
        differentResultArray.clear()
        oriCubeArray.clear()
        // For example, iColumn 15 gives 225 cells, each with one random color used for both its
        // original and changed value.
        var totalCount = iColumn * iColumn;
        var tempCount = 0
        while (tempCount < totalCount) {
            tempCount++
            var iRandomColor: Int = (1..8).random()
            var iColor: Int = (getTrueColor(iRandomColor))
            var ivChangedColor: Int = (getTrueColor(iRandomColor))
            oriCubeArray.add(CubeData(iColor, ivChangedColor))
        }
        var differentCount = iDifferentCount
        // Draws random indices in [0, totalCount) and keeps only new ones, so the differences are
        // distinct; this terminates only while iDifferentCount is at most totalCount.
        while (differentCount > 0) {
            var random: Int = Random.nextInt(0, totalCount)
            if (!differentIndexArray.contains(random)) {
                differentCount--
                differentIndexArray.add(random)
            }
        }
        for (index in differentIndexArray) {

            var indexArray = index.toInt()

            // Rerolls the changed color until it differs, so each chosen cell is guaranteed to be
            // a real difference.
            while (oriCubeArray[indexArray].oriColor == oriCubeArray[indexArray].changedColor) {

                oriCubeArray[indexArray].changedColor = (getTrueColor((1..8).random()))
            }
        }
        differentResultArray.addAll(differentIndexArray)
        // Both adapters receive the same list object.
        mLeftCubeAdapter.addData(oriCubeArray)
        mRightCubeAdapter.addData(oriCubeArray)

    }

    /**
     * Reloads the stage label because a previous win in this activity may have changed the stored
     * flag or cleared strIsStage.
     */
    fun startGame() {
        strIsStage = if (LocalStoreUtils.getInstance(context)
                .getString("${LocalStoreUtils.getInstance(context).userId}${TrainingType.cubeWall}first") == ""
        ) "" else "${iColumn}x${iColumn}魔方墙"
        findViewById<ConstraintLayout>(R.id.clQuestionContainer).setVisibility(View.VISIBLE)
        findViewById<ConstraintLayout>(R.id.clHint).setVisibility(View.GONE)
        generateCube(iColumn)
        // Any earlier countdown is cancelled first, so only one timer updates iRememberCountDown.
        startOperateCountdownJob?.cancel()
        startOperateCountdownJob = GlobalScope.launch(Dispatchers.Main, start = CoroutineStart.LAZY) {
            startChooseCountdown()
        }
        startOperateCountdownJob?.start()
    }

    companion object{
        /**
         * These live in the companion object, so they are shared by every instance and keep their
         * values after the activity is recreated; iDifferentCount is what generateCube uses as the
         * difference count.
         */
        var iDifferentCount = 1
        var iTouchCount = 0

    }
}
