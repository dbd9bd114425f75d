/*
 * Runs a timed grid game in which the player taps the answer characters hidden among iColumnCount
 * × iRowCount copies of one title character. The Start button first sends CHECK_CAN_TRAIN, and a
 * successful reply updates the remaining-count and coin labels and calls startGame. startGame
 * sends FINDINTRUDER with strScore "0", and that reply builds and shuffles the grid and starts a
 * 100 ms Timer that shows the elapsed seconds. Taps arrive from the adapter as Handler messages.
 * When answerArray empties, the timer stops, FINDINTRUDER is sent again carrying the elapsed time,
 * and a success view with sharing opens. Whether strScore is "0" is what tells the two
 * FINDINTRUDER replies apart.
 */
package ai.spirits.bamboo.android.training.intruder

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
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.cyralor.core.async.TokenException
import com.cyralor.core.utils.UIUtils
import java.io.IOException
import java.text.DecimalFormat
import java.util.Collections
import java.util.Timer
import java.util.TimerTask

class IntruderActivity : BambooActivity(), TrainingInterface {
    private var fRectWidth = 0f
    var mGridLayoutManager: GridLayoutManager? = null
    val FINDINTRUDER = 1000
    val CHECK_CAN_TRAIN = 1001
    /**
     * Placeholder grid content shown before any round has been fetched.
     */
    var tempQuestionArray = arrayListOf<String>()
    var questionArray = arrayListOf<String>()
    var timer = Timer()
    /**
     * Start time of the running round; finishCountDown sets it to 0, and timer ticks do nothing
     * while it is 0.
     */
    var lStartTimeMillions = System.currentTimeMillis()
    /**
     * Decides whether the Start button ends the round or asks to begin a new one.
     */
    var bIsStart = false
    var countDownTask: TimerTask? = null
    private val mIntruderAdapter: IntruderAdapter by lazy {
        IntruderAdapter()
    }
    /**
     * Answers not yet tapped in the current round; the round ends when this becomes empty.
     */
    private var answerArray = arrayListOf<String>()
    /**
     * Copy of the last fetched answers, restored into answerArray by startGame.
     */
    private var answerArrayBKP = arrayListOf<String>()
    /**
     * Stays "0" from startGame until the last answer is found, then holds the elapsed-seconds text
     * that is sent as the score.
     */
    var strScore = "0"
    companion object {
        /**
         * Grid size shared by all instances: 10 × 15 gives 150 cells, and the layout manager uses
         * the column count as its span.
         */
        var iColumnCount = 10
        var iRowCount = 15
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intruder)
        initView()
        initTempData()
    }

    /**
     * Fills all 150 cells before the first round: 148 copies of one character plus two different
     * ones, shuffled.
     */
    fun initTempData() {
        tempQuestionArray = arrayListOf<String>().apply {
            (1..(iColumnCount * iRowCount - 2)).map {
                add("辫")
            }
        }
        tempQuestionArray.add("辨")
        tempQuestionArray.add("辩")
        Collections.shuffle(tempQuestionArray)
        mIntruderAdapter.removeTemp()
        mIntruderAdapter.addDataList(tempQuestionArray)
    }

    fun initView() {
        // The non-null cast throws if the "Rule" extra is absent, so callers must always supply a
        // RuleBean.
        val resRuleBean = intent.getSerializableExtra("Rule") as RuleBean
        findViewById<TextView>(R.id.textView3).text = resRuleBean.level
        findViewById<TextView>(R.id.tvCoin).text = BambooApplication.fStudyCoin.toString()
        findViewById<TextView>(R.id.tvGotoVideo).setOnClickListener {
            val intent = Intent(context, VideoListActivity::class.java)
            startActivity(intent)
        }
        findViewById<ImageView>(R.id.ivGoBackAI).setOnClickListener {
            finish()
        }
        mGridLayoutManager = GridLayoutManager(this, iColumnCount)
        findViewById<RecyclerView>(R.id.rlvIntruder).layoutManager = mGridLayoutManager
        findViewById<RecyclerView>(R.id.rlvIntruder).adapter = mIntruderAdapter
        findViewById<RecyclerView>(R.id.rlvIntruder).addItemDecoration(
            MyItemDecoration()
        )
        // Message what 0 carries the tapped cell's string in obj.
        mIntruderAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (msg.what == 0) {
                    // Taps on title cells or on answers already found are ignored. remove drops
                    // only one occurrence, so a duplicated answer needs one tap per copy.
                    if (answerArray.contains(msg.obj)) {
                        answerArray.remove(msg.obj as String)
                        mIntruderAdapter.addTemp(msg.obj as String)
                    }
                    if (answerArray.isEmpty()) {
                        mIntruderAdapter.setIsDone(true)
                        finishCountDown()
                        // The score is the elapsed-seconds text on screen, e.g. "37.4", set before
                        // the request reads it.
                        strScore = findViewById<TextView>(R.id.tvSecondCountDown).text.toString()
                        // strScore is no longer "0", so the reply to this request neither reloads
                        // the grid nor restarts the timer.
                        request(FINDINTRUDER)
                        runOnUiThread {
                            showSuccessView(
                                "入侵者",
                                strScore,
                                context,
                                object : ConformCallback {

                                    override fun viewClosed() {
                                        super.viewClosed()

                                    }

                                    override fun shareToPYQ(uri: String) {
                                        BambooApplication.mMessageUtils.ShowShareView(
                                            context,
                                            this@IntruderActivity,
                                            object : Handler() {
                                                override fun handleMessage(msg: Message) {
                                                    super.handleMessage(msg)
                                                    // The two share choices differ only in the boolean
                                                    // passed to weixinShare: 1 passes true and 2 passes
                                                    // false.
                                                    when (msg.what) {
                                                        1 -> {
                                                            WXUtils.weixinShare(
                                                                context!!,
                                                                uri,
                                                                true
                                                            )
                                                        }
                                                        2 -> {
                                                            WXUtils.weixinShare(
                                                                context!!,
                                                                uri,
                                                                false
                                                            )
                                                        }
                                                    }
                                                }
                                            })
                                    }
                                }
                            )
                        }
                    }
                }
            }
        })
        // A running round is stopped locally with no score sent; otherwise the allowance check
        // runs first, and the game starts only if it succeeds.
        findViewById<TextView>(R.id.tvStart).setOnClickListener {
            if (bIsStart) {
                finishCountDown()
                mIntruderAdapter.setIsActive(false)
            } else {
                request(CHECK_CAN_TRAIN)
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops ticks that would otherwise keep posting text updates after the activity is gone.
        timer.cancel()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Replaces any earlier timer, then updates the elapsed label every 100 ms from the timer
     * thread.
     */
    fun startCountDown() {
        countDownTask = object : TimerTask() {
            override fun run() {
                try {
                    val lStart = lStartTimeMillions
                    // A tick that was already running when finishCountDown reset the start time
                    // exits here.
                    if (lStart == 0L) return@run
                    val lEscapedMillions = (System.currentTimeMillis() - lStart)
                    // For example, 37420 ms gives 37.42f, which is displayed as "37.4".
                    var fSeconds = lEscapedMillions / 1000.0f
                    // The round times out after 100 seconds
                    if (fSeconds >= 100f) {
                        // This runs on the timer thread, which is why finishCountDown updates the
                        // Start label through post.
                        finishCountDown()
                        val msg: String = "您已超时，请重新开始"
                        runOnUiThread {
                            BambooApplication.mMessageUtils.showMessage(context, msg)
                        }
                        return@run
                    }
                    val df = DecimalFormat("0.0")
                    runOnUiThread {
                     findViewById<TextView>(R.id.tvSecondCountDown).text = df.format(fSeconds)

                    }

                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        // A cancelled java.util.Timer rejects new tasks, so a fresh Timer is needed on every
        // start.
        timer.cancel()
        timer = Timer()
        // The first tick comes at once, then one every 100 ms.
        timer.schedule(countDownTask, 0, 100)
    }

    /**
     * Called from the tap handler, the Start button and the timer thread; it disables the grid,
     * stops ticking and resets the start state.
     */
    fun finishCountDown() {
        mIntruderAdapter.setIsDone(true)
        countDownTask?.cancel()
        timer.cancel()
        timer.purge()
        lStartTimeMillions = 0
        bIsStart = false
        findViewById<TextView>(R.id.tvStart).post {
            findViewById<TextView>(R.id.tvStart).text = "开始"
        }
    }

    /**
     * Restores the last answers and marks the round as not yet scored, so the FINDINTRUDER reply
     * is treated as a round start. The progress bubble is hidden in onSuccess.
     */
    fun startGame() {
        mIntruderAdapter.setIsActive(true)
        answerArray.clear()
        answerArray.addAll(answerArrayBKP)
        strScore = "0"
        request(FINDINTRUDER)
        showProgressBubble(context)
    }

    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {
        if (requsetCode == CHECK_CAN_TRAIN) {
            return BambooAction.get(context).CheckFeeCount(TrainingType.intruder)
        } else if (requsetCode == FINDINTRUDER) {
            // The same call serves both phases: strScore is "0" at round start and the elapsed
            // seconds at finish.
            return BambooAction.get(context).TrainingScoreConmmit(
                TrainingType.intruder,
                "1",
                strScore
            )
        }
        return null
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        hideProgressBubble()
        // The progress bubble is hidden before this check, so a null reply still clears it.
        if (result == null) return
        if (requestCode == CHECK_CAN_TRAIN) {
            val obj = result as BaseBean
            if (obj.code == 0) {
                // A "-" in data means no attempts remain, and the rest of the value becomes the
                // coin balance; for example "-12.5" shows 0 remaining and sets the coins to 12.5.
                if (obj.data != null && obj.data.toString().contains("-")) {
                    findViewById<TextView>(R.id.tvTrainCountLeft).post {
                        findViewById<TextView>(R.id.tvTrainCountLeft).text = "今日剩余0次"
                    }
                    BambooApplication.fStudyCoin = obj.data.toString().replace("-", "").toFloat()
                } else {
                    findViewById<TextView>(R.id.tvTrainCountLeft).post {
                        findViewById<TextView>(R.id.tvTrainCountLeft).text = "今日剩余${obj.data}次"
                    }
                }
                findViewById<TextView>(R.id.tvCoin).post {
                    findViewById<TextView>(R.id.tvCoin).text =
                        BambooApplication.fStudyCoin.toString()
                }
                // The game starts only after a code-0 allowance reply; any other code shows the
                // server message instead.
                startGame()
            } else {
                BambooApplication.mMessageUtils.showMessage(context, obj.msg)
            }
        } else if (requestCode == FINDINTRUDER) {
            val obj = result as BaseBean
            if (obj.code == 0) {
                // Only the round-start reply resets the clock; the scoring reply leaves it alone.
                if (strScore == "0") {
                    lStartTimeMillions = System.currentTimeMillis()
                    findViewById<TextView>(R.id.tvSecondCountDown).text = "0.0"
                }
                val intruderQuestionBean =
                    JSONObject.parseObject(
                        obj.data,
                        IntruderQuestionBean::class.java
                    )
                // A comma list such as "x,y" becomes [x, y]; a one-character answer becomes a
                // single-element list.
                answerArray = if (intruderQuestionBean.answer.length > 1) {
                    arrayListOf<String>().apply {
                        addAll(intruderQuestionBean.answer.split(","))
                    }
                } else {
                    arrayListOf(intruderQuestionBean.answer)
                }
                answerArrayBKP.clear()
                answerArrayBKP.addAll(answerArray)
                questionArray.removeAll(questionArray)
                // Each remaining cell gets the title, so with 2 answers there are 148 titles plus
                // 2 answers, filling all 150 cells.
                questionArray = arrayListOf<String>().apply {
                    (1..(iColumnCount * iRowCount - answerArray.size)).map {
                        add(intruderQuestionBean.title)
                    }
                }

                answerArray.map {
                    questionArray.add(it)
                }
                // Only the round-start reply loads the grid, enables taps, switches the button to
                // its stop label and starts the timer.
                if (strScore == "0"){
                    Collections.shuffle(questionArray)
                    mIntruderAdapter.removeTemp()
                    mIntruderAdapter.addDataList(questionArray)
                    mIntruderAdapter.setIsDone(false)
                    mIntruderAdapter.refreshData()
                    bIsStart = true
                    findViewById<TextView>(R.id.tvStart).text = "结束"
                    startCountDown()
                }
            } else {
                // A failed FINDINTRUDER shows the server message with a confirm button, with this
                // activity passed as the listener.
                BambooApplication.mMessageUtils.showMessage(
                    context,
                    obj.msg,
                    "确定",
                    this
                )
            }
        }
    }

    /**
     * Puts a 1 dp gap to the left, right and bottom of each cell, and none above.
     */
    class MyItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            itemPosition: Int,
            parent: RecyclerView
        ) {
            outRect.set(
                UIUtils.dp2px(1f).toInt(),
                0,
                UIUtils.dp2px(1f).toInt(),
                UIUtils.dp2px(1f).toInt()
            )
        }
    }

}
