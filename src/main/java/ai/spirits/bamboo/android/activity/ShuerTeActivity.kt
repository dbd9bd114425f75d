/*
 * Runs a timed tapping game on a square grid that holds the numbers 1 to n² in shuffled order,
 * where n is iColumnCount. The start button toggles play. Starting resets and reshuffles the grid
 * through initDataList and starts a Timer that writes the elapsed seconds into tvSecondCountDown
 * every 100 ms; pressing it again stops the round through finishCountDown. The Handler given to
 * the adapter treats msg.obj as an index into the adapter's list and advances iNowNumber only on
 * the next value in sequence. On reaching n² it stops the clock, shows the result dialog and keeps
 * the best time per grid size in LocalStoreUtils, reading the time from the text on screen.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.ShuErTeItemAdapter
import ai.spirits.bamboo.android.expand.getScreenHeight
import ai.spirits.bamboo.android.expand.getScreenWidth
import ai.spirits.bamboo.android.expand.getStatusBarHeight
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyralor.core.BaseActivity
import com.cyralor.core.utils.LocalStoreUtils
import com.cyralor.core.utils.UIUtils
import java.io.IOException
import java.text.DecimalFormat
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max
import kotlin.math.min

class ShuerTeActivity : BaseActivity() {

    /**
     * True while a round is being timed; the start button reads it to decide whether to stop or
     * start.
     */
    var bIsStart = false
    /**
     * Last value tapped in correct order; 0 before the first correct tap, so the first valid tap
     * is the cell holding 1.
     */
    private var iNowNumber = 0
    var mGridLayoutManager: GridLayoutManager? = null
    /**
     * Grid side length, default 3; n*n is both the cell count and the value that finishes a round.
     */
    private var iColumnCount = 3

    private val mShuErTeItemAdapter by lazy { ShuErTeItemAdapter() }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Configuration reports sizes in dp, so they are converted to pixels before sizing the
        // grid.
        val reSize = {
            val width = UIUtils.dp2px(newConfig.screenWidthDp.toFloat()).toInt()
            val height = UIUtils.dp2px(newConfig.screenHeightDp.toFloat()).toInt()
            reSizeRlv(width, height)
        }
        reSize()
    }

    private fun reSizeRlv(width: Int, height: Int) {
        // Integer division decides the branch. On 1080x1920, 1920/1080 = 1, so the grid becomes a
        // square at 80% of the width (864 px). On 1080x2400, 2400/1080 = 2, so the grid is a
        // full-width 1080 px square. Both branches size a square from the width.
        if (max(width, height) / min(width, height) <= 1) {
            val mLayoutParams = findViewById<RecyclerView>(R.id.rlvShuErTe).layoutParams
            mLayoutParams.height = (width * 0.8).toInt()
            mLayoutParams.width = (width * 0.8).toInt()
            findViewById<RecyclerView>(R.id.rlvShuErTe).layoutParams = mLayoutParams
        } else {
            val mLayoutParams = findViewById<RecyclerView>(R.id.rlvShuErTe).layoutParams

            mLayoutParams.width = width
            mLayoutParams.height = width
            findViewById<RecyclerView>(R.id.rlvShuErTe).layoutParams = mLayoutParams
        }
    }

    var numberArr: ArrayList<Int> = ArrayList()

    var timer: Timer = Timer()
    /**
     * Start time of the running round; finishCountDown sets it to 0, which the timer task reads as
     * stopped.
     */
    var lStartTimeMillions: Long = System.currentTimeMillis()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shuerte)

        getScreenWidth()
        getScreenHeight()
        reSizeRlv(getScreenWidth(), getScreenHeight())

        val params = findViewById<RelativeLayout>(R.id.relativeLayout).layoutParams as RelativeLayout.LayoutParams
        params.topMargin = getStatusBarHeight()
        findViewById<RelativeLayout>(R.id.relativeLayout).layoutParams = params

        findViewById<ImageView>(R.id.ivGoBackAST).setOnClickListener {
            finish()
        }

        mGridLayoutManager = GridLayoutManager(this, iColumnCount)
        findViewById<RecyclerView>(R.id.rlvShuErTe).layoutManager = mGridLayoutManager
        findViewById<RecyclerView>(R.id.rlvShuErTe).adapter = mShuErTeItemAdapter
        // numberArr is still empty here; initDataList below builds the real values.
        mShuErTeItemAdapter.addDataList(numberArr)
        findViewById<RecyclerView>(R.id.rlvShuErTe).addItemDecoration(MyItemDecoration())

        if (intent.hasExtra("columnCount")) {
            // Read after the layout manager was built with the default of 3; initDataList, called
            // next, applies the new count through setSpanCount.
            iColumnCount = intent.getIntExtra("columnCount", 3)
        }

        initDataList()

        mShuErTeItemAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // A tap counts only if its cell value is exactly one above iNowNumber. With
                // iNowNumber 4, a cell showing 5 advances progress, while one showing 7 falls to
                // the haptic branch.
                if (mShuErTeItemAdapter.getList()[msg.obj as Int] - iNowNumber == 1) {
                    iNowNumber = mShuErTeItemAdapter.getList()[msg.obj as Int]
                    // Reaching n*n (9 on a 3x3 grid) ends the round: the adapter is marked done
                    // and the timer stopped before the dialog shows.
                    if (iNowNumber == iColumnCount * iColumnCount) {
                        mShuErTeItemAdapter.setIsDone(true)
                    }
                    if (iNowNumber == iColumnCount * iColumnCount) {
                        finishCountDown()
                        runOnUiThread {
                            showSuccessView(
                                "${iColumnCount}阶完成时间", findViewById<TextView>(R.id.tvSecondCountDown).text.toString()
                            )
                        }
                        //存储最好成绩

                        val score = LocalStoreUtils.getInstance(getContext())
                            .getString("""${iColumnCount}x${iColumnCount}""")

                        // The key is "NxN", e.g. "4x4", so each grid size keeps its own record;
                        // the first finished round at a size is stored unconditionally.
                        if (score.isNullOrEmpty()) {

                            LocalStoreUtils.getInstance(getContext()).setString(
                                """${iColumnCount}x${iColumnCount}""",
                                findViewById<TextView>(R.id.tvSecondCountDown).text.toString()
                            )

                        } else {

                            // DecimalFormat uses the default locale, which may write a comma as
                            // the decimal separator; replacing it lets toFloat parse "12,3" as
                            // 12.3. The saved value stays the displayed text.
                            val fNewResultStr =
                                findViewById<TextView>(R.id.tvSecondCountDown).text.toString().replace(',', '.').toFloat()

                            // A lower time is better; only a strictly faster result overwrites the
                            // record.
                            if (fNewResultStr < score.replace(',', '.').toFloat()) {

                                LocalStoreUtils.getInstance(getContext()).setString(
                                    """${iColumnCount}x${iColumnCount}""",
                                    findViewById<TextView>(R.id.tvSecondCountDown).text.toString()
                                )
                            }
                        }

                    }
                } else {
                    // A wrong or out-of-order tap changes no progress and only gives a haptic
                    // tick.
                    this@ShuerTeActivity.findViewById<RecyclerView>(R.id.rlvShuErTe).performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                }
            }
        })

        findViewById<TextView>(R.id.tvStart).setOnClickListener {
            // A second press during a round stops the clock and deactivates the adapter without
            // showing a result.
            if (bIsStart == true) {
                finishCountDown()
                mShuErTeItemAdapter.setIsActive(false)
            } else {
                mShuErTeItemAdapter.setIsActive(true)

                bIsStart = true
                lStartTimeMillions = System.currentTimeMillis()
                findViewById<TextView>(R.id.tvStart).text = "结束"
                initDataList()

                // A cancelled java.util.Timer cannot be scheduled again, so each round gets a
                // fresh one.
                timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        try {

                            // The task runs on the Timer's thread. A tick that runs after
                            // finishCountDown sees 0 and exits without touching the view.
                            val lStart = lStartTimeMillions
                            if (lStart == 0L) return
                            val iFloatTime = ((System.currentTimeMillis() - lStart) / 1000f)
                            // Rounds end after 600 seconds. bIsStart is checked again on the UI
                            // thread because several ticks may post before the first stop runs, so
                            // the timeout message shows once.
                            if (iFloatTime > 600) {
                                runOnUiThread {
                                    if (bIsStart) {
                                        finishCountDown()
                                        BambooApplication.mMessageUtils.showMessage(getContext(), "您已超时，请重新开始")
                                    }
                                }
                            } else {
                                // Keeps one decimal place, e.g. 12.34 s is shown as "12.3".
                                val df = DecimalFormat("0.0")//格式化小数
                                runOnUiThread {
                                    findViewById<TextView>(R.id.tvSecondCountDown).text = df.format(iFloatTime)
                                }
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }, 0, 100)
            }
        }


    }

    /**
     * Resets progress, builds a new list of 1..n², hands it to the adapter, shuffles it, applies
     * the span count and clears the done flag before refreshing the grid.
     */
    private fun initDataList() {
        iNowNumber = 0
        numberArr.removeAll(numberArr)
        numberArr = ArrayList((1..(iColumnCount * iColumnCount)).toList())
        mShuErTeItemAdapter.addDataList(numberArr)
        Collections.shuffle(numberArr)
        mGridLayoutManager!!.setSpanCount(iColumnCount)
        mShuErTeItemAdapter.setIsDone(false)
        mShuErTeItemAdapter.notifyDataSetChanged()
    }

    /**
     * Returns to the idle state: purge drops cancelled tasks, a start time of 0 makes any tick
     * still running return early, and the button label goes back to its start text.
     */
    fun finishCountDown() {
        timer.cancel()
        timer.purge()
        lStartTimeMillions = 0
        bIsStart = false
        findViewById<TextView>(R.id.tvStart).text = "开始"
    }

    override fun onDestroy() {
        // Stops the Timer thread from posting updates to a destroyed activity.
        timer.cancel()
        super.onDestroy()
    }

    /**
     * Shows a result dialog with a seconds suffix on the score; touches outside are ignored, so
     * the button closes it.
     */
    fun showSuccessView(title: String, score: String) {

        val dialog = Dialog(getContext()!!, R.style.AlertDialogStyle)
        val dialogView = LayoutInflater.from(getContext()).inflate(R.layout.view_shuerte_success, null)
        val btnSuccess = dialogView.findViewById<TextView>(R.id.btnSuccess)
        val tvResult = dialogView.findViewById<TextView>(R.id.tvResult)
        dialogView.findViewById<TextView>(R.id.tvTitle).text = title
        tvResult.text = score + "秒"
        btnSuccess.setOnClickListener { dialog.dismiss() }

        dialog.setContentView(dialogView)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    class MyItemDecoration : RecyclerView.ItemDecoration() {

        /**
         * Gives 3 dp of horizontal spacing on both sides of every cell and no vertical spacing.
         */
        override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
            outRect.set(UIUtils.dp2px(3f).toInt(), 0, UIUtils.dp2px(3f).toInt(), 0)
        }
    }
}
