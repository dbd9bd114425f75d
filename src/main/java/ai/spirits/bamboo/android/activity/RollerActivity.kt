/*
 * Runs a lucky-roller screen for one child id. It loads a stored list of reward labels, shuffles
 * them into a grid, and lets a tap on a swaying treasure box start a background call keyed by
 * MINUS_GOLDLEAF. In onResume the labels are read from LocalStoreUtils under strBobyId and given
 * to rollerAdapter with a GridLayoutManager of iColumnCount columns. When the call returns code 0,
 * a random label is shown as a message, and 800 ms later the box is reset and rocks again. A shake
 * event posts message 0 to the handler, which shows a result dialog.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.ChildrenSelectInterface
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.RollerAdapter
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.training.xSet as XSet
import ai.spirits.bamboo.android.training.setNStartAnimation

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.AnimationDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.cyralor.core.utils.LocalStoreUtils

import java.io.Serializable

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RollerActivity : BambooActivity(), ChildrenSelectInterface {
    private lateinit var sensorManager: SensorManager
    private lateinit var vibrator: Vibrator

    /**
     * Rocks the box from -10 to +10 degrees around its centre. Each sweep takes 120 ms, and
     * INFINITE with REVERSE keeps it swinging back and forth until clearAnimation is called.
     */
    val rotateAnimation = RotateAnimation(
        -10f,
        10f,
        Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f
    ).apply {
        duration = 120
        repeatCount = Animation.INFINITE
        repeatMode = Animation.REVERSE
        fillAfter = false
    }
    /**
     * Request code given to request() and matched in doInBackground and onSuccess, so the reward
     * call and its result go the same way.
     */
    val MINUS_GOLDLEAF = 1000

    /**
     * Child id used as the LocalStoreUtils key for the reward list and as the argument of the
     * background call. It is set once in onCreate.
     */
    var strBobyId = ""

    val rollerAdapter by lazy { RollerAdapter() }
    /**
     * Grid width. initRoller pads to 8, 12 or 16 ring cells for 3, 4 or 5 columns. For any other
     * value initRoller gives the adapter an empty list.
     */
    var iColumnCount = 3

    /**
     * Reward labels for the current child, cleared, refilled and shuffled on every onResume. Its
     * size bounds the random prize index in onSuccess, and it is sent to the config screen.
     */
    val rollerGiftList = ArrayList<String>()

    /**
     * 播放宝箱动画，拿到奖品之后展示的对话框
     */
    lateinit var boxTreasureDialog: Dialog


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_roller)
        startBgAnimations()
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        findViewById<ImageView>(R.id.ivGoBackALR).setOnClickListener { finish() }
        // Falls back to the globally selected child when the extra is missing and also when it is
        // present but null.
        strBobyId =
            if (intent.hasExtra("BobyId")) intent.getStringExtra("BobyId")
                ?: BambooApplication.strSelectedChildId else BambooApplication.strSelectedChildId
        findViewById<TextView>(R.id.tvLuckyRollerConfig).setOnClickListener {
            startActivity(Intent(this@RollerActivity, ConfigLuckyRollerActivity::class.java).apply {
                putExtra("BobyId", strBobyId)
                // ArrayList is Serializable, so this cast picks the Serializable overload of
                // putExtra and the whole list goes as one extra.
                putExtra("GiftArray", rollerGiftList as Serializable)
            })
        }
        findViewById<ImageView>(R.id.ivTreasureBox).apply {
            setOnClickListener {
                // Stops the wobble before the frame animation starts, so the two never run
                // together. onSuccess starts the wobble again.
                findViewById<ImageView>(R.id.ivTreasureBox).clearAnimation()
                request(MINUS_GOLDLEAF)
                ((findViewById<ImageView>(R.id.ivTreasureBox).drawable) as AnimationDrawable).start()
            }
            // The box starts wobbling as soon as the screen is created.
            startAnimation(rotateAnimation)
        }
    }


    override fun onResume() {
        super.onResume()
        registSensor()
        val AryData = LocalStoreUtils.getInstance(this).getString(strBobyId)
        rollerGiftList.clear()
        // An empty stored string means no list was saved yet for this child. Three default labels
        // are added and written back as a JSON array, so later visits parse the stored array.
        if (AryData.isEmpty()) {
            rollerGiftList.addAll(arrayOf("打扫房间", "帮做家务", "练一篇字"))
            LocalStoreUtils.getInstance(this).setString(
                strBobyId,
                JSONObject.toJSONString(rollerGiftList)
            )
        } else {
            rollerGiftList.addAll(JSONObject.parseArray(AryData, String::class.java))
        }
        // Shuffled on each resume, so the grid order changes whenever the screen comes back, for
        // example after returning from the config screen.
        rollerGiftList.shuffle()
        rollerAdapter.setColmn(iColumnCount)
        rollerAdapter.setAllData(rollerGiftList)
        // The layout manager and adapter are set again on each resume, so a changed iColumnCount
        // takes effect here.
        findViewById<RecyclerView>(R.id.rlvRoller).layoutManager =
            GridLayoutManager(context, iColumnCount)
        findViewById<RecyclerView>(R.id.rlvRoller).adapter = rollerAdapter
    }

    override fun onPause() {
        super.onPause()
        // Cancels any prize coroutine still pending on runner, so no message shows after the
        // screen pauses. Only the children are cancelled, so runner can still launch later.
        runner.coroutineContext.cancelChildren()
        unregistSensor()
    }

    /**
     * 配置初始页面
     */
    fun initRoller(array: ArrayList<String>) {
        // Works on a copy, so the caller's list is neither padded nor shuffled.
        val dataAry = mutableListOf<String>().apply { addAll(array) }
        // Pads with a filler label up to the number of border cells in a square grid: 3x3 has 8,
        // 4x4 has 12, 5x5 has 16. For example, 5 prizes at 3 columns get 3 fillers. Lists already
        // at or above the count are not trimmed, so extra items follow the ring.
        when (iColumnCount) {
            3 -> {
                if (dataAry.size < 8) {
                    val addNum = (8 - dataAry.size).run {
                        if (this > 0) this else 0
                    }
                    repeat(addNum) { dataAry.add("谢谢惠顾") }
                }
            }
            4 -> {
                if (dataAry.size < 12) {
                    val addNum = (12 - dataAry.size).run {
                        if (this > 0) this else 0
                    }
                    repeat(addNum) { dataAry.add("谢谢惠顾") }
                }
            }
            5 -> {
                if (dataAry.size < 16) {
                    val addNum = (16 - dataAry.size).run {
                        if (this > 0) this else 0
                    }
                    repeat(addNum) { dataAry.add("谢谢惠顾") }
                }
            }
        }
        dataAry.shuffle()
        // 奖品排在网格外圈，中间的格子用 "empty" 占位
        val mAry = arrayListOf<String>()
        when (iColumnCount) {
            // Cells are built row by row. For 3 columns, items 0-3 fill row 0 and the left cell of
            // row 1. The centre is "empty", and items 4-7 fill the right cell of row 1 and all of
            // row 2. The padding above makes sure index 4 exists.
            3 -> {
                mAry.clear()
                mAry.addAll(dataAry.subList(0, 4))
                mAry.add("empty")
                mAry.addAll(dataAry.subList(4, dataAry.size))
            }
            // For 4 columns, row 0 holds items 0-3. Rows 1 and 2 each have one item at each end
            // around two blanks (items 4-5 and 6-7). Row 3 starts at item 8.
            4 -> {
                mAry.addAll(dataAry.subList(0, 5))
                mAry.addAll(arrayOf("empty", "empty"))
                mAry.add(dataAry[5])
                mAry.add(dataAry[6])
                mAry.addAll(arrayOf("empty", "empty"))
                mAry.add(dataAry[7])
                mAry.addAll(dataAry.subList(8, dataAry.size))
            }
            // For 5 columns, row 0 holds items 0-4. Rows 1 to 3 each have one item at each end
            // around three blanks (items 5-10). Row 4 starts at item 11.
            5 -> {
                mAry.addAll(dataAry.subList(0, 6))
                mAry.addAll(arrayOf("empty", "empty", "empty"))
                mAry.add(dataAry[6])
                mAry.add(dataAry[7])
                mAry.addAll(arrayOf("empty", "empty", "empty"))
                mAry.add(dataAry[8])
                mAry.add(dataAry[9])
                mAry.addAll(arrayOf("empty", "empty", "empty"))
                mAry.add(dataAry[10])
                mAry.addAll(dataAry.subList(11, dataAry.size))
            }
        }
        rollerAdapter.setColmn(iColumnCount)
        rollerAdapter.setAllData(mAry)
        findViewById<RecyclerView>(R.id.rlvRoller).layoutManager =
            GridLayoutManager(context, iColumnCount)
        findViewById<RecyclerView>(R.id.rlvRoller).adapter = rollerAdapter
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }


    /**
     * Maps the request code to the reward call for strBobyId. Any other code gives null.
     */
    override fun doInBackground(requsetCode: Int): Any? {
        return when (requsetCode) {
            MINUS_GOLDLEAF -> BambooAction.get(this).MinusGoldLef(strBobyId)
            else -> null
        }
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        when (requestCode) {
            MINUS_GOLDLEAF -> {
                // The cast assumes the background call returned a BaseBean for this request code.
                val minusResult = result as BaseBean
                // Only code 0 with at least one reward shows a prize. The box is reset after
                // 800 ms whatever the code.
                if (minusResult.code == 0 && rollerGiftList.isNotEmpty()) {
                    runner.launch {
                        // Draws from [0, size) of rollerGiftList, for example 0 to 2 for the three
                        // defaults. The label is then read from the adapter's current data at that
                        // index.
                        val randomIndex = Random.nextInt(0, rollerGiftList.size)
                        Log.i(
                            "RandomResult",
                            "随机结果的index是：" + randomIndex + "，奖品是：" + rollerAdapter.getAllData().get(randomIndex)
                        )
                        BambooApplication.mMessageUtils.showMessage(this@RollerActivity, "奖品是：" + rollerAdapter.getAllData().get(randomIndex))
                    }
                }
                // This uses its own scope instead of runner, so onPause does not cancel the reset.
                // After 800 ms the frame drawable is set again and the wobble restarts.
                CoroutineScope(Dispatchers.Main).launch {
                    delay(800)
                    findViewById<ImageView>(R.id.ivTreasureBox).setImageResource(R.drawable.animation_treasure)
                    findViewById<ImageView>(R.id.ivTreasureBox).startAnimation(rotateAnimation)
                }
            }
        }
    }

    /**
     * Main-thread scope for the prize message. onPause cancels its children, so a pending message
     * ends when the screen pauses.
     */
    val runner = CoroutineScope(Dispatchers.Main)

    /**
     * 播放宝箱动画，拿到奖品之后展示的对话框
     */
    fun initTreasureAnimationAndShow(bHaveTreasure: Boolean) {
        // Each call inflates a new layout and replaces boxTreasureDialog. bHaveTreasure picks the
        // background drawable and the result text.
        val layoutDialog = LayoutInflater.from(context).inflate(
            R.layout.dialog_treasure_animation,
            null
        )
        boxTreasureDialog = Dialog(context, R.style.AlertDialogStyle).apply {
            setContentView(layoutDialog)
            // Tapping outside does not close the dialog. It closes only through tvAffirm, which
            // also calls registSensor.
            setCanceledOnTouchOutside(false)
        }

        val ivBackground = layoutDialog.findViewById<ImageView>(R.id.ivBackground)
        val ivAnimation = layoutDialog.findViewById<ImageView>(R.id.ivAnimation)
        val tvResult = layoutDialog.findViewById<TextView>(R.id.tvResult)
        val tvAffirm = layoutDialog.findViewById<TextView>(R.id.tvAffirm)

        if (bHaveTreasure) {
            ivBackground.background = getDrawable(R.drawable.zhongjiangle)
            tvResult.text = "请尽快联系小叶精灵客服领取奖励"
        } else {
            ivBackground.background = getDrawable(R.drawable.weizhongjiang)
            tvResult.text = "期待您下次参与"
        }

        tvAffirm.setOnClickListener {
            boxTreasureDialog.dismiss()
            registSensor()
        }
        boxTreasureDialog.show()
        (ivAnimation.drawable as AnimationDrawable).start()
    }

    /***------------------animation-------------------***/
    fun startBgAnimations() {
        findViewById<ImageView>(R.id.ivGameController).apply {
            // Each decoration gets its own random index in XSet's range, chosen separately for
            // each view, so two views can get the same animation.
            setNStartAnimation(this, XSet.indices.random())
        }
        findViewById<ImageView>(R.id.ivTrangle1).apply {
            setNStartAnimation(this, XSet.indices.random())
        }
        findViewById<ImageView>(R.id.ivRound).apply {
            setNStartAnimation(this, XSet.indices.random())
        }
        findViewById<ImageView>(R.id.ivTrangle2).apply {
            setNStartAnimation(this, XSet.indices.random())
        }
        findViewById<ImageView>(R.id.ivCenterRound).apply {
            setNStartAnimation(this, XSet.indices.random())
        }

    }


    fun registSensor() {
    }

    var sensorEventListener: SensorEventListener = object : SensorEventListener {
        /*
        *通过摇一摇获取中奖者
        */
        override fun onSensorChanged(event: SensorEvent) {
            val sensorValues = event.values
            Log.e("shake", "onSensorChanged: ")
//        获得x,y,z坐标
            val x = sensorValues[0]
            val y = sensorValues[1]
            val z = sensorValues[2]

            Log.e("shake", "$x-----$y-----$z")
//        任一方向的值超过阈值即视为摇动，调节阈值可改变检测灵敏度
            if (Math.abs(x) > 10 || Math.abs(y) > 10 || Math.abs(z) > 10) {
                // Each reading over the threshold vibrates for 200 ms and posts message 0. One
                // shake can post several messages before the handler calls unregistSensor.
                vibrator.vibrate(200)
                val msg = Message()
                msg.what = 0
                handler.sendMessage(msg)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler() {
        @SuppressLint("ClickableViewAccessibility")
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                0 -> {
                    // Shows the winning dialog and then calls unregistSensor. The dialog's confirm
                    // button calls registSensor again.
                    initTreasureAnimationAndShow(true)
                    unregistSensor()
                    return
                }
                else -> {
                }
            }
        }
    }

    fun unregistSensor() {
    }
}
