/*
 * Runs a Schulte-table drill: the numbers 1 to n² are shuffled into an n-by-n grid, and the player
 * taps them in ascending order against a clock. The Start button first asks the backend whether a
 * session is allowed (CHECK_CAN_TRAIN); only a successful reply calls startGame, which reshuffles
 * the grid and starts a 100 ms Timer. The adapter reports each tap to a Handler as a grid
 * position, and the Handler compares the number there with iNowNumber. Finishing, stopping or
 * timing out all go through finishCountDown, which zeroes lStartTimeMillions so that any tick
 * still pending does nothing.
 */
package ai.spirits.bamboo.android.training.shuerte

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.ShuErTeItemAdapter
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.RuleBean
import ai.spirits.bamboo.android.expand.getScreenHeight
import ai.spirits.bamboo.android.expand.getScreenWidth
import ai.spirits.bamboo.android.training.ConformCallback
import ai.spirits.bamboo.android.training.TrainingInterface
import ai.spirits.bamboo.android.training.TrainingType
import ai.spirits.bamboo.android.training.videoplay.VideoListActivity
import ai.spirits.bamboo.android.utils.WXUtils
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.HapticFeedbackConstants
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyralor.core.utils.LocalStoreUtils
import com.cyralor.core.utils.UIUtils
import java.io.IOException
import java.text.DecimalFormat
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max
import kotlin.math.min

/**
 * The grid always holds iColumnCount² cells, and the same value sets the GridLayoutManager span
 * count.
 */
class ShuerTeActivity : BambooActivity(), TrainingInterface {
    /**
     * True only between startGame and finishCountDown; the Start button uses it to choose between
     * stopping and starting.
     */
    var bIsStart = false
    /**
     * The highest number tapped in order so far; 0 means no correct tap yet.
     */
    private var iNowNumber = 0
    var mGridLayoutManager:GridLayoutManager?=null
    /**
     * Request codes shared by request, doInBackground and onSuccess.
     */
    val SUBMIT_SCORE:Int=1000
    val CHECK_CAN_TRAIN:Int=1001
    private var iColumnCount=3
    private val mShuErTeItemAdapter: ShuErTeItemAdapter by lazy {
        ShuErTeItemAdapter()//item界面
    }
    var numberArr: ArrayList<Int> = ArrayList()
    var timer = Timer()
    /**
     * Start of the current run in milliseconds; finishCountDown sets it to 0, which the timer task
     * reads as "stopped".
     */
    var lStartTimeMillions=System.currentTimeMillis()
    /**
     * The elapsed-time text captured at completion, which SUBMIT_SCORE sends.
     */
    var strShuerteScore = ""


    override fun showSuccessView(
        title: String,
        time: String,
        context: Context,
        callback: ConformCallback,
        extra: String
    ) {
        // The explicit super<TrainingInterface> selects the interface's default implementation.
        super<TrainingInterface>.showSuccessView(title, time, context, callback, extra)
    }
    /**
     * Adds 3 dp of horizontal spacing on each side of every cell and none vertically.
     */
    class MyItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
            //方法里outRect的left right top bottom 就是设置padding值 单位是像素 记得转换 不是dp
            outRect.set(UIUtils.dp2px(3f).toInt(), 0, UIUtils.dp2px(3f).toInt(), 0)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the ticks so that no timer task updates views after the activity is gone.
        timer.cancel()
        timer.purge()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // newConfig reports its size in dp, so it is converted to pixels to match the values that
        // onCreate passes.
        reSizeRlv(
            UIUtils.dp2px(newConfig.screenWidthDp.toFloat()).toInt(),
            UIUtils.dp2px(newConfig.screenHeightDp.toFloat()).toInt()
        )
    }

    // Near-square screens get a grid at 80% of the width, elongated ones use the full width
    private fun reSizeRlv(width: Int, height: Int) {
        // This is integer division, so the first branch covers any ratio below 2. For example,
        // 1920/1080 gives 1 and an 80% grid, while 2400/1080 gives 2 and a full-width grid.
        if (max(width, height) / min(width, height) <= 1) {
            val params = findViewById<RecyclerView>(R.id.rlvShuErTe).layoutParams
            params.width = (width * 0.8).toInt()
            // Height follows width in both branches, so the grid stays square.
            params.height = params.width
            findViewById<RecyclerView>(R.id.rlvShuErTe).layoutParams = params
        } else {
            val params = findViewById<RecyclerView>(R.id.rlvShuErTe).layoutParams
            params.width = width
            params.height = width
            findViewById<RecyclerView>(R.id.rlvShuErTe).layoutParams = params
        }
    }

    


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shuerte)
        // Sizes the grid once at startup; later resizes come through onConfigurationChanged.
        this.reSizeRlv(this.getScreenWidth(), this.getScreenHeight())
        findViewById<ImageView>(R.id.ivGoBackAST).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tvGotoVideo).setOnClickListener {
            startActivity(Intent(getContext(),VideoListActivity::class.java))
        }
        if (intent.hasExtra("columnCount")) {
            // The default of 3 is kept unless the launching intent supplies a grid size.
            iColumnCount = intent.getIntExtra("columnCount", 3)
        }
        if (intent.hasExtra("Rule")) {
            val ruleBean = intent.getSerializableExtra("Rule") as RuleBean
            // Shows the rule's level text in the rules label.
            findViewById<TextView>(R.id.tvTrainingRules).text = ruleBean.level
        }
        findViewById<TextView>(R.id.tvCoin).text =
            BambooApplication.fStudyCoin.toString()
        //创建一个GridLayoutManager  参数2表示跨度，也就是你要几列显示
        mGridLayoutManager = GridLayoutManager(this, iColumnCount)

        //设置布局管理器，使用mRecycleView.setLayoutManager();
        findViewById<RecyclerView>(R.id.rlvShuErTe).layoutManager = mGridLayoutManager
        findViewById<RecyclerView>(R.id.rlvShuErTe).adapter = mShuErTeItemAdapter
        // The list is still empty here; initDataList below fills and shuffles it.
        mShuErTeItemAdapter.addDataList(numberArr)

        //设置格子之间的间隙
        findViewById<RecyclerView>(R.id.rlvShuErTe).addItemDecoration(MyItemDecoration())


        initDataList()


        mShuErTeItemAdapter.setHandler(object : Handler() {

            override fun handleMessage(msg: Message) {
                // msg.obj carries the tapped position, and the number shown there is read from the
                // adapter's list. A difference of exactly 1 means the tap was the next number. For
                // example, with iNowNumber 4, tapping 5 advances and tapping 7 only vibrates.
                when (mShuErTeItemAdapter.getList()[msg.obj as Int] - iNowNumber) {
                    1 -> {
                        iNowNumber = mShuErTeItemAdapter.getList()[msg.obj as Int]
                        // Reaching n² (9 on a 3x3 grid) ends the round.
                        if (iNowNumber == iColumnCount * iColumnCount) {
                            mShuErTeItemAdapter.setIsDone(true)
                        }
                        if (iNowNumber == (iColumnCount * iColumnCount)) {
                            finishCountDown()
                            // Captured before request(SUBMIT_SCORE) because doInBackground sends
                            // this field.
                            strShuerteScore =
                                findViewById<TextView>(R.id.tvSecondCountDown).text.toString()
                            request(SUBMIT_SCORE)

                            runOnUiThread {
                                this@ShuerTeActivity.showSuccessView(
                                    "舒尔特${iColumnCount}阶完成时间",
                                    findViewById<TextView>(R.id.tvSecondCountDown).text.toString(),
                                    getContext(), object :
                                        ConformCallback {
                                        override fun shareToPYQ(imgUri: String) {
                                            BambooApplication.mMessageUtils.ShowShareView(getContext(),this@ShuerTeActivity,object :Handler(){
                                                override fun handleMessage(msg: Message) {
                                                    super.handleMessage(msg)
                                                    when(msg.what){
                                                        1->{
                                                            // A share message with what 1 passes true as the
                                                            // last argument, and what 2 passes false; any other
                                                            // value shares nothing.
                                                            WXUtils.weixinShare(getContext()!!,imgUri,true)
                                                        }
                                                        2->{
                                                            WXUtils.weixinShare(getContext()!!,imgUri,false)
                                                        }
                                                    }
                                                }
                                            })

                                        }
                                    })
                            }

                            // Keep the best (lowest) time per grid size
                            val sTemp =
                                LocalStoreUtils.getInstance(getContext()).getString("${iColumnCount}x${iColumnCount}")
                            // With no stored time for this grid size, the current time becomes the
                            // record.
                            if (sTemp == null || sTemp.isEmpty()) {
                                LocalStoreUtils.getInstance(getContext()).setString(
                                    "${iColumnCount}x${iColumnCount}",
                                    findViewById<TextView>(R.id.tvSecondCountDown).text.toString()
                                )
                            } else {
                                // DecimalFormat formats with the default locale and may write a
                                // comma as the decimal point, so commas are replaced before
                                // toFloat.
                                val fTempNow =
                                    findViewById<TextView>(R.id.tvSecondCountDown).text.toString().replace(',', '.').toFloat()
                                if (fTempNow < sTemp.replace(',', '.').toFloat()) {
                                    LocalStoreUtils.getInstance(getContext()).setString(
                                        "${iColumnCount}x${iColumnCount}",
                                        findViewById<TextView>(R.id.tvSecondCountDown).text.toString()
                                    )

                                }
                            }
                        }
                    }
                    else -> {
                        // A wrong tap only vibrates; iNowNumber stays put, so the player can retry
                        // the same number.
                        findViewById<RecyclerView>(R.id.rlvShuErTe).performHapticFeedback(HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                                or HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)

                    }
                }

                super.handleMessage(msg)
            }
        })
        findViewById<TextView>(R.id.tvStart).setOnClickListener {
            if (bIsStart) {
                // Stopping early locks the grid without submitting a score.
                finishCountDown()
                mShuErTeItemAdapter.setIsActive(false)
                mShuErTeItemAdapter.setIsDone(true)
            } else {
                // Starting never happens directly; onSuccess calls startGame only if the backend
                // check returns code 0.
                request(CHECK_CAN_TRAIN)
            }
        }
    }

    private fun initDataList() {
        iNowNumber = 0
        // Empties the old list before a fresh ordered list of 1..n² replaces it.
        numberArr.removeAll(numberArr)

        numberArr = ArrayList((1..(iColumnCount * iColumnCount)).toList())
        mShuErTeItemAdapter.addDataList(numberArr)
        // Shuffled after being handed to the adapter; notifyDataSetChanged below redraws the grid
        // in the shuffled order.
        Collections.shuffle(numberArr)
        // Reapplies the span count so the grid width matches iColumnCount.
        mGridLayoutManager!!.spanCount= iColumnCount
        mShuErTeItemAdapter.setIsDone(false)
        mShuErTeItemAdapter.notifyDataSetChanged()
    }

    fun finishCountDown() {
        timer.cancel()
        timer.purge()
        // A zero start time makes any queued tick return at once, even though the Timer is already
        // cancelled.
        lStartTimeMillions = 0L
        bIsStart = false
        // Posted to the view because this can run on the Timer thread when the time limit is
        // reached.
        findViewById<TextView>(R.id.tvStart).post {
            findViewById<TextView>(R.id.tvStart).text = "开始"
        }
    }
    fun startGame(){
        mShuErTeItemAdapter.setIsActive(true)
        bIsStart = true
        lStartTimeMillions=System.currentTimeMillis()
        findViewById<TextView>(R.id.tvStart).text = "结束"
        initDataList()

        // A cancelled Timer cannot schedule new tasks, so the old one is cancelled and a new one
        // is created.
        timer.cancel()
        timer = Timer()
        // Ticks immediately and then every 100 ms; each tick writes the elapsed seconds with one
        // decimal, for example 12345 ms becomes "12.3".
        timer.schedule(object : TimerTask() {
            override fun run() {
                try {
                    // Read once into a local, so the zero check and the subtraction use the same
                    // value even if finishCountDown runs in between.
                    val lStart = lStartTimeMillions
                    if (lStart == 0L) return
                    val fTimeUse =
                        (System.currentTimeMillis() - lStart).toFloat() / 1000

                    // Sessions end at 100 seconds and the grid is locked with a timeout message,
                    // without submitting a score.
                    if (fTimeUse >= 100) {
                        finishCountDown()
                        runOnUiThread {
                            mShuErTeItemAdapter.setIsActive(false)
                            mShuErTeItemAdapter.setIsDone(true)
                            BambooApplication.mMessageUtils.showMessage(getContext(), "您已超时，请重新开始")
                        }
                    } else {
                        val df = DecimalFormat("0.0")
                        runOnUiThread {
                            findViewById<TextView>(R.id.tvSecondCountDown).text =
                                df.format(fTimeUse)
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }, 0, 100)
    }

    override fun doInBackground(requsetCode: Int): Any? {
        // Maps each request code to a BambooAction call; any other code yields null.
        when(requsetCode){
            CHECK_CAN_TRAIN->{
                return BambooAction.get(getContext()).CheckFeeCount(TrainingType.shuErTe)
            }
            SUBMIT_SCORE->{
                return BambooAction.get(getContext()).TrainingScoreConmmit(TrainingType.shuErTe,iColumnCount.toString(), strShuerteScore)
            }
        }
        return null
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        // A null result from either request is ignored, so the game does not start.
        if(result ==null) return
        when(requestCode){
            CHECK_CAN_TRAIN->{
                val data= result as BaseBean
                if(data.code==0){
                    // A "-" in data marks no attempts left today; the digits without the sign
                    // become the study-coin balance, so "-12.5" sets fStudyCoin to 12.5.
                    if(data.data != null && data.data!!.contains("-")){
                        findViewById<TextView>(R.id.tvTrainCountLeft).post {
                            findViewById<TextView>(R.id.tvTrainCountLeft).text ="今日剩余0次"
                        }
                        data.data?.replace("-","")?.let {
                            BambooApplication.fStudyCoin = it.toFloat()
                        }

                    }else{
                        // Otherwise data is shown as the number of attempts left.
                        findViewById<TextView>(R.id.tvTrainCountLeft).post {
                            findViewById<TextView>(R.id.tvTrainCountLeft).text ="今日剩余${data.data}次"
                        }
                    }
                    findViewById<TextView>(R.id.tvCoin).post {
                        findViewById<TextView>(R.id.tvCoin).text ="${BambooApplication.fStudyCoin}"
                    }
                    // Runs even when zero attempts remain, as long as code is 0.
                    startGame()
                }else{
                    // A non-zero code shows the server's message and leaves the game stopped.
                    BambooApplication.mMessageUtils.showMessage(getContext(),data.msg)
                }

            }
            SUBMIT_SCORE->{
                val data= result as BaseBean
            }
        }
    }

}
