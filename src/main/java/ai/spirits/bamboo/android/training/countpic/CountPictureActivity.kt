/*
 * Runs a picture-counting drill on a 6-column grid of 48 randomly drawn images, where the user
 * types how many times each of three sample images appears. A GETTRAININGDATA request both submits
 * strScore with the difficulty and returns the image URL list for the next round. The start button
 * first sends CHECK_CAN_TRAIN; only a zero reply code leads to startGame. startGame then builds
 * the grid and starts a 100 ms timer that shows elapsed seconds. Each edit of an answer field runs
 * checkAnswer. A full match stops the timer, stores the shown time as strScore and fetches the
 * next image list.
 */
package ai.spirits.bamboo.android.training.countpic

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
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cyralor.core.utils.UIUtils

import java.io.IOException
import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask

import kotlin.random.Random

class CountPictureActivity : BambooActivity(), TrainingInterface {
    /**
     * Task of the current round, kept so finishCountDown can cancel it before the timer itself is
     * cancelled.
     */
    var countDownTask: TimerTask? = null

    /**
     * Cancelling the timer here stops ticks from updating views after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
        timer.purge()
    }

    var mGridLayoutManager: GridLayoutManager? = null
    /**
     * Request codes passed to request and received back in doInBackground and onSuccess.
     */
    val GETTRAININGDATA = 1000
    val CHECK_CAN_TRAIN = 1001
    /**
     * Stays "0" until a round is solved; onSuccess redraws the grid only while it is "0".
     */
    var strScore = "0"
    var strDifficult = "1"// 难度
    var arrOriImg = mutableListOf<String>()
    var imgArray: ArrayList<String> = arrayListOf()
    var resultMap = HashMap<Int, Int>() // 48张图内每个类型的图有几个key = index value = 个数
    var answerMapResultIndex = HashMap<Int, Int>() // 答案是哪个图 key = 第几个答案 value = 是判定结果的第几个
    private val mCountImageAdapter: CountImageAdapter by lazy {
        CountImageAdapter()
    }
    /**
     * Set at each countdown start and reset to 0 by finishCountDown.
     */
    var lStartTimeMillions: Long = System.currentTimeMillis()
    /**
     * Replaced in startCountDown, because a cancelled Timer cannot schedule new tasks.
     */
    var timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_count_image)
        var strTemp = ""
        // Without a "Difficult" extra no data is fetched, so arrOriImg stays empty until a later
        // fetch.
        if (intent.hasExtra("Difficult")) {
            strTemp = intent.getStringExtra("Difficult").toString()
            strDifficult = when (strTemp) {
                "初级" -> "1"
                "中级" -> "2"
                "高级" -> "3"
                else -> "1"
            }
            showProgressBubble(context)
            request(GETTRAININGDATA)
        }
        initView()
    }

    /**
     * Result is handed to onSuccess with the same code; any other code yields null.
     */
    override fun doInBackground(requsetCode: Int): Any? {
        if (requsetCode == CHECK_CAN_TRAIN) {
            return BambooAction.get(context).CheckFeeCount(TrainingType.countImg)
        } else if (requsetCode == GETTRAININGDATA) {
            // Sends the current score with the difficulty; the reply's data is read as the image
            // list.
            return BambooAction.get(context).TrainingScoreConmmit(TrainingType.countImg, strDifficult, strScore)
        }
        return null
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        hideProgressBubble()
        if (requestCode == CHECK_CAN_TRAIN) {
            val baseBean = result as BaseBean
            if (baseBean.code == 0) {
                // A dash in data means no tries are left today; the text without dashes becomes
                // the coin balance, so "-12.5" shows 0 tries left and sets 12.5 coins.
                if (baseBean.data != null && baseBean.data!!.contains("-")) {
                    findViewById<TextView>(R.id.tvTrainCountLeft).post {
                        findViewById<TextView>(R.id.tvTrainCountLeft).text = "今日剩余0次"
                    }
                    if (baseBean.data != null) {
                        val strNum = baseBean.data!!.replace("-", "")
                        BambooApplication.fStudyCoin = strNum.toFloat()
                    }
                } else {
                    findViewById<TextView>(R.id.tvTrainCountLeft).post {
                        findViewById<TextView>(R.id.tvTrainCountLeft).text = "今日剩余${baseBean.data}次"
                    }
                }
                findViewById<TextView>(R.id.tvCoin).post {
                    findViewById<TextView>(R.id.tvCoin).text = BambooApplication.fStudyCoin.toString()
                }
                // Reached for both the dash and plain replies, so a round starts whenever code is
                // 0.
                startGame()
            } else {
                BambooApplication.mMessageUtils.showMessage(context, baseBean.msg)
            }
        } else if (requestCode == GETTRAININGDATA) {
            val baseBean = result as BaseBean
            if (baseBean.code == 0) {
                arrOriImg.clear()
                // Replaces the list object rather than refilling it, so the clear above has no
                // effect on the new data.
                arrOriImg = JSONObject.parseArray(baseBean.data, String::class.java)
                // The first fetch (score "0") draws the grid at once; after a solved round the new
                // list waits until the next start.
                if (strScore == "0") refreshScreen()
            } else {
                BambooApplication.mMessageUtils.showMessage(context, baseBean.msg, "确定", this)
            }
        }
    }

    fun initView() {
        // Assumes the launching intent carries a RuleBean under "Rule"; a missing extra fails the
        // cast.
        val mRule = intent.getSerializableExtra("Rule") as RuleBean
        findViewById<TextView>(R.id.textView3).text = mRule.level
        findViewById<TextView>(R.id.tvCoin).text = BambooApplication.fStudyCoin.toString()
        findViewById<TextView>(R.id.tvGotoVideo).setOnClickListener {
            startActivity(Intent(context, VideoListActivity::class.java))
        }
        findViewById<ImageView>(R.id.ivGoBackACI).setOnClickListener {
            finish()
        }
        // Six columns, so the 48 drawn images fill eight rows.
        mGridLayoutManager = GridLayoutManager(this, 6)
        findViewById<RecyclerView>(R.id.rlvCountImage).layoutManager = mGridLayoutManager
        findViewById<RecyclerView>(R.id.rlvCountImage).adapter = mCountImageAdapter
        findViewById<RecyclerView>(R.id.rlvCountImage).addItemDecoration(MyItemDecoration())
        findViewById<TextView>(R.id.tvStart).setOnClickListener {
            // Starting is gated on the fee check; startGame runs only from onSuccess.
            request(CHECK_CAN_TRAIN)
        }
        when (strDifficult) {
            "1" -> {
                findViewById<TextView>(R.id.tvTrainingName).text = "初级训练"
            }
            "2" -> {
                findViewById<TextView>(R.id.tvTrainingName).text = "中级训练"
            }
            "3" -> {
                findViewById<TextView>(R.id.tvTrainingName).text = "高级训练"
            }
            else -> {
            }
        }
        // All three fields re-check on every edit, so the round ends as soon as the last correct
        // digit is typed.
        findViewById<EditText>(R.id.etAnswerOne).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                checkAnswer()
            }

        })
        findViewById<EditText>(R.id.etAnswerTwo).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                checkAnswer()
            }

        })
        findViewById<EditText>(R.id.etAnswerThree).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                checkAnswer()
            }

        })
    }

    /**
     * Compares each typed text with the count of the image chosen for that slot, via
     * answerMapResultIndex then resultMap. startGame's setText("") also triggers this, but empty
     * text never equals a count, so it does not end the round.
     */
    fun checkAnswer() {
        if (findViewById<EditText>(R.id.etAnswerOne).text.toString() == resultMap[answerMapResultIndex[0]].toString()
                && findViewById<EditText>(R.id.etAnswerTwo).text.toString() == resultMap[answerMapResultIndex[1]].toString()
                && findViewById<EditText>(R.id.etAnswerThree).text.toString() == resultMap[answerMapResultIndex[2]].toString()) {
            //正确，显示
            finishCountDown()
            findViewById<TextView>(R.id.tvStart).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clAnswerContent).visibility = View.GONE
            // The score is the elapsed time shown on screen in seconds with one decimal, for
            // example "12.3". After this the score is no longer "0", so later fetches do not
            // redraw the grid. The reply is the image list of the next round, so closing or
            // sharing the result sends nothing more.
            strScore = findViewById<TextView>(R.id.tvSecondCountDown).text.toString()
            request(GETTRAININGDATA)
            // Shows the same elapsed-time text that was just stored as the score.
            showSuccessView("数图形", findViewById<TextView>(R.id.tvSecondCountDown).text.toString(), this@CountPictureActivity, object : ConformCallback {
                override fun viewClosed() {
                    super.viewClosed()
                }

                override fun shareToPYQ(uri: String) {
                    BambooApplication.mMessageUtils.ShowShareView(context, this@CountPictureActivity, object : Handler() {
                        override fun handleMessage(msg: Message) {
                            super.handleMessage(msg)
                            when (msg.what) {
                                1 -> WXUtils.weixinShare(context!!, uri, true)
                                2 -> WXUtils.weixinShare(context!!, uri, false)
                            }
                        }
                    })
                }
            })
        }
    }

    /**
     * Builds one round from arrOriImg: counts per image, the shuffled grid and three distinct
     * answer images.
     */
    fun refreshScreen() {
        resultMap.clear()
        imgArray.clear()
        answerMapResultIndex.clear()
        // Three distinct answer images are needed, so a shorter list triggers a fresh fetch with
        // the score reset to "0", which redraws when it arrives.
        if (arrOriImg.size < 3) {
            showProgressBubble(context)
            strScore = "0"
            request(GETTRAININGDATA)
            return
        }
        // Every image index starts at 0, so images never drawn still have an entry and can be
        // asked about with answer 0.
        for (i in 0 until arrOriImg.size) {
            resultMap[i] = 0
        }
        var i = 0
        // Runs 16 * 3 = 48 times, drawing with replacement; with 5 images the counts could be 10,
        // 8, 12, 9, 9, always summing to 48.
        do {
            i++
            // 随机出一个数字
            val nextInt: Int = Random.nextInt(arrOriImg.size)
            resultMap[nextInt] = resultMap[nextInt]!! + 1
            imgArray.add(arrOriImg[nextInt])
        } while (i < 16 * 3)
        // 将48张图打散
        imgArray.shuffle()
        mCountImageAdapter.addDataList(imgArray)
        var indexA = 0
        do {
            // resultMap has one key per image, so this picks any image index; since the list has
            // at least 3, the loop ends.
            val randomResult = (0 until resultMap.size).random(Random.Default)
            if (!answerMapResultIndex.values.contains(randomResult)) {
                answerMapResultIndex[indexA] = randomResult
                indexA++
            }
        } while (answerMapResultIndex.size < 3)
        // Caching is switched off, so each sample image is loaded again every round.
        if (answerMapResultIndex[0] != null) {
            Glide.with(context).load(arrOriImg[answerMapResultIndex[0]!!]).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(findViewById<ImageView>(R.id.ivAnswerOne))
        }
        if (answerMapResultIndex[1] != null) {
            Glide.with(context).load(arrOriImg[answerMapResultIndex[1]!!]).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(findViewById<ImageView>(R.id.ivAnswerTwo))
        }
        if (answerMapResultIndex[2] != null) {
            Glide.with(context).load(arrOriImg[answerMapResultIndex[2]!!]).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(findViewById<ImageView>(R.id.ivAnswerThree))
        }
        for ((index, count) in resultMap) {
            Log.i("数图形", "第${index}个图有${count}个")
        }
        for ((index, count) in answerMapResultIndex) {
            Log.i("数图形", "第${index}个图的index是${count}")
        }
    }

    /**
     * Counts upward, not down; the task measures from its own local start time, not from the
     * shared field.
     */
    fun startCountDown() {
        val lRoundStart = System.currentTimeMillis()
        lStartTimeMillions = lRoundStart
        countDownTask = object : TimerTask() {
            override fun run() {
                try {
                    val temp = (System.currentTimeMillis() - lRoundStart).toFloat() / 1000
                    // At 100 s the round is abandoned: the timer stops and the start button
                    // returns with no score sent.
                    if (temp >= 100) {
                        finishCountDown()
                        runOnUiThread {
                            BambooApplication.mMessageUtils.showMessage(context, "您已超时，请重新开始")
                            findViewById<TextView>(R.id.tvStart).visibility = View.VISIBLE
                            findViewById<ConstraintLayout>(R.id.clAnswerContent).visibility = View.GONE
                        }
                    } else {
                        // One decimal, so 12.34 s elapsed shows "12.3"; this text later becomes
                        // the score.
                        val df = DecimalFormat("0.0")
                        runOnUiThread { findViewById<TextView>(R.id.tvSecondCountDown).text = df.format(temp) }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        // Stops any previous timer so two tasks never tick at once.
        timer.cancel()
        timer = Timer()
        timer.schedule(countDownTask, 0, 100)
    }

    /**
     * Can be called from the timer thread on timeout, which is why the text change is posted to
     * the view.
     */
    fun finishCountDown() {
        countDownTask?.cancel()
        timer.cancel()
        timer.purge()
        lStartTimeMillions = 0
        findViewById<TextView>(R.id.tvStart).post {
            findViewById<TextView>(R.id.tvStart).text = "开始"
        }
    }

    /**
     * Requires arrOriImg to be filled by an earlier GETTRAININGDATA reply; otherwise refreshScreen
     * fetches instead of drawing.
     */
    fun startGame() {
        refreshScreen()
        // Clears old answers before the new round so stale text cannot match the new counts.
        findViewById<EditText>(R.id.etAnswerOne).setText("")
        findViewById<EditText>(R.id.etAnswerTwo).setText("")
        findViewById<EditText>(R.id.etAnswerThree).setText("")
        findViewById<TextView>(R.id.tvStart).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.clAnswerContent).visibility = View.VISIBLE
        startCountDown()
    }

    /**
     * Leaves 1 dp on each side and 2 dp below every cell, giving 2 dp between neighbouring
     * columns.
     */
    class MyItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
            outRect.set(UIUtils.dp2px(1.0f).toInt(), 0, UIUtils.dp2px(1.0f).toInt(), UIUtils.dp2px(2.0f).toInt())
        }
    }
}
