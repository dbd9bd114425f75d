/*
 * Shows the level list for one kind of training and opens the chosen level's training screen, with
 * decorative rocket and meteor animations in the background. onCreate reads the training type from
 * the launching intent, wires the RecyclerView to the shared adapter, and fills the header and
 * level list for that type. Each time the screen resumes, it asks for the saved scores. onSuccess
 * then replaces the rule text and the stored RuleBean, rebuilds the level list and hands the
 * per-level scores to the adapter. A level tap reaches a per-type Handler, which starts the
 * matching activity with the current mRuleBean.
 */
package ai.spirits.bamboo.android.training

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.RuleBean
import ai.spirits.bamboo.android.expand.dp2px
import ai.spirits.bamboo.android.expand.getScreenHeight
import ai.spirits.bamboo.android.expand.getScreenWidth
import ai.spirits.bamboo.android.training.anothersudoku.AnotherSudoKuActivity
import ai.spirits.bamboo.android.training.countpic.CountPictureActivity
import ai.spirits.bamboo.android.training.cube.CubeWallActivity
import ai.spirits.bamboo.android.training.intruder.IntruderActivity
import ai.spirits.bamboo.android.training.remembercolor.RememberColorActivity
import ai.spirits.bamboo.android.training.shuerte.ShuerTeActivity
import ai.spirits.bamboo.android.training.stramonium.StramoniumActivity
import ai.spirits.bamboo.android.training.sudoku.SudoKuActivity

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnticipateOvershootInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.cyralor.core.utils.UIUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LevelSelectActivity : BambooActivity() {

    /**
     * Request code passed to request() in onResume; doInBackground and onSuccess both switch on it
     * to tell the score lookup apart from other requests.
     */
    val FIND_ALL_SCORES = 1000

    /**
     * One adapter instance serves every training type; each init*Level method sets its type, adds
     * its items and replaces its click Handler.
     */
    private val mTrainingLevelAdapter: TrainingLevelAdapter by lazy { TrainingLevelAdapter() }

    /**
     * Replaced in onCreate when the launching intent carries a "TrainingType" extra; its code
     * decides the header, the level list and which scores are fetched.
     */
    var mTrainingTypeBean: TrainingTypeBean = TrainingTypeBean()

    /**
     * Sent as the "Rule" extra to every training activity. It starts as an empty RuleBean and is
     * replaced once the score response carries a parsable rule, so taps made before the response
     * arrive pass the empty one.
     */
    var mRuleBean: RuleBean = RuleBean()

    /**
     * Despite the name this is a LinearLayoutManager, so levels are laid out as a single vertical
     * list rather than a grid.
     */
    private lateinit var mGridLayoutManager: LinearLayoutManager

    /**
     * Main-dispatcher scope that owns the endless meteor loops; it is cancelled in onDestroy,
     * which ends them.
     */
    private val mMeteorScope = CoroutineScope(Dispatchers.Main)

    /**
     * Adds 3dp above and below every level row, so two neighbouring rows end up 6dp apart.
     */
    class MyItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect, itemPosition: Int, parent: RecyclerView
        ) {
            outRect.set(0, UIUtils.dp2px(3f).toInt(), 0, UIUtils.dp2px(3f).toInt())
        }
    }


    /**
     * The order matters: the intent extra must be read before initViewAndData, because the header
     * and the level list are chosen from mTrainingTypeBean.code.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_level_select)

        if (intent.hasExtra("TrainingType")) {
            // The extra is cast without a check, so a "TrainingType" extra of another Serializable
            // type throws ClassCastException here.
            mTrainingTypeBean = intent.getSerializableExtra("TrainingType") as TrainingTypeBean
        }
        initAndShow()
        initViewAndData()

        var rand: IntRange

        // Each decorative image gets a random index into xSet; xSet must not be empty, because
        // random() on an empty range throws NoSuchElementException.
        findViewById<ImageView>(R.id.ivCenterRound).setNStartAnimation(xSet.indices.random())
        findViewById<ImageView>(R.id.ivTrangle2).setNStartAnimation(xSet.indices.random())
        findViewById<ImageView>(R.id.ivPlanet).setNStartAnimation(xSet.indices.random())
        findViewById<ImageView>(R.id.ivCircle).setNStartAnimation(xSet.indices.random())
        findViewById<ImageView>(R.id.ivCircle1).setNStartAnimation(xSet.indices.random())

        rocketFlyAnimation()

        // The range 1..5 bounds how many meteors are created.
        rand = 1..5
        // The loop runs from 0 to the drawn value inclusive, so it creates between 2 and 6
        // meteors; a draw of 3 runs i = 0..3 and adds four.
        for (i in 0..rand.random()) {
            meteorFlow(randomMeteor())
        }
    }

    override fun onResume() {
        super.onResume()
        // The scores are fetched on every resume, not only in onCreate, so returning from a
        // training screen refreshes the list with any new result.
        request(FIND_ALL_SCORES)
    }

    override fun onDestroy() {
        // Cancelling the scope stops every meteorFlow loop; without it those loops would keep
        // restarting animators on views of a destroyed activity.
        mMeteorScope.cancel()
        super.onDestroy()
    }

    fun initViewAndData() {
        // The back button is wired before the -1 check, so it still works when the training type
        // data is missing.
        findViewById<ImageView>(R.id.ivGoBackALS).setOnClickListener { finish() }

        // An integral of -1 shows an error toast and returns early, which leaves the header texts
        // and the level list unset.
        when (mTrainingTypeBean.integral) {
            -1 -> {
                BambooApplication.mMessageUtils.showToast(context, "出错了，没有训练类型数据")
                return
            }
        }

        // A code that matches none of these branches leaves the header as laid out and the adapter
        // empty. Each branch sets the icon, the title, the name and the default rule text, then
        // builds its level list.
        when (mTrainingTypeBean.code) {
            TrainingType.intruder -> {
                findViewById<ImageView>(R.id.ivTrainingIcon).background =
                    ContextCompat.getDrawable(context, R.drawable.ruqinzheicon)
                findViewById<TextView>(R.id.tvLevelSelectTitle).text = "入侵者训练"
                findViewById<TextView>(R.id.tvTrainingName).text = "入侵者训练"
                findViewById<TextView>(R.id.tvTrainingRules).text =
                    "规则：快速找出不同文字，限时100s。\n温馨提示：有两个入侵者哦！"
                initIntruderLevel()
            }

            TrainingType.shuErTe -> {
                findViewById<ImageView>(R.id.ivTrainingIcon).background =
                    ContextCompat.getDrawable(context, R.drawable.shuerteicon)
                findViewById<TextView>(R.id.tvLevelSelectTitle).text = "舒尔特方格"
                findViewById<TextView>(R.id.tvTrainingName).text = "舒尔特训练"
                findViewById<TextView>(R.id.tvTrainingRules).text =
                    "规则：由小到大点击数字，时间越短，注意力越集中，限时100s。"
                initShuErTeLevel()
            }

            TrainingType.countImg -> {
                findViewById<ImageView>(R.id.ivTrainingIcon).background =
                    ContextCompat.getDrawable(context, R.drawable.shuxingzhuangicon)
                findViewById<TextView>(R.id.tvLevelSelectTitle).text = "数形状"
                findViewById<TextView>(R.id.tvTrainingName).text = "数形状"
                findViewById<TextView>(R.id.tvTrainingRules).text =
                    "规则：通过对画面上图形数量的识别，找出每种图形对应的数量。"
                initCountImgLevel()
            }

            TrainingType.colorRemember -> {
                findViewById<ImageView>(R.id.ivTrainingIcon).background =
                    ContextCompat.getDrawable(context, R.drawable.sekuaijiyiicon)
                findViewById<TextView>(R.id.tvLevelSelectTitle).text = "色块记忆"
                findViewById<TextView>(R.id.tvTrainingName).text = "色块记忆"
                findViewById<TextView>(R.id.tvTrainingRules).text =
                    "规则：规定时间内记住颜色顺序，并按顺序填入。"
                initColorRememberLevel()
            }

            TrainingType.stramonium -> {
                findViewById<ImageView>(R.id.ivTrainingIcon).background =
                    ContextCompat.getDrawable(context, R.drawable.mantuoluoicon)
                findViewById<TextView>(R.id.tvLevelSelectTitle).text = "曼陀罗"
                findViewById<TextView>(R.id.tvTrainingName).text = "曼陀罗"
                findViewById<TextView>(R.id.tvTrainingRules).text =
                    "规则：规定时间内记住颜色及位置，并按选择颜色在对应区域中填入。"
                initStramoniumLevel()
            }

            TrainingType.cubeWall -> {
                findViewById<ImageView>(R.id.ivTrainingIcon).background =
                    ContextCompat.getDrawable(context, R.drawable.mofangqiangicon)
                findViewById<TextView>(R.id.tvLevelSelectTitle).text = "魔方墙"
                findViewById<TextView>(R.id.tvTrainingName).text = "魔方墙"
                findViewById<TextView>(R.id.tvTrainingRules).text =
                    "规则：规定时间内观察两幅图中方块的颜色及位置，并找出画面中的不同。"
                initCubeWallLevel()
            }

            TrainingType.sudoKu -> {
                findViewById<ImageView>(R.id.ivTrainingIcon).background =
                    ContextCompat.getDrawable(context, R.drawable.shjuduicon)
                findViewById<TextView>(R.id.tvLevelSelectTitle).text = "数独训练"
                findViewById<TextView>(R.id.tvTrainingName).text = "数独训练"
                findViewById<TextView>(R.id.tvTrainingRules).text =
                    "规则：根据9×9盘面上的已知数字，推理出所有剩余空格的数字，并满足每一行、每一列、每一个粗线宫（3x3）内的数字均含1-9，不重复。"
                initSudoKuLeve()
            }

            TrainingType.anotherSudoKu -> {
                findViewById<ImageView>(R.id.ivTrainingIcon).background =
                    ContextCompat.getDrawable(context, R.drawable.bianxingshuduicon)
                findViewById<TextView>(R.id.tvLevelSelectTitle).text = "另一个数独训练"
                findViewById<TextView>(R.id.tvTrainingName).text = "另一个数独训练"
                findViewById<TextView>(R.id.tvTrainingRules).text =
                    "规则：根据6×6盘面上的已知数字，推理出所有剩余空格的数字，并满足每一行、每一列、每一个粗线宫（2x3）内的数字均含1-6，不重复。"
                initAnotherSudoKuLeve()
            }

        }
    }

    /**
     * Offers five difficulty strings, "1" to "5", for the 6×6 Sudoku variant.
     */
    fun initAnotherSudoKuLeve() {
        val list = ArrayList<Any>()
        list.add("1")
        list.add("2")
        list.add("3")
        list.add("4")
        list.add("5")
        mTrainingLevelAdapter.setTrainingType(TrainingType.anotherSudoKu)
        mTrainingLevelAdapter.addDataList(list)
        // Handler() with no Looper argument binds to the calling thread's Looper, here the main
        // thread. Only what == 1 is handled, and obj is cast to String.
        mTrainingLevelAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    1 -> {
                        val item = msg.obj as String
                        val intent = Intent(context, AnotherSudoKuActivity::class.java)
                        intent.putExtra("Difficult", item)
                        // mRuleBean is read when the tap happens, not when the handler is made, so
                        // rules that arrive later in onSuccess are still passed on.
                        intent.putExtra("Rule", mRuleBean as java.io.Serializable)
                        startActivity(intent)
                    }

                }
            }
        })
    }

    /**
     * Same pattern as the 6×6 variant: levels "1" to "5", and the tapped string is forwarded as
     * "Difficult" to SudoKuActivity.
     */
    fun initSudoKuLeve() {
        val list = ArrayList<Any>()
        list.add("1")
        list.add("2")
        list.add("3")
        list.add("4")
        list.add("5")
        mTrainingLevelAdapter.setTrainingType(TrainingType.sudoKu)
        mTrainingLevelAdapter.addDataList(list)
        mTrainingLevelAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    1 -> {
                        val item = msg.obj as String
                        val intent = Intent(context, SudoKuActivity::class.java)
                        intent.putExtra("Difficult", item)
                        intent.putExtra("Rule", mRuleBean as java.io.Serializable)
                        startActivity(intent)
                    }

                }
            }
        })
    }

    /**
     * Uses the three CubeWallLevel constants as items; the handler casts the tapped item to String
     * before sending it as "Difficult".
     */
    fun initCubeWallLevel() {
        val list = ArrayList<Any>()
        list.add(CubeWallLevel.level1)
        list.add(CubeWallLevel.level2)
        list.add(CubeWallLevel.level3)
        mTrainingLevelAdapter.setTrainingType(TrainingType.cubeWall)
        mTrainingLevelAdapter.addDataList(list)
        mTrainingLevelAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    1 -> {
                        val item = msg.obj as String
                        val intent = Intent(context, CubeWallActivity::class.java)
                        intent.putExtra("Difficult", item)
                        intent.putExtra("Rule", mRuleBean as java.io.Serializable)
                        startActivity(intent)
                    }

                }
            }
        })
    }

    /**
     * Offers four difficulty strings, "1" to "4", for StramoniumActivity.
     */
    fun initStramoniumLevel() {
        val list = ArrayList<Any>()
        list.add("1")
        list.add("2")
        list.add("3")
        list.add("4")
        mTrainingLevelAdapter.setTrainingType(TrainingType.stramonium)
        mTrainingLevelAdapter.addDataList(list)
        mTrainingLevelAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    1 -> {
                        val item = msg.obj as String
                        val intent = Intent(context, StramoniumActivity::class.java)
                        intent.putExtra("Difficult", item)
                        intent.putExtra("Rule", mRuleBean as java.io.Serializable)
                        startActivity(intent)
                    }

                }
            }
        })
    }

    /**
     * Has a single "10x15" item. The handler sends only the "Rule" extra, so the tapped item is
     * read but never passed to IntruderActivity.
     */
    fun initIntruderLevel() {
        val list = ArrayList<Any>()
        list.add("10x15")
        mTrainingLevelAdapter.setTrainingType(TrainingType.intruder)
        mTrainingLevelAdapter.addDataList(list)
        mTrainingLevelAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    1 -> {
                        val item = msg.obj as String
                        val intent = Intent(context, IntruderActivity::class.java)
                        intent.putExtra("Rule", mRuleBean as java.io.Serializable)
                        startActivity(intent)
                    }

                }
            }
        })
    }

    /**
     * Items are the Chinese labels for beginner, intermediate and advanced, and the chosen label
     * itself is sent as "Difficult".
     */
    fun initColorRememberLevel() {
        val list = ArrayList<Any>()
        list.add("初级")
        list.add("中级")
        list.add("高级")
        mTrainingLevelAdapter.setTrainingType(TrainingType.colorRemember)
        mTrainingLevelAdapter.addDataList(list)
        mTrainingLevelAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    1 -> {
                        val item = msg.obj as String
                        val intent = Intent(context, RememberColorActivity::class.java)
                        intent.putExtra("Difficult", item)
                        intent.putExtra("Rule", mRuleBean as java.io.Serializable)
                        startActivity(intent)
                    }

                }
            }
        })
    }

    /**
     * Uses the same three labels as the colour memory levels and forwards the tapped one to
     * CountPictureActivity.
     */
    fun initCountImgLevel() {
        val list = ArrayList<Any>()
        list.add("初级")
        list.add("中级")
        list.add("高级")
        mTrainingLevelAdapter.setTrainingType(TrainingType.countImg)
        mTrainingLevelAdapter.addDataList(list)
        mTrainingLevelAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    1 -> {
                        val item = msg.obj as String
                        val intent = Intent(context, CountPictureActivity::class.java)
                        intent.putExtra("Difficult", item)
                        intent.putExtra("Rule", mRuleBean as java.io.Serializable)
                        startActivity(intent)
                    }

                }
            }
        })
    }

    /**
     * Builds grid sizes as Int items rather than Strings.
     */
    fun initShuErTeLevel() {
        val list = ArrayList<Any>()
        var i = 3
        // Adds i and then increments it, stopping once i passes 9, so the list is 3, 4, 5, 6, 7,
        // 8, 9: seven items.
        while (true) {
            list.add(i++)
            if (i > 9)
                break
        }
        mTrainingLevelAdapter.setTrainingType(TrainingType.shuErTe)
        mTrainingLevelAdapter.addDataList(list)
        mTrainingLevelAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    1 -> {
                        // Casts obj to Int to match the items above, then sends the value as
                        // "columnCount" instead of "Difficult".
                        val item = msg.obj as Int
                        val intent = Intent(context, ShuerTeActivity::class.java)
                        intent.putExtra("columnCount", item)
                        intent.putExtra("Rule", mRuleBean as java.io.Serializable)
                        startActivity(intent)
                    }

                }
            }
        })
    }

    /**
     * Called before initViewAndData so the RecyclerView already has its layout manager, adapter
     * and spacing when the level items are added.
     */
    fun initAndShow() {
        mGridLayoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rlvLevelContainer).layoutManager = mGridLayoutManager
        findViewById<RecyclerView>(R.id.rlvLevelContainer).adapter = mTrainingLevelAdapter
        findViewById<RecyclerView>(R.id.rlvLevelContainer).addItemDecoration(MyItemDecoration())
    }

    /**
     * Only FIND_ALL_SCORES triggers a lookup, keyed by the current training type's code; any other
     * request code yields null.
     */
    override fun doInBackground(requsetCode: Int): Any? {
        return when (requsetCode) {
            FIND_ALL_SCORES -> {
                BambooAction.get(context).GetAllTrainingScore(mTrainingTypeBean.code)
            }

            else -> null
        }
    }

    /**
     * Parses the BaseBean data into a TrainingScoreBean. A null parse result skips everything, so
     * the defaults from initViewAndData stay in place.
     */
    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        when (requestCode) {
            FIND_ALL_SCORES -> {
                var baseBean = result as BaseBean
                var trainingScoreBean =
                    JSONObject.parseObject(baseBean.data, TrainingScoreBean::class.java)
                if (trainingScoreBean != null) {
                    // If the rule JSON parses to null, the previous mRuleBean is kept rather than
                    // replaced with null.
                    mRuleBean =
                        JSONObject.parseObject(trainingScoreBean.rule, RuleBean::class.java)
                            ?: mRuleBean
                    // Overwrites the hard-coded rule text set in initViewAndData with the rule's
                    // level text from the response.
                    findViewById<TextView>(R.id.tvTrainingRules).text = mRuleBean.level
                    // Branches on the code in the response, not on mTrainingTypeBean.code. Each
                    // branch rebuilds its level list and its click Handler, then parses actTimes
                    // as a String-to-String map and passes it to the matching adapter setter.
                    when (trainingScoreBean.code) {
                        TrainingType.cubeWall -> {
                            initCubeWallLevel()
                            var scores = JSONObject.parseObject(
                                trainingScoreBean.actTimes,
                                object : TypeReference<Map<String, String>>() {}
                            ) as HashMap<String, String>
                            mTrainingLevelAdapter.setCubeWallScore(scores)
                        }

                        TrainingType.shuErTe -> {
                            initShuErTeLevel()
                            var scores = JSONObject.parseObject(
                                trainingScoreBean.actTimes,
                                object : TypeReference<Map<String, String>>() {}
                            ) as HashMap<String, String>
                            mTrainingLevelAdapter.setShuerteScore(scores)
                        }

                        TrainingType.intruder -> {
                            initIntruderLevel()
                            var scores = JSONObject.parseObject(
                                trainingScoreBean.actTimes,
                                object : TypeReference<Map<String, String>>() {}
                            ) as HashMap<String, String>
                            mTrainingLevelAdapter.setIntruderScore(scores)
                        }

                        TrainingType.countImg -> {
                            initCountImgLevel()
                            var scores = JSONObject.parseObject(
                                trainingScoreBean.actTimes,
                                object : TypeReference<Map<String, String>>() {}
                            ) as HashMap<String, String>
                            mTrainingLevelAdapter.setCounterScore(scores)
                        }

                        TrainingType.colorRemember -> {
                            initColorRememberLevel()
                            var scores = JSONObject.parseObject(
                                trainingScoreBean.actTimes,
                                object : TypeReference<Map<String, String>>() {}
                            ) as HashMap<String, String>
                            mTrainingLevelAdapter.setColorRememberScore(scores)
                        }

                        TrainingType.stramonium -> {
                            initStramoniumLevel()
                            var scores = JSONObject.parseObject(
                                trainingScoreBean.actTimes,
                                object : TypeReference<Map<String, String>>() {}
                            ) as HashMap<String, String>
                            mTrainingLevelAdapter.setStramoniumScoreScore(scores)
                        }

                        TrainingType.sudoKu -> {
                            initSudoKuLeve()
                            var scores = JSONObject.parseObject(
                                trainingScoreBean.actTimes,
                                object : TypeReference<Map<String, String>>() {}
                            ) as HashMap<String, String>
                            mTrainingLevelAdapter.setSudoKuScore(scores)
                        }

                        TrainingType.anotherSudoKu -> {
                            initAnotherSudoKuLeve()
                            var scores = JSONObject.parseObject(
                                trainingScoreBean.actTimes,
                                object : TypeReference<Map<String, String>>() {}
                            ) as HashMap<String, String>
                            mTrainingLevelAdapter.setAnotherSudoKuScore(scores)
                        }
                    }
                }
            }
        }
    }

    /**
     * 火箭环绕旋转动画
     */
    fun rocketFlyAnimation() {
        // Rotates from 0 to -360 degrees, which is one counter-clockwise turn. The pivot is -1
        // times the view's width and 2 times its height from its top-left corner. For a 40×40px
        // rocket, the pivot sits 40px to the left and 80px below that corner, so the rocket
        // circles a point outside itself.
        var animation = RotateAnimation(
            0f,
            -360f,
            Animation.RELATIVE_TO_SELF,
            -1f,
            Animation.RELATIVE_TO_SELF,
            2f
        )
        // Each turn lasts 18 seconds and repeats without end. The anticipate-overshoot
        // interpolator pulls back before each turn and overshoots past its end. fillAfter keeps
        // the final transform applied.
        animation.fillAfter = true
        animation.duration = 18000
        animation.repeatCount = Animation.INFINITE
        animation.interpolator = AnticipateOvershootInterpolator()
        findViewById<ImageView>(R.id.ivRocket).startAnimation(animation)
    }

    /**
     * 创建流星
     */
    fun randomMeteor(): ImageView {
        // The first draw picks the meteor's square size, 54, 66 or 75dp. The else branch is never
        // reached, because random() stays within 1..3.
        var size: Int = (1..3).random()
        val lstar = when (size) {
            1 -> dp2px(54f).toInt()
            2 -> dp2px(66f).toInt()
            3 -> dp2px(75f).toInt()
            else -> dp2px(54f).toInt()
        }
        // A second, independent draw picks the drawable, so size and image are not linked.
        size = (1..3).random()
        val backgroundRes = when (size) {
            1 -> R.drawable.xuanxiangmuliuxing01
            2 -> R.drawable.xuanxiangmuliuxing02
            3 -> R.drawable.xuanxiangmuliuxing03
            else -> R.drawable.xuanxiangmuliuxing01
        }
        val v = ImageView(context)
        v.layoutParams = ConstraintLayout.LayoutParams(lstar, lstar)
        // Five of the ten values are even, so about half of the meteors start on the right edge
        // and half start just above the top.
        if ((1..10).random() % 2 == 0) {
            v.x = getScreenWidth().toFloat()
            // The vertical start is in the top two thirds of the screen, computed with integer
            // division. On a 1920px-tall screen this is 1920/3*2 = 1280, so y is 0..1280.
            v.y = (0..getScreenHeight() / 3 * 2).random().toFloat()
        } else {
            // Top-entry meteors start in the right half of the screen, and y = -size keeps them
            // fully hidden above the top edge at first.
            v.x = (getScreenWidth() / 2..getScreenWidth()).random().toFloat()
            v.y = -lstar.toFloat()
        }
        v.background = ContextCompat.getDrawable(context, backgroundRes)
        // The meteor is added to clRoot before it is returned, so meteorFlow animates a view that
        // is already attached.
        findViewById<ConstraintLayout>(R.id.clRoot).addView(v)
        return v
    }

    /**
     * 流星运动
     */
    fun meteorFlow(v: ImageView) {
        // One random duration, from 1 to 3 seconds, is fixed per meteor and used for both the
        // animation and the restart delay.
        val duration = (1000..3000).random().toLong()
        mMeteorScope.launch {
            // x moves left by the same distance y moves down, which is screenHeight - y, giving a
            // 45-degree path. For example, with y = 200 on a 1920px screen, the meteor moves
            // 1720px left and 1720px down.
            val translationX: ObjectAnimator = ObjectAnimator.ofFloat(
                v,
                "x",
                v.x,
                v.x - (this@LevelSelectActivity.getScreenHeight() - v.y)
            )
            // The explicit start values are captured once, so each restart sends the meteor back
            // to the same starting point.
            val translationY: ObjectAnimator = ObjectAnimator.ofFloat(
                v,
                "y",
                v.y,
                this@LevelSelectActivity.getScreenHeight().toFloat()
            )
            val animSet = AnimatorSet()
            animSet.playTogether(translationX, translationY)
            animSet.duration = duration
            // The accelerate interpolator makes the meteor speed up as it falls.
            animSet.interpolator = AccelerateInterpolator()
            // Restarts the set every duration milliseconds forever. delay suspends on the main
            // dispatcher without blocking it, and the loop ends only when mMeteorScope is
            // cancelled in onDestroy.
            while (true) {
                animSet.start()
                delay(duration)
            }
        }
    }
}
