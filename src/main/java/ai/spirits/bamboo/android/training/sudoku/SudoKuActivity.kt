/*
 * Runs a timed 9x9 sudoku round in a RecyclerView grid. Tapping start sends CHECK_CAN_TRAIN
 * through request; a reply with code 0 updates the attempts label and coin count, then sends
 * FINDSUDOKU, whose success fills the adapter with a puzzle from SudoKuGenerator and calls
 * startGame to run a tenth-of-a-second timer. When the adapter's Handler gets message 0, the timer
 * stops, the success view shows the time, and FINDSUDOKU commits that time. The number pad sets
 * the adapter's current digit and highlights one key through setNumberSelect. iTimerScore is
 * shared by the timer, the score commit and the success view.
 */
package ai.spirits.bamboo.android.training.sudoku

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

import com.cyralor.core.utils.UIUtils

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SudoKuActivity : BambooActivity(), TrainingInterface {

    /**
     * Request codes passed to request and matched again in doInBackground and onSuccess:
     * FINDSUDOKU commits a score and then loads a puzzle, and CHECK_CAN_TRAIN asks how many
     * attempts are left.
     */
    val FINDSUDOKU: Int = 1000
    val CHECK_CAN_TRAIN: Int = 1001

    /**
     * Difficulty from the "Difficult" extra, "0" if the extra is absent. It prefixes the title, is
     * sent with each score commit and goes through toInt() for the generator, so it must parse as
     * an Int when a puzzle is built.
     */
    var strLevel: String ="0"

    /**
     * Elapsed time in tenths of a second. The timer adds 1 every 100 ms, and dividing by 10.0f
     * gives seconds, so 125 shows as "12.5".
     */
    var iTimerScore: Int = 0

    /**
     * Kept so that a win, a new attempt check or onDestroy can cancel the coroutine. GlobalScope
     * does not stop it when the activity ends.
     */
    private var startSudoKuTimerJob: Job? = null

    private val mSudoKuAdapter: SudoKuAdapter by lazy {  SudoKuAdapter() }

    override fun onDestroy() {
        super.onDestroy()
        // Without this cancel, the timer loop would keep running on the main thread and writing to
        // this activity's views after destruction.
        startSudoKuTimerJob?.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sudoku)

        if (intent.hasExtra("Difficult"))
        {
            strLevel= java.lang.String.valueOf(intent.getStringExtra("Difficult"))
        }

        initView()


        // A fixed board of 81 comma-separated values, shown before the first game. With the
        // 9-column layout it fills nine rows left to right, one Int per cell, and a non-numeric
        // piece would throw in toInt().
        val strDataList =
            ("7,8,0,0,0,9,0,3,0,9,0,0,0,3,0,2,0,7,0,0," +
                    "0,7,2,0,0,1,0,0,0,7,0,0,6,0,0,3,0,2,3,0," +
                    "0,0,8,9,0,1,0,0,2,0,0,7,0,0,0,4,0,0,6,7," +
                    "0,0,0,8,0,9,0,5,0,0,0,2,0,7,0,9,0,0,0,6,8")
                .trim()
                .toString();

        var listData: List<String> = strDataList.split(",");
        var iDataList: ArrayList<Int> = ArrayList<Int>()

        for (s in listData) {
            iDataList.add(s.toInt())
        }

        mSudoKuAdapter.addDataList(iDataList)

    }

    fun initView() {
        // Shows the global coin balance at open; the CHECK_CAN_TRAIN reply refreshes it later.
        findViewById<TextView>(R.id.tvCoin).text = BambooApplication.fStudyCoin.toString()
        findViewById<ImageView>(R.id.ivGoBackASK).setOnClickListener {
            finish()

        }
        findViewById<TextView>(R.id.tvStart).setOnClickListener {
            // Start does not begin the game directly; the attempt check has to succeed first.
            request(CHECK_CAN_TRAIN)
        }

        findViewById<TextView>(R.id.tvTrainingName).text = "$strLevel" + "段"
        if (getIntent().hasExtra("Rule")) {
            var rule: RuleBean
            rule = getIntent().getSerializableExtra("Rule") as RuleBean
            // The cast throws if the "Rule" extra is not a RuleBean.
            findViewById<TextView>(R.id.textView3).setText(rule.level)
        }
        // A span of 9 lays the 81 cells out as a 9x9 grid, and MyItemDecoration adds the block
        // borders.
        var gManager = GridLayoutManager(getContext(), 9)
        findViewById<RecyclerView>(R.id.rlvSudoKu).layoutManager = gManager;
        findViewById<RecyclerView>(R.id.rlvSudoKu).addItemDecoration(MyItemDecoration())
        findViewById<RecyclerView>(R.id.rlvSudoKu).adapter = mSudoKuAdapter

        // Only what == 0 is acted on. The code treats it as a win, and other message codes do
        // nothing here.
        mSudoKuAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)

                if (msg.what == 0) {
                    // Stopping first freezes iTimerScore, so the success view and the commit below
                    // use the same value.
                    startSudoKuTimerJob?.cancel()

                    showSuccessView(
                        strLevel + "段数独",
                        (iTimerScore / 10.0f).toString(),
                        getContext(),
                        object : ConformCallback {
                            // Closing brings back the start button and hides the number pad, so
                            // the next round has to pass the attempt check again.
                            override fun viewClosed() {
                                findViewById<TextView>(R.id.tvStart).visibility = View.VISIBLE
                                findViewById<ConstraintLayout>(R.id.clOperator).visibility = View.GONE
                                super.viewClosed()
                            }

                            override fun shareToPYQ(uri: String) {

                                // The share choice comes back as a message, and 1 or 2 selects the
                                // boolean passed to WXUtils. getContext()!! throws if the context
                                // is null.
                                BambooApplication.mMessageUtils.ShowShareView(
                                    getContext(),
                                    this@SudoKuActivity,
                                    object : Handler() {
                                        override fun handleMessage(msg: Message) {
                                            super.handleMessage(msg)
                                            when (msg.what) {
                                                1 -> {
                                                    //分享到朋友圈  1为朋友圈2为分享到好友
                                                    WXUtils.weixinShare(
                                                        getContext()!!,
                                                        uri,
                                                        true
                                                    )
                                                }
                                                2 -> {
                                                    WXUtils.weixinShare(
                                                        getContext()!!,
                                                        uri,
                                                        false
                                                    )
                                                }

                                            }

                                        }
                                    })
                                // The start button comes back as soon as the share sheet is
                                // requested, without waiting for a choice.
                                findViewById<TextView>(R.id.tvStart).visibility = View.VISIBLE
                                findViewById<ConstraintLayout>(R.id.clOperator).visibility =
                                    View.GONE

                            }

                        },
                        "",
                    )

                    // Commits the frozen time with the level. Its success then builds and starts a
                    // new round while the success view is still open.
                    request(FINDSUDOKU)
                }
            }

        })

        // Each pad key highlights itself and sets the adapter's current digit. The delete key uses
        // 0 for both calls.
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
            setNumberSelect(0)
            mSudoKuAdapter.setAnswerNumber(0)
        }
    }

    /**
     * Hides all ten borders before showing one, so exactly one key looks selected. 0 means the
     * delete key, and any value outside 0..9 falls back to the 1 key. A new animator is inflated
     * on each call and bound to the border that was shown.
     */
    fun setNumberSelect(viewIndex: Int) {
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

        var vTarget: View = when (viewIndex) {
            0 -> {
                findViewById<View>(R.id.vNumberDeleteBorder)
            }
            1 -> {
                findViewById<View>(R.id.vNumber1Border)
            }
            2 -> {
                findViewById<View>(R.id.vNumber2Border)
            }
            3 -> {
                findViewById<View>(R.id.vNumber3Border)
            }
            4 -> {
                findViewById<View>(R.id.vNumber4Border)
            }
            5 -> {
                findViewById<View>(R.id.vNumber5Border)
            }
            6 -> {
                findViewById<View>(R.id.vNumber6Border)
            }
            7 -> {
                findViewById<View>(R.id.vNumber7Border)
            }
            8 -> {
                findViewById<View>(R.id.vNumber8Border)
            }
            9 -> {
                findViewById<View>(R.id.vNumber9Border)
            }
            else -> {
                findViewById<View>(R.id.vNumber1Border)
            }
        }

        vTarget.visibility = View.VISIBLE

        var oa =
            AnimatorInflater.loadAnimator(getContext(), R.animator.color_select_animation)
        oa.setTarget(vTarget)
        oa.start()
    }

    fun startGame() {
        // Resetting here makes each round's time start from 0.0. The start button is hidden and
        // the pad is shown.
        iTimerScore = 0
        findViewById<TextView>(R.id.tvStart).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.clOperator).visibility = View.VISIBLE
        // Launched lazily and started on the next line, so the job is stored before the timer body
        // runs. Dispatchers.Main lets the loop set the label directly.
        startSudoKuTimerJob =
            GlobalScope.launch(Dispatchers.Main, CoroutineStart.LAZY) {
                startSudoKuTimer()
            }
        startSudoKuTimerJob?.start()
    }

    suspend fun startSudoKuTimer() {
        // Each pass adds one tenth, updates the label and waits 100 ms, so the label reads 0.1,
        // 0.2 and so on. The loop ends only when the job is cancelled, which takes effect inside
        // delay.
        while (true) {
            iTimerScore++
            findViewById<TextView>(R.id.tvSecondCountDown).text = (iTimerScore / 10.0f).toString()
            delay(100)
        }
    }

    override fun doInBackground(requsetCode: Int): Any? {
        if (requsetCode == FINDSUDOKU) {

            // Sends the level and the time in seconds. When this comes from the start button the
            // time is 0, because onSuccess resets it just before.
            return BambooAction.get(getContext()).TrainingScoreConmmit(
                TrainingType.sudoKu,
                strLevel,
                (iTimerScore / 10.0f).toString()
            )
        } else if (requsetCode == CHECK_CAN_TRAIN) {
            return BambooAction.get(getContext()).CheckFeeCount(TrainingType.sudoKu)

        }
        // Any other request code yields null.
        return null

    }

    override fun onSuccess(requestCode: Int, o: Any?) {
        super.onSuccess(requestCode, o)
        if (requestCode == FINDSUDOKU) {

            var bean = o as BaseBean

            // A fresh puzzle for the level is copied element by element from the IntArray into an
            // ArrayList for the adapter.
            val iDataList: IntArray = SudoKuGenerator.createSudoku(strLevel.toInt())
            var list: ArrayList<Int> = ArrayList<Int>()
            for (i in iDataList) {
                list.add(i)
            }
            mSudoKuAdapter.addDataList(list)
            startGame()
        } else if (requestCode == CHECK_CAN_TRAIN) {
            var bean = o as BaseBean
            // A nonzero code means the check failed: the message is shown and no game starts.
            if (bean.code != 0) {
                BambooApplication.mMessageUtils.showMessage(getContext(), bean.msg)
            } else {

                // Data containing "-" means no attempts remain, and the rest, once "-" is removed,
                // becomes the coin balance. For example, "-12.5" sets fStudyCoin to 12.5.
                // Otherwise data is the remaining count and goes into the label as-is.
                if (bean.data?.contains("-") == true) {

                    findViewById<TextView>(R.id.tvTrainCountLeft).post {
                        findViewById<TextView>(R.id.tvTrainCountLeft).text = "今日剩余0次"
                    }
                    val daShang = bean.data?.replace("-", "")
                    if (daShang != null) {
                        BambooApplication.fStudyCoin = daShang.toFloat()
                    }
                } else {
                    findViewById<TextView>(R.id.tvTrainCountLeft).post {
                        findViewById<TextView>(R.id.tvTrainCountLeft).text = "今日剩余" + bean.data + "次"
                    }
                }
                // The balance label is rewritten whether or not it changed above.
                findViewById<TextView>(R.id.tvCoin).post {
                    findViewById<TextView>(R.id.tvCoin).text =
                        BambooApplication.fStudyCoin.toString()
                }


                // Starting a game also goes through FINDSUDOKU. The round a win started unseen is
                // stopped first, so this commit sends 0 and only one timer runs.
                startSudoKuTimerJob?.cancel()
                iTimerScore = 0
                request(FINDSUDOKU)
            }

        }
    }

    /**
     * Draws 1 dp grid lines as item offsets. Each value goes to the outRect side it is passed in
     * as, not the side its variable name suggests.
     */
    class MyItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            itemPosition: Int,
            parent: RecyclerView
        ) {
            // Example with position 27: 28 % 9 == 1, so the fourth argument (bottom) is 0, while
            // margin1 makes the first argument (left) 1 dp, and 27 in 27..35 gives a top offset.
            // Position 80: 81 % 3 == 0 gives a right offset, and 72..80 gives a bottom offset.
            val left = if (itemPosition in 72..80) UIUtils.dp2px(1f).toInt() else 0
            val margin = (itemPosition + 1) % 3 == 0
            val margin1 = (itemPosition + 1) % 9 == 1
            val right = if (margin1) UIUtils.dp2px(1f).toInt() else 0
            val bottom = if (margin) UIUtils.dp2px(1f).toInt() else 0
            val top =
                if (
                    (itemPosition in 0..8) ||
                    (27..35).contains(itemPosition) ||
                    (54..62).contains(itemPosition)
                ) {
                    UIUtils.dp2px(1f).toInt()
                } else {
                    0
                }

            // Rect.set takes left, top, right, bottom. So the first column gets a left offset,
            // every third column a right one, rows 0, 3 and 6 a top one, and the last row a bottom
            // one.
            outRect.set(right, top, bottom, left)
        }
    }

}
