/*
 * Runs a timed six-by-six sudoku training round. Tapping start asks the server whether a play is
 * left today, and a code 0 reply leads to a FINDSUDOKU request whose success builds a board in the
 * adapter and starts a tenths-of-a-second timer coroutine. Number buttons highlight their border
 * and pass the chosen digit to the adapter, with 0 used for delete. When the adapter's handler
 * gets what 0, the timer stops, the success view opens and the finished time is committed; that
 * commit's success already builds and starts the next round. strLevel and iTimerScore are shared
 * by the UI, the timer and both requests.
 */
package ai.spirits.bamboo.android.training.anothersudoku

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.RuleBean
import ai.spirits.bamboo.android.training.ConformCallback
import ai.spirits.bamboo.android.training.TrainingInterface
import ai.spirits.bamboo.android.training.TrainingType
import ai.spirits.bamboo.android.utils.WXUtils
import android.animation.AnimatorInflater
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyralor.core.async.TokenException
import com.cyralor.core.utils.UIUtils
import java.io.IOException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AnotherSudoKuActivity : BambooActivity(), TrainingInterface {

    /**
     * Request code whose call commits the level and time; its success is also what generates and
     * starts a new board.
     */
    val FINDSUDOKU = 1000
    /**
     * Request code for the check on remaining daily plays; a code 0 reply leads on to FINDSUDOKU.
     */
    val CHECK_CAN_TRAIN = 1001

    /**
     * Set in startGame, and cancelled on a win, before each new round and in onDestroy.
     */
    private var startSudoKuTimerJob: Job? = null
    /**
     * Elapsed time in tenths of a second; every display and commit divides by 10, so 125 shows as
     * "12.5".
     */
    var iTimerScore = 0

    /**
     * Level from the "Difficult" extra; onCreate calls toInt on it, so it must hold an integer,
     * and it prefixes the title and success text.
     */
    var strLevel = "0"

    private val mSudoKuAdapter by lazy { AnotherSudoKuAdapter() }

    override fun showSuccessView(
            level: String,
            timer: String,
            mContext: Context,
            callback: ConformCallback,
            proficiency: String
    ) {
        // The qualified super call runs the TrainingInterface default body unchanged.
        super<TrainingInterface>.showSuccessView(level, timer, mContext, callback, proficiency)
    }

    private val boardList = ArrayList<BoardFromToBean>()

    override fun onDestroy() {
        super.onDestroy()
        // GlobalScope jobs are not tied to the activity, so without this the timer loop would keep
        // writing to this activity's views after it is destroyed.
        startSudoKuTimerJob?.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_another_sudoku)
        if (intent.hasExtra("Difficult")) {
            strLevel = intent!!.getStringExtra("Difficult").toString()
        }
        initView()
        mSudoKuAdapter.initLevel(strLevel.toInt())
    }

    fun initView() {
        findViewById<TextView>(R.id.tvCoin).text =
                BambooApplication.fStudyCoin.toString()
        findViewById<ImageView>(R.id.ivGoBackASK).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvStart).setOnClickListener { request(CHECK_CAN_TRAIN) }

        // Six columns give a 6x6 board, matching the 36 positions MyItemDecoration handles.
        val gridLayoutManager = GridLayoutManager(getContext(), 6)
        findViewById<RecyclerView>(R.id.rlvSudoKu).layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.rlvSudoKu).adapter = mSudoKuAdapter
        // Built on the main thread with the no-argument constructor, so it uses that thread's
        // looper; only what 0 is acted on.
        mSudoKuAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (msg.what == 0) {
                    // The timer is cancelled but iTimerScore is not reset, so the FINDSUDOKU
                    // commit below sends the finished time.
                    startSudoKuTimerJob?.cancel()
                    // Time is shown as seconds with one decimal, e.g. 87 ticks gives "8.7"; the
                    // trailing "" is the proficiency argument.
                    showSuccessView(strLevel + "段数独", (iTimerScore.toFloat() / 10f).toString(), getContext(), object : ConformCallback {
                        override fun shareToPYQ(uri: String) {
                            BambooApplication.mMessageUtils.ShowShareView(
                                    getContext(),
                                    this@AnotherSudoKuActivity,
                                    object : Handler() {
                                        override fun handleMessage(msg: Message) {
                                            super.handleMessage(msg)
                                            when (msg.what) {
                                                // what 1 shares with true, what 2 with false; other
                                                // codes do nothing.
                                                1 -> WXUtils.weixinShare(
                                                        getContext()!!,
                                                        uri,
                                                        true
                                                )
                                                2 -> WXUtils.weixinShare(
                                                        getContext()!!,
                                                        uri,
                                                        false
                                                )
                                            }
                                        }
                                    }
                            )
                            // After sharing, the start button returns and the number panel hides,
                            // the same as when the view is closed.
                            findViewById<TextView>(R.id.tvStart).visibility =
                                    View.VISIBLE
                            findViewById<ConstraintLayout>(R.id.clOperator).visibility =
                                    View.GONE
                        }

                        override fun viewClosed() {
                            findViewById<TextView>(R.id.tvStart).visibility =
                                    View.VISIBLE
                            findViewById<ConstraintLayout>(R.id.clOperator).visibility =
                                    View.GONE
                            super.viewClosed()
                        }
                    }, "")
                    // Sent while the success view is still open, so its success already generates
                    // the next board and restarts the timer behind that view.
                    request(FINDSUDOKU)
                }
            }
        })


        // Each digit button highlights its own border and passes the same digit to the adapter.
        findViewById<RelativeLayout>(R.id.vNumber1).setOnClickListener {
            setNumberSelect(1)
            mSudoKuAdapter.setAnswerNumber(1)
        }

        findViewById<RelativeLayout>(R.id.vNumber2).setOnClickListener {
            setNumberSelect(2)
            mSudoKuAdapter.setAnswerNumber(2)
        }

        findViewById<RelativeLayout>(R.id.vNumber3).setOnClickListener {
            setNumberSelect(3)
            mSudoKuAdapter.setAnswerNumber(3)
        }

        findViewById<RelativeLayout>(R.id.vNumber4).setOnClickListener {
            setNumberSelect(4)
            mSudoKuAdapter.setAnswerNumber(4)
        }

        findViewById<RelativeLayout>(R.id.vNumber5).setOnClickListener {
            setNumberSelect(5)
            mSudoKuAdapter.setAnswerNumber(5)
        }

        findViewById<RelativeLayout>(R.id.vNumber6).setOnClickListener {
            setNumberSelect(6)
            mSudoKuAdapter.setAnswerNumber(6)
        }

        findViewById<RelativeLayout>(R.id.vNumber7).setOnClickListener {
            setNumberSelect(7)
            mSudoKuAdapter.setAnswerNumber(7)
        }

        findViewById<RelativeLayout>(R.id.vNumber8).setOnClickListener {
            setNumberSelect(8)
            mSudoKuAdapter.setAnswerNumber(8)
        }

        findViewById<RelativeLayout>(R.id.vNumber9).setOnClickListener {
            setNumberSelect(9)
            mSudoKuAdapter.setAnswerNumber(9)
        }

        findViewById<RelativeLayout>(R.id.vNumberDelete).setOnClickListener {
            // 0 stands for delete in both setNumberSelect and the adapter call.
            setNumberSelect(0)
            mSudoKuAdapter.setAnswerNumber(0)
        }

        updateView()
    }

    fun updateView() {
        // Rule text comes from the RuleBean passed as the "Rule" extra.
        val rule = intent.getSerializableExtra("Rule") as RuleBean
        // Redrawn so a board list set in onSuccess is drawn on the grid lines.
        findViewById<GridLineWidget>(R.id.gridLineView).invalidate()
        mSudoKuAdapter.notifyDataSetChanged()
        findViewById<TextView>(R.id.tvTrainingName).text = strLevel + "段"
        // An empty boardList from the adapter picks the first title suffix and rule.level1; a
        // non-empty one picks the second suffix and rule.level2.
        if (mSudoKuAdapter.boardList.isEmpty()) {
            findViewById<TextView>(R.id.tvTrainingName).text =
                    findViewById<TextView>(R.id.tvTrainingName).text.toString() + "对角线数独"
            findViewById<TextView>(R.id.textView3).text = "${rule.level}${rule.level1}"
        } else {
            findViewById<TextView>(R.id.tvTrainingName).text =
                    findViewById<TextView>(R.id.tvTrainingName).text.toString() + "挡板数独"
            findViewById<TextView>(R.id.textView3).text = "${rule.level}${rule.level2}"
        }
    }

    fun setNumberSelect(viewIndex: Int) {
        // Every border is hidden first, so only the chosen one stays visible.
        findViewById<View>(R.id.vNumber1Border).visibility = View.GONE
        findViewById<View>(R.id.vNumber2Border).visibility = View.GONE
        findViewById<View>(R.id.vNumber3Border).visibility = View.GONE
        findViewById<View>(R.id.vNumber4Border).visibility = View.GONE
        findViewById<View>(R.id.vNumber5Border).visibility = View.GONE
        findViewById<View>(R.id.vNumber6Border).visibility = View.GONE
        findViewById<View>(R.id.vNumber7Border).visibility = View.GONE
        findViewById<View>(R.id.vNumber8Border).visibility = View.GONE
        findViewById<View>(R.id.vNumber9Border).visibility = View.GONE
        findViewById<View>(R.id.vNumberDeleteBorder).visibility = View.GONE

        // Values outside 0..9 fall back to the first border.
        val v = when (viewIndex) {
            1 -> findViewById<View>(R.id.vNumber1Border)
            2 -> findViewById<View>(R.id.vNumber2Border)
            3 -> findViewById<View>(R.id.vNumber3Border)
            4 -> findViewById<View>(R.id.vNumber4Border)
            5 -> findViewById<View>(R.id.vNumber5Border)
            6 -> findViewById<View>(R.id.vNumber6Border)
            7 -> findViewById<View>(R.id.vNumber7Border)
            8 -> findViewById<View>(R.id.vNumber8Border)
            9 -> findViewById<View>(R.id.vNumber9Border)
            0 -> findViewById<View>(R.id.vNumberDeleteBorder)
            else -> findViewById<View>(R.id.vNumber1Border)
        }
        v.visibility = View.VISIBLE
        // Plays the color_select_animation animator on the newly shown border on each tap.
        val animator = AnimatorInflater.loadAnimator(
                getContext(),
                R.animator.color_select_animation
        )
        animator.setTarget(v)
        animator.start()
    }

    fun startGame() {
        // Reset before launching, so the first tick shows 0.1.
        iTimerScore = 0
        findViewById<TextView>(R.id.tvStart).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.clOperator).visibility = View.VISIBLE

        // Launched LAZY and started on the next line; running on Dispatchers.Main lets the loop
        // write the TextView directly.
        startSudoKuTimerJob = GlobalScope.launch(Dispatchers.Main, CoroutineStart.LAZY) {
            startSudoKuTimer()
        }
        startSudoKuTimerJob?.start()
    }

    // Counts tenths of a second until the job is cancelled.
    suspend fun startSudoKuTimer() {
        // The loop ends only through cancellation, which delay observes.
        while (true) {
            iTimerScore++
            findViewById<TextView>(R.id.tvSecondCountDown).text =
                    (iTimerScore.toFloat() / 10f).toString()
            delay(100)
        }
    }

    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {
        // The request code picks the server call; any other code returns null.
        return if (requsetCode == FINDSUDOKU) {
            // Sends the level and the time in seconds as text, e.g. iTimerScore 0 sends "0.0".
            BambooAction.get(getContext()).TrainingScoreConmmit(
                    TrainingType.anotherSudoKu,
                    strLevel,
                    (iTimerScore.toFloat() / 10f).toString()
            )
        } else if (requsetCode == CHECK_CAN_TRAIN) {
            BambooAction.get(getContext()).CheckFeeCount(TrainingType.anotherSudoKu)
        } else {
            null
        }
    }

    override fun onSuccess(requestCode: Int, o: Any?) {
        super.onSuccess(requestCode, o)
        if (requestCode == FINDSUDOKU) {
            // On FINDSUDOKU success, a new board is built, its boardList goes to the grid lines
            // only when non-empty, then the titles refresh and the timer restarts.
            mSudoKuAdapter.GenerateSudoKu()
            if (mSudoKuAdapter.boardList.isNotEmpty()) {
                findViewById<GridLineWidget>(R.id.gridLineView).setBoardList(
                    mSudoKuAdapter.boardList
                )
            }
            updateView()
            startGame()
        } else if (requestCode == CHECK_CAN_TRAIN) {
            val baseBean = o as BaseBean
            if (baseBean.code == 0) {
                // A "-" in data means no plays are left today; the rest of the string is read as
                // the coin balance, e.g. "-12.5" becomes 12.5f.
                if (baseBean.data?.contains("-") == true) {
                    findViewById<TextView>(R.id.tvTrainCountLeft).post(Runnable {
                        findViewById<TextView>(R.id.tvTrainCountLeft).text = "今日剩余0次"
                    })
                    val strLevelTemp = baseBean.data?.replace("-", "")
                    if (strLevelTemp != null) {
                        BambooApplication.fStudyCoin = strLevelTemp.toFloat()
                    }
                } else {
                    // Otherwise data is shown as the number of plays left.
                    findViewById<TextView>(R.id.tvTrainCountLeft).post(Runnable {
                        findViewById<TextView>(R.id.tvTrainCountLeft).text =
                                "今日剩余" + baseBean.data + "次"
                    })
                }

                // Posted, so the text is set through the view's message queue after the balance
                // above may have changed.
                findViewById<TextView>(R.id.tvCoin).post(Runnable {
                    findViewById<TextView>(R.id.tvCoin).text = BambooApplication.fStudyCoin.toString()
                })
                // The round a win started unseen is stopped first, so this commit sends 0 and only
                // one timer runs.
                startSudoKuTimerJob?.cancel()
                iTimerScore = 0
                request(FINDSUDOKU)
            } else {
                // A nonzero code only shows baseBean.msg, and no round starts.
                BambooApplication.mMessageUtils.showMessage(getContext(), baseBean.msg)
            }
        }
    }

    /**
     * Spacing for a 6x6 grid of 2-row by 3-column boxes: 1dp at the left of column 0, the top of
     * rows 0, 2 and 4, the right of columns 2 and 5, and the bottom of row 5.
     */
    class MyItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
            val space = UIUtils.dp2px(1f).toInt()
            // Example: position 14 is row 2, column 2; (14+1)%6 is 3 and (14+1)%3 is 0, so it gets
            // top and right space only.
            outRect.set(
                    if ((itemPosition + 1) % 6 == 1) space else 0,
                    if (itemPosition in 0..5 || itemPosition in 12..17 || itemPosition in 24..29) space else 0,
                    if ((itemPosition + 1) % 3 == 0) space else 0,
                    if (itemPosition in 30..35) space else 0
            )
        }
    }
}
