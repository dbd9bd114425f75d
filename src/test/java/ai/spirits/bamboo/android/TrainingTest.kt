package ai.spirits.bamboo.android

import ai.spirits.bamboo.android.activity.TrainingActivity
import ai.spirits.bamboo.android.bean.ChildrenInDevData
import ai.spirits.bamboo.android.training.LevelSelectActivity
import ai.spirits.bamboo.android.training.RankingActivity
import ai.spirits.bamboo.android.training.SoundTrainingActivity
import ai.spirits.bamboo.android.training.TrainingTypeBean
import ai.spirits.bamboo.android.training.anothersudoku.AnotherSudoKuActivity
import ai.spirits.bamboo.android.training.countpic.CountPictureActivity
import ai.spirits.bamboo.android.training.cube.CubeWallActivity
import ai.spirits.bamboo.android.training.intruder.IntruderActivity
import ai.spirits.bamboo.android.training.remembercolor.RememberColorActivity
import ai.spirits.bamboo.android.training.shuerte.ShuerTeActivity
import ai.spirits.bamboo.android.training.stramonium.StramoniumActivity
import ai.spirits.bamboo.android.training.stramonium.StramoniumView
import ai.spirits.bamboo.android.training.sudoku.SudoKuActivity
import ai.spirits.bamboo.android.training.videoplay.VideoListActivity
import ai.spirits.bamboo.android.training.videoplay.VideoPlayActivity
import ai.spirits.bamboo.stubs.Backend
import ai.spirits.bamboo.stubs.Store
import android.app.Activity
import android.app.Dialog
import android.content.ContentUris
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cyralor.core.LocalData
import com.cyralor.core.utils.LocalStoreUtils
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/**
 * The training hub reached from the lamp card, course videos and breathing audio,
 * level lists with best times and the ranking, and the eight games with their result and share.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class TrainingTest {
    /**
     * A getter, read at each use, so it always returns the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val backend get() = TestEnv.stand.backend
    /**
     * Set by child(); submitted() filters scores by it, so a test that reads submissions must call
     * child() first.
     */
    private lateinit var kid: Store.Child

    @Before
    fun setUp() {
        TestEnv.fresh()
        // frames only as time passes, so the screens' endless animations let the looper go idle
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun tearDown() = TestEnv.end()

    @Test
    fun hubFromCardShowsTilesLockedReasonNoticeAndSwitchesChild() {
        val user = TestEnv.signIn()
        TestEnv.lampWithChild(user, "小红")
        TestEnv.lampWithChild(user, "小明")
        // The notice ends 30 minutes from now; LocalData.serverNowDate is set so that the
        // countdown is measured from the present.
        backend.store.extra["training.noticeEnd"] = System.currentTimeMillis() + 30 * 60000L
        LocalData.serverNowDate = Date()
        val main = TestEnv.launch(NewMainActivity::class.java).get()
        val vms = BambooApplication.mAllDataWithDevice.childrenMap
        // Waits until both children are known and each one has a bound card.
        until("both cards") { BambooApplication.allChildren.size == 2 && BambooApplication.allChildren.all { vms[it.bobyId]?.card != null } }
        // the card of the child the picker lists second
        val (b, a) = BambooApplication.allChildren.map { backend.store.children[it.bobyId]!! }
        // The two children get different growth so the hub shows which one it is on: 1000 for a
        // and 40 for b.
        a.growth = 1000; a.goldLeaf = 7; b.growth = 40
        vms[a.id]!!.card!!.ivTrainingGame.performClick()
        val hub = TestEnv.follow(main, TrainingActivity::class.java).get()
        until("tiles") { hub.text(R.id.tvGrownScore) == "1000" }
        // The gold-leaf count shows as a decimal: 7 becomes 7.0.
        assertEquals("7.0", hub.text(R.id.tvStudyCoin))
        val tiles = hub.findViewById<RecyclerView>(R.id.clSETContainer)
        assertEquals(12, tiles.adapter!!.itemCount)
        assertEquals("规则：专注力训练需使用积分解锁，每日开放5次免费训练，超出后每次需消耗1金叶子哦。", hub.text(R.id.textView3))
        // One frame so the notice pager lays out its first page.
        idle()
        val notice = hub.findViewById<ViewPager>(R.id.vpTuijian).getChildAt(0)
        assertTrue(notice.text(R.id.tvTuijianLeft) in setOf("29", "30")) // under an hour: minutes
        assertEquals("分钟", notice.text(R.id.tvTuijianLeftUnit))

        // Opens the child picker held by ChildrenSelectInterface; its first row is b, the first
        // child in allChildren.
        hub.v(R.id.clCurrectChild).performClick()
        cells(ChildrenSelectInterface.selectChildDialog!!.findViewById(R.id.rvAllChildren))[0].v(R.id.clRoot).performClick()
        until("the other child's tiles") { hub.text(R.id.tvGrownScore) == "40" }
        // Choosing b also changes the app-wide selected child.
        assertEquals(b.id, BambooApplication.selectedChild!!.bobyId)
        // growth 40 unlocks G01–G06; G07 is the next, locked tile
        cells(tiles)[6].v(R.id.ivLock).performClick()
        idle()
        // The message gives the growth needed and the child's current 40.
        assertEquals("解锁要求:\n成长值达到60可解锁（当前40）", shownMessage())
    }

    @Test
    fun courseVideosPlayAndBreathingAudioPlays() {
        child()
        val hub = TestEnv.launch(TrainingActivity::class.java).get()
        // child() sets growth 1000, so the hub shows 1000 once it has loaded.
        until("tiles") { hub.text(R.id.tvGrownScore) == "1000" }
        hub.v(R.id.ivKeCheng).performClick()
        val videos = TestEnv.follow(hub, VideoListActivity::class.java).get()
        val list = videos.findViewById<RecyclerView>(R.id.rlvVideoList)
        // Twelve videos, the last of them locked.
        until("videos") { list.adapter!!.itemCount == 12 }
        assertEquals(View.VISIBLE, cells(list)[11].v(R.id.clLock).visibility)
        cells(list)[0].v(R.id.ivImage).performClick()
        val video = TestEnv.follow(videos, VideoPlayActivity::class.java).get()
        assertEquals("认识专注力", video.text(R.id.tvVideoTitle))
        val view = video.findViewById<VideoView>(R.id.videoView)
        assertEquals(backend.domain() + "/files/video1.wav", shadowOf(view).videoURIString)
        assertTrue(view.isPlaying)
        // A tap on the touch layer pauses the video and shows the play button.
        video.v(R.id.vTouchView).performClick()
        assertEquals(View.VISIBLE, video.v(R.id.ivPlay).visibility)

        val audio = backend.domain() + "/files/G01.wav"
        // ShadowMediaPlayer needs media info for a data source before it can prepare it; this
        // gives the audio a 3000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), ShadowMediaPlayer.MediaInfo(3000, 0))
        // The first tile is the breathing audio, not a game.
        cells(hub.findViewById(R.id.clSETContainer))[0].v(R.id.ivTraining).performClick()
        val sound = TestEnv.follow(hub, SoundTrainingActivity::class.java).get()
        assertEquals("腹式呼吸训练", sound.text(R.id.tvTitle))
        val play = sound.v(R.id.btnPlay)
        // The play button stays disabled until the player has prepared.
        until("audio prepared") { play.isEnabled }
        play.performClick()
        // The button's background switches between the stop and play drawables on each tap.
        assertEquals(R.drawable.yinpintingzhibtn, shadowOf(play.background).createdFromResId)
        play.performClick()
        assertEquals(R.drawable.yinpinbofangbtn, shadowOf(play.background).createdFromResId)
    }

    @Test
    fun levelListShowsBestTimesAndRankingMarksOwnRow() {
        child()
        val rival = TestEnv.lampWithChild(TestEnv.signIn("邻居"), "小刚").second
        played(rival, "G03", "4", "8.5")
        played(kid, "G03", "4", "15.0")
        // Two scores for the child at level 4; the better one, 12.3, is the one shown.
        played(kid, "G03", "4", "12.3")
        val levels = levels("G03")
        val rows = levels.findViewById<RecyclerView>(R.id.rlvLevelContainer)
        assertEquals("舒尔特方格", levels.text(R.id.tvLevelSelectTitle))
        // Row 1 is level 4 (4x4); row 0 has no score and hides its score area.
        until("best times") { cells(rows)[1].v(R.id.llScore).visibility == View.VISIBLE }
        assertEquals("4x4", cells(rows)[1].text(R.id.tvLevel))
        assertEquals("12.3s", cells(rows)[1].text(R.id.tvScore))
        assertEquals(View.GONE, cells(rows)[0].v(R.id.llScore).visibility)

        val rank = seeRank(levels, 1)
        // One row per child, fastest first: the rival's 8.5 s comes before the child's best of
        // 12.3 s, and 15.0 does not appear.
        assertEquals(listOf("小刚 8.5s", "小明 12.3s"), rankRows(rank))
        val own = cells(rank.findViewById(R.id.rlvRankList))[1].v(R.id.clRoot)
        // The child's own row gets the shape_rank_me background.
        assertEquals(R.drawable.shape_rank_me, shadowOf(own.background).createdFromResId)
        assertEquals(View.GONE, rank.v(R.id.clSelectChildRank).visibility)
    }

    @Test
    fun rankingAsksForTheGameAndLevelTheScoresWereSubmittedUnder() {
        child()
        val rival = TestEnv.lampWithChild(TestEnv.signIn("邻居"), "小刚").second
        // 6×6 sudoku has its own best times and ranking, apart from the 9×9 one
        played(kid, "G10", "2", "40.0")
        played(kid, "G09", "2", "30.0")
        val sudoku = levels("G10")
        until("best time") { cells(sudoku.findViewById(R.id.rlvLevelContainer))[1].text(R.id.tvScore) == "40.0s" }
        // Only 40.0 appears, so the G09 score of 30.0 stays out of this ranking.
        assertEquals(listOf("小明 40.0s"), rankRows(seeRank(sudoku, 1)))
        // colour memory submits its column count (2/3/4) as the level
        played(kid, "G06", "3", "20.0")
        // The rival's faster 10.0 ranks first.
        played(rival, "G06", "3", "10.0")
        val colours = levels("G06")
        // Row 1 shows the score submitted under level 3.
        until("best time") { cells(colours.findViewById(R.id.rlvLevelContainer))[1].text(R.id.tvScore) == "20.0s" }
        assertEquals(listOf("小刚 10.0s", "小明 20.0s"), rankRows(seeRank(colours, 1)))
    }

    // ---- each game from its level row: plays checked, a round on player input, result ----

    @Test
    fun schulteTappedInOrderSubmitsTheTimeAndSharesToWeChat() {
        child()
        val game = open("G03", ShuerTeActivity::class.java)
        // start() waits for the plays-left text, 今日剩余4次 by default.
        start(game)
        // Once the round runs, the start button reads 结束.
        assertEquals("结束", game.text(R.id.tvStart))
        val grid = game.findViewById<RecyclerView>(R.id.rlvShuErTe)
        // Cells are found by the number they show, not by their position.
        fun tap(n: Int) = cells(grid).first { it.text(R.id.tvNumber) == "$n" }.v(R.id.rlRoot).performClick()
        tap(2) // out of order: not counted
        for (n in 1..8) tap(n)
        // Lets 300 ms of wall-clock time pass before the final tap.
        Thread.sleep(300)
        tap(9)
        // The 3×3 grid is submitted as level 3.
        val d = result("舒尔特3阶完成时间", "G03", "3")
        // The time shown is also what was stored locally under 3x3.
        assertEquals(d.text(R.id.tvScore), LocalStoreUtils.getInstance(app).getString("3x3") + "秒")
        share(game, d)
    }

    @Test
    fun schulteRoundPastItsTimeTakesNoMoreTaps() {
        child()
        val game = open("G03", ShuerTeActivity::class.java)
        start(game)
        // Moves the round's start 101 s into the past, so the game's timer finds the round past
        // its limit.
        game.lStartTimeMillions -= 101_000
        until("timed out") { shownMessage() == "您已超时，请重新开始" }
        val grid = game.findViewById<RecyclerView>(R.id.rlvShuErTe)
        // All nine taps in order, after the timeout.
        for (n in 1..9) cells(grid).first { it.text(R.id.tvNumber) == "$n" }.v(R.id.rlRoot).performClick()
        // Half a second of both real and looper time, enough for a submission to arrive had one
        // been sent.
        repeat(10) { Thread.sleep(50); idle() }
        assertEquals("您已超时，请重新开始", shownMessage())
        assertTrue(submitted("G03").isEmpty())
    }

    @Test
    fun roundStartsWithFreePlaysThenLeavesAndStopsWithout() {
        child()
        kid.goldLeaf = 1
        synchronized(backend.store) {
            @Suppress("UNCHECKED_CAST")
            val plays = backend.store.extra.getOrPut("training.plays") { LinkedHashMap<String, Int>() } as MutableMap<String, Int>
            // Five plays already today under the key childId|code|date, the free count the rule
            // text gives.
            plays[kid.id + "|G03|" + SimpleDateFormat("yyyy-MM-dd").format(Date())] = 5
        }
        val game = open("G03", ShuerTeActivity::class.java)
        // The round is still allowed, paid with the single gold leaf, which leaves 0.0.
        start(game, "今日剩余0次") // paid with the last gold leaf
        assertEquals("0.0", game.text(R.id.tvCoin))
        assertEquals("结束", game.text(R.id.tvStart))
        // Ends this round.
        game.v(R.id.tvStart).performClick()
        idle()
        // A second start, with no free plays and no leaf left, is refused and the button stays 开始.
        game.v(R.id.tvStart).performClick()
        until("refused") { shownMessage() == "今日免费次数已用完，金叶子不足" }
        assertEquals("开始", game.text(R.id.tvStart))
    }

    @Test
    fun intruderFoundTwiceSubmitsTheShownTime() {
        child()
        val game = open("G04", IntruderActivity::class.java)
        start(game)
        // The question may be dealt after the start, so this waits for 结束.
        until("question") { game.text(R.id.tvStart) == "结束" }
        val grid = game.findViewById<RecyclerView>(R.id.rlvIntruder)
        fun tap(s: String) = cells(grid).first { it.text(R.id.tvText) == s }.v(R.id.tvText).performClick()
        val texts = cells(grid).map { it.text(R.id.tvText) }
        // The most frequent text is the plain one; exactly two cells differ from it.
        val plain = texts.groupingBy { it }.eachCount().maxByOrNull { it.value }!!.key
        val odd = texts.filter { it != plain }
        assertEquals(2, odd.size)
        tap(plain) // finds nothing
        tap(odd[0])
        Thread.sleep(300)
        tap(odd[1])
        result("入侵者", "G04", "1")
    }

    @Test
    fun countShapesWinsOnTheRightCountsAndSubmitsOnce() {
        child()
        val game = open("G05", CountPictureActivity::class.java)
        // Waits for the four source images before starting.
        until("images") { game.arrOriImg.size == 4 }
        start(game)
        // Answer k is the number of cells showing the image that answerMapResultIndex maps k to.
        fun count(k: Int) = game.imgArray.count { it == game.arrOriImg[game.answerMapResultIndex[k]!!] }.toString()
        val fields = listOf(R.id.etAnswerOne, R.id.etAnswerTwo, R.id.etAnswerThree).map { game.findViewById<EditText>(it) }
        fields[0].setText(count(0))
        fields[1].setText(count(1))
        fields[2].setText("99") // a wrong count: the round goes on
        idle()
        // The answer area stays visible while any count is wrong.
        assertEquals(View.VISIBLE, game.v(R.id.clAnswerContent).visibility)
        Thread.sleep(300)
        idle()
        fields[2].setText(count(2))
        // Closing the result and then waiting checks that no second submission follows.
        result("数图形", "G05", "1").v(R.id.ivClose).performClick()
        Thread.sleep(500)
        idle()
        assertEquals(1, submitted("G05").size)
    }

    @Test
    fun colourMemoryPaintedAsRememberedSubmitsTheMemoriseTime() {
        child()
        val game = open("G06", RememberColorActivity::class.java)
        start(game)
        // Three seconds of looper time while the colours are shown to be memorised.
        idleFor(3000)
        val grid = game.findViewById<RecyclerView>(R.id.rlvRememberColor)
        // The colours are read off the cells' ColorDrawable backgrounds.
        val colours = cells(grid).map { (it.v(R.id.tvIndex).background as ColorDrawable).color }
        // Four cells, a 2×2 grid, hence level 2 in the submission below.
        assertEquals(4, colours.size)
        game.v(R.id.tvIRemembered).performClick()
        // paint picks each remembered colour's swatch and then taps that cell.
        paint(game, colours) { cells(grid)[it].v(R.id.tvIndex).performClick() }
        game.v(R.id.tvSubmit).performClick()
        assertEquals("恭喜您，答对了！", game.text(R.id.tvResult))
        result("1阶色块记忆", "G06", "2")
    }

    @Test
    fun mandalaPaintedAsRememberedShowsTheSubmittedSeconds() {
        child()
        val game = open("G07", StramoniumActivity::class.java)
        start(game)
        idleFor(2000)
        val view = game.findViewById<StramoniumView>(R.id.stramoniumView)
        // The remembered colours are read from the view's paths.
        val colours = view.pathArray.map { it.iColor }
        assertTrue(colours.size >= 3)
        game.v(R.id.tvIRemembered).performClick()
        paint(game, colours) {
            val box = RectF()
            view.pathArray[it].path.computeBounds(box, true)
            // Taps each path's centre; path coordinates are multiplied by scaleDiem to get view
            // coordinates.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, box.centerX() * view.scaleDiem, box.centerY() * view.scaleDiem, 0))
        }
        game.v(R.id.tvSubmit).performClick()
        assertEquals("恭喜您，答对了！", game.text(R.id.tvResult))
        result("曼陀罗第一关", "G07", "1")
    }

    @Test
    fun cubeWallRedealsOnGuessingAndSubmitsTheFoundDifference() {
        child()
        val game = open("G08", CubeWallActivity::class.java)
        start(game)
        fun cubes(id: Int) = cells(game.findViewById(id)).map { it.v(R.id.tvIndex) }
        fun difference() = cubes(R.id.rlvLeft).zip(cubes(R.id.rlvRight))
            .indexOfFirst { (it.first.background as ColorDrawable).color != (it.second.background as ColorDrawable).color }
        val first = difference()
        // Five taps on cells after the difference, wrapping at 100 for the 10×10 grid, so none of
        // them is the right cell.
        repeat(5) { cubes(R.id.rlvRight)[(first + 1 + it) % 100].performClick() } // guessing
        assertEquals("听说你蒙题很厉害", ShadowToast.getTextOfLatestToast())
        // Three seconds of looper time for the redeal; the difference is then found again on the
        // new board.
        idleFor(3000)
        cubes(R.id.rlvRight)[difference()].performClick()
        // The level submitted is the grid size, 10.
        assertEquals(View.VISIBLE, result("10x10魔方墙", "G08", "10").v(R.id.ivStageSuccess).visibility)
    }

    @Test
    fun sudokuMarksAClashSubmitsTheSolvedBoardAndTimesTheNextRoundOnce() {
        child()
        val game = open("G09", SudoKuActivity::class.java)
        // 9×9 with 3×3 boxes and no diagonal rule; the clash is corrected first.
        fillIn(game, 9, 3, 3, false, clashLast = false)
        nextRoundTimesOnce(game, "G09")
    }

    @Test
    fun sixBySixSudokuFullBoardWithAClashIsNotSolvedAndTimesTheNextRoundOnce() {
        child()
        val game = open("G10", AnotherSudoKuActivity::class.java)
        // 6×6 with boxes two rows by three columns and both diagonals distinct; the clash is left
        // to the end.
        fillIn(game, 6, 2, 3, true, clashLast = true)
        nextRoundTimesOnce(game, "G10")
    }

    // ---- helpers ----

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** One frame: queued work, layout and drawing. */
    private fun idle() = idleFor(20)

    /** TestEnv.waitUntil with frames passing: a pending layout holds back the queued results. */
    private fun until(what: String, condition: () -> Boolean) {
        // Unlike TestEnv.waitUntil, each pass advances the looper by 20 ms and then sleeps 10 ms
        // of real time, which gives both background threads and frames a chance to run.
        val end = System.currentTimeMillis() + 15000
        // The condition is checked first, so a condition that already holds costs no frame.
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for: $what")
            idle()
            Thread.sleep(10)
        }
    }

    private fun Activity.v(id: Int): View = findViewById(id)
    private fun View.v(id: Int): View = findViewById(id)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.v(id: Int): View = findViewById(id)
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Every item view of a list, once laid out. */
    private fun cells(list: RecyclerView): List<View> {
        var views = emptyList<View?>()
        // Every adapter position must have a view holder; a position without one is off screen or
        // not yet laid out, so the wait goes on.
        until("laid out") {
            idle()
            views = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)?.itemView }
            null !in views
        }
        return views.map { it!! }
    }

    /**
     * The message view of the newest dialog, read only if that dialog is showing; null otherwise,
     * including when there is no dialog or no such view.
     */
    private fun shownMessage(): String? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(com.hb.dialog.R.id.message)?.text?.toString()

    /** A signed-in parent's child with every tile unlocked, chosen as the lamp card chooses it. */
    private fun child() {
        // Growth 1000 is well above the 60 that G07 needs.
        kid = TestEnv.lampWithChild(TestEnv.signIn()).second
        kid.growth = 1000
        // The selected child is set directly, as the card would set it.
        BambooApplication.selectedChild = ChildrenInDevData().apply { bobyId = kid.id; bobyName = kid.name }
        BambooApplication.strSelectedChildId = kid.id
    }

    /** A score an earlier round submitted. */
    private fun played(c: Store.Child, code: String, level: String, times: String) {
        val form = FormBody.Builder().add("bobyId", c.id).add("code", code).add("level", level).add("times", times).build()
        // close() releases the response body.
        OkHttpClient().newCall(Request.Builder().url(backend.domain() + Backend.ROOT + "/auth/act/train").post(form).build()).execute().close()
    }

    /** A game's level list, opened as its hub tile opens it, with the server's rule loaded. */
    private fun levels(code: String): LevelSelectActivity {
        // A tile bean carrying the game code; the level list reads it from the TrainingType extra.
        val bean = TrainingTypeBean().apply { this.code = code; integral = 0; status = "ok" }
        val levels = TestEnv.launch(LevelSelectActivity::class.java, Intent(app, LevelSelectActivity::class.java).putExtra("TrainingType", bean)).get()
        // The rule text loads from the server; an empty level means it has not loaded yet.
        until("rule from server") { levels.mRuleBean.level != "" }
        assertEquals(levels.mRuleBean.level, levels.text(R.id.tvTrainingRules))
        return levels
    }

    private fun seeRank(levels: LevelSelectActivity, row: Int): RankingActivity {
        // Each level row has its own ranking button.
        cells(levels.findViewById(R.id.rlvLevelContainer))[row].v(R.id.tvSeeRank).performClick()
        return TestEnv.follow(levels, RankingActivity::class.java).get()
    }

    private fun rankRows(rank: RankingActivity): List<String> {
        val list = rank.findViewById<RecyclerView>(R.id.rlvRankList)
        // Waits for the ranking to load before laying out its rows.
        until("ranking") { list.adapter!!.itemCount > 0 }
        // Each row becomes name and time, so whole lists can be compared.
        return cells(list).map { it.text(R.id.tvChildName) + " " + it.text(R.id.tvTime) }
    }

    /** The game's first level, tapped in its level list. */
    private fun <T : Activity> open(code: String, cls: Class<T>): T {
        val levels = levels(code)
        // Row 0 is the first level.
        cells(levels.findViewById(R.id.rlvLevelContainer))[0].v(R.id.clRoot).performClick()
        idle()
        return TestEnv.follow(levels, cls).get()
    }

    /** Start: the plays left are checked before the round. */
    private fun start(game: Activity, left: String = "今日剩余4次") {
        game.v(R.id.tvStart).performClick()
        // The plays-left text is filled only after the server check, so the round's state is read
        // after it.
        until("plays checked") { game.text(R.id.tvTrainCountLeft) == left }
    }

    /** The child's scores the backend recorded for a game, as "level:times". */
    private fun submitted(code: String): List<String> = synchronized(backend.store) {
        // Score records are read by reflection on their private fields childId, code, level and
        // times.
        fun Any.f(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as String
        (backend.store.extra["training.scores"] as List<*>? ?: emptyList<Any>()).map { it!! }
            .filter { it.f("childId") == kid.id && it.f("code") == code }.map { it.f("level") + ":" + it.f("times") }
    }

    /** The result view: its title, and the score shown is the one submitted. */
    private fun result(title: String, code: String, level: String): Dialog {
        // The result view is the dialog that holds drawedArea.
        until("result view") { ShadowDialog.getLatestDialog()?.run { isShowing && findViewById<View>(R.id.drawedArea) != null } == true }
        val d = ShadowDialog.getLatestDialog()
        assertEquals(title, d.text(R.id.tvTitle))
        // The submission can arrive after the dialog appears.
        until("score submitted") { submitted(code).isNotEmpty() }
        // Exactly one submission, and its times equals the shown score without 秒.
        assertEquals(listOf(level + ":" + d.text(R.id.tvScore).removeSuffix("秒")), submitted(code))
        return d
    }

    /**
     * Share, then WeChat chat: the picture goes to the gallery (Robolectric's media provider, its
     * file streams stood in for) and from there to WeChat, installed with the signature its SDK checks.
     */
    private fun share(game: Activity, result: Dialog) {
        // One stream stands in for every gallery URI from 1 to 20, since the insert's id is not
        // fixed here.
        val saved = ByteArrayOutputStream()
        for (id in 1L..20L) {
            val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
            shadowOf(game.contentResolver).registerOutputStream(uri, saved)
            shadowOf(game.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(saved.toByteArray()) }
        }
        // The signature the SDK expects is read from its own class by reflection.
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        // A package named com.tencent.mm with that signature is installed, so the SDK's check
        // finds WeChat present.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
            signatures = arrayOf(Signature(signature))
        })
        // The picture is taken from drawedArea, so it must have a width first.
        until("result laid out") { result.v(R.id.drawedArea).width > 0 }
        result.v(R.id.ivShare).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ivWechat).performClick()
        idle()
        assertTrue(saved.size() > 0)
        // The SDK hands the request to WeChat by starting its entry activity.
        val wx = shadowOf(app).nextStartedActivity
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", wx.component!!.className)
        // The request's scene is the chat session.
        assertEquals(SendMessageToWX.Req.WXSceneSession, wx.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1))
    }

    /** Each area gets the swatch of its remembered colour. */
    private fun paint(game: Activity, colours: List<Int>, area: (Int) -> Unit) = colours.forEachIndexed { i, c ->
        val palette = listOf(R.color.RememberColorOne, R.color.RememberColorTwo, R.color.RememberColorThree, R.color.RememberColorFour,
            R.color.RememberColorFive, R.color.RememberColorSix, R.color.RememberColorSeven, R.color.RememberColorEight)
        // palette and swatches line up by index: palette colour i is swatch vColor(i+1).
        val swatches = listOf(R.id.vColor1, R.id.vColor2, R.id.vColor3, R.id.vColor4, R.id.vColor5, R.id.vColor6, R.id.vColor7, R.id.vColor8)
        // Finds the palette entry whose resolved colour equals the remembered one and taps the
        // matching swatch.
        game.v(swatches[palette.indexOfFirst { game.getColor(it) == c }]).performClick()
        area(i)
        idle()
    }

    /**
     * Starts a round, reads the board off the grid and fills in a solution with the number keys,
     * after putting a digit of the first blank's row into it (marked as a clash), fixed first or last.
     */
    private fun fillIn(game: Activity, n: Int, boxRows: Int, boxCols: Int, diagonals: Boolean, clashLast: Boolean) {
        start(game)
        until("puzzle") { game.v(R.id.clOperator).visibility == View.VISIBLE }
        val grid = game.findViewById<RecyclerView>(R.id.rlvSudoKu)
        // Blank cells read as 0.
        val given = cells(grid).map { it.text(R.id.tvText).toIntOrNull() ?: 0 }.toIntArray()
        // Solved on a copy, so given still marks which cells were blank.
        val board = given.copyOf()
        assertTrue(solve(board, n, boxRows, boxCols, diagonals))
        val keys = listOf(R.id.vNumber1, R.id.vNumber2, R.id.vNumber3, R.id.vNumber4, R.id.vNumber5, R.id.vNumber6, R.id.vNumber7, R.id.vNumber8, R.id.vNumber9)
        fun put(i: Int, digit: Int) {
            game.v(keys[digit - 1]).performClick()
            cells(grid)[i].v(R.id.tvText).performClick()
        }
        val blank = given.indexOf(0)
        // The first non-zero given digit in the blank's row is sure to clash there; for n = 9 and
        // blank 12 that row is cells 9 to 17.
        put(blank, (blank / n * n until blank / n * n + n).map { given[it] }.first { it != 0 })
        // The clash shows a duplicate border on the cell.
        assertEquals(View.VISIBLE, cells(grid)[blank].v(R.id.vDuplicateBorder).visibility)
        val order = given.indices.filter { given[it] == 0 }
        // order - blank + blank moves the clashing blank to the end: blanks [3, 7, 12] with blank
        // 3 give [7, 12, 3]. Otherwise the blank is order's first entry, so its clash is corrected
        // first.
        for (i in if (clashLast) order - blank + blank else order) {
            // When the clashing blank comes last, every cell is full but the clash remains, so the
            // round must neither end nor show a result.
            if (i == blank && clashLast) { // full, but not solved
                idle()
                assertEquals(View.GONE, game.v(R.id.tvStart).visibility)
                assertEquals(null, ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.drawedArea))
            }
            put(i, board[i])
        }
    }

    /** After a win the next Start times one round from 0; the board the win dealt is not scored. */
    private fun nextRoundTimesOnce(game: Activity, code: String) {
        // Both games' win shows the 1段数独 title at level 1.
        val result = result("1段数独", code, "1")
        val shown = game.text(R.id.tvSecondCountDown)
        // A win deals a new board, which changes the countdown text.
        until("the win's new board") { game.text(R.id.tvSecondCountDown) != shown }
        result.v(R.id.ivClose).performClick()
        // Five seconds pass with the result closed and before Start; the countdown must not run
        // during them.
        idleFor(5000)
        // Two plays used of five free leaves 3.
        start(game, "今日剩余3次")
        until("next puzzle") { game.v(R.id.tvStart).visibility == View.GONE }
        idleFor(3000)
        // After the 3 s idle the countdown reads about 3.1 s, so timing began at this Start, from
        // zero.
        assertEquals(3.1f, game.text(R.id.tvSecondCountDown).toFloat(), 0.3f)
        // The board dealt on the win was never scored.
        assertEquals(1, submitted(code).size)
    }

    /** Backtracking: rows, columns, boxes and, if asked, both diagonals hold distinct digits. */
    private fun solve(b: IntArray, n: Int, br: Int, bc: Int, diagonals: Boolean): Boolean {
        // Fills the first blank and returns true once no blank is left.
        val i = b.indexOf(0)
        if (i < 0) return true
        val r = i / n
        val c = i % n
        for (digit in 1..n) {
            if (b.indices.any { j ->
                    val jr = j / n
                    val jc = j % n
                    // Box test: with n = 6, br = 2 and bc = 3, cell 14 is row 2, column 2, in box
                    // (1, 0), which covers rows 2–3 and columns 0–2.
                    b[j] == digit && (jr == r || jc == c || (jr / br == r / br && jc / bc == c / bc) ||
                        diagonals && ((r == c && jr == jc) || (r + c == n - 1 && jr + jc == n - 1)))
                }) continue
            b[i] = digit
            if (solve(b, n, br, bc, diagonals)) return true
            // The cell is reset when the branch fails, so a failed call leaves the board as it
            // found it.
            b[i] = 0
        }
        // No digit fits this blank, so the caller tries its next digit.
        return false
    }
}
