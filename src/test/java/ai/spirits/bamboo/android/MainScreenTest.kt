/*
 * Robolectric tests drive the app's main screen and the screens it opens against the test backend
 * and the simulated lamps held by TestEnv.stand, then check the views, the backend store and the
 * lamps. Most tests start from mainWithLamp, which signs in, adds a lamp with a child, lets the
 * caller change them, opens NewMainActivity and waits until the card shows the lamp's battery.
 * After each click, a test waits with settle, which moves the main looper on by 200 ms before each
 * check so posted and delayed work runs. Cards and child view models are read from the static
 * BambooApplication.mAllDataWithDevice, and every launched controller goes into opened so later
 * steps can pause, resume or destroy a screen by its activity.
 */
package ai.spirits.bamboo.android

import ai.spirits.bamboo.android.activity.ChatActivity
import ai.spirits.bamboo.android.activity.ManageDeviceActivity
import ai.spirits.bamboo.android.activity.MineActivity
import ai.spirits.bamboo.android.activity.SettingActivity
import ai.spirits.bamboo.android.activity.ShowPhotoActivity
import ai.spirits.bamboo.android.activity.TalkingActivity
import ai.spirits.bamboo.android.adapters.ChatMsgAdapter
import ai.spirits.bamboo.android.adapters.StudyHistoryInMainPageAdapter
import ai.spirits.bamboo.android.adapters.TalkingMsgAdapter
import ai.spirits.bamboo.android.widget.GenerateADeviceOperateView
import ai.spirits.bamboo.android.wxapi.WXEntryActivity
import ai.spirits.bamboo.stubs.Lamp
import ai.spirits.bamboo.stubs.StudyRoutes
import ai.spirits.bamboo.stubs.Store
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alibaba.fastjson.JSONObject
import com.cyralor.core.utils.LocalStoreUtils
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** The main screen's device cards, the lamp over MQTT, the mine and settings screens. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Holds every controller launched through open and next, in order, so a step can find the
     * controller that owns a given activity by identity and drive its lifecycle.
     */
    private val opened = ArrayList<ActivityController<*>>()
    /**
     * These are getters, not stored values, so each read sees what TestEnv.stand, the application
     * and the preferences hold at the time of use rather than when the test instance was built.
     */
    private val backend get() = TestEnv.stand.backend
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = LocalStoreUtils.getInstance(app)

    @Before
    fun setUp() {
        // _BigGiftDialog is static on BambooApplication. Clearing it here keeps a dialog left by
        // an earlier test from answering the gift box wait in
        // giftBoxAndFreeVipCallTheBackendAndUpdateTheCard.
        TestEnv.fresh()
        BambooApplication._BigGiftDialog = null
    }

    @After
    fun tearDown() {
        TestEnv.end()
        // Two tests raise backend.store.deviceVersion. This puts it back to v1.0.5, the version
        // the upgrade test still expects on a lamp that was not upgraded.
        backend.store.deviceVersion = "v1.0.5"
    }

    /**
     * Launches through TestEnv, records the controller in opened and returns the activity itself.
     */
    private fun <T : Activity> open(cls: Class<T>): T = TestEnv.launch(cls).also { opened.add(it) }.get()

    /** The screen the given one started, the caller paused as the system does. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // If from was not launched through open or next, find returns null and the caller is not
        // paused. The new screen is still followed.
        opened.find { it.get() === from }?.pause()
        return TestEnv.follow(from, cls).also { opened.add(it) }.get()
    }

    /** Like TestEnv.waitUntil, and the app's timed work (delays) runs on too. */
    private fun settle(what: String, condition: () -> Boolean) = TestEnv.waitUntil(what) {
        // Robolectric's main looper does not advance time by itself. Idling 200 ms per poll lets
        // postDelayed work and timers run between checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        condition()
    }

    /**
     * Fails with a NullPointerException if the stand holds no lamp for this deviceNo.
     */
    private fun lampOf(device: Store.Device): Lamp = TestEnv.stand.lamps[device.deviceNo]!!

    /**
     * Both !! throw if the device has no view model yet or its card is not built. Tests that
     * cannot be sure the card exists wait on ?.card first, as the upgrade test does.
     */
    private fun card(device: Store.Device): GenerateADeviceOperateView =
        BambooApplication.mAllDataWithDevice.deviceVMs[device.deviceNo]!!.card!!

    private fun childVM(device: Store.Device) = BambooApplication.mAllDataWithDevice.deviceVMs[device.deviceNo]!!.selectedChildVM!!

    /** Signed in with one lamp (set up by [prepare]) and the main screen showing its state. */
    private fun mainWithLamp(prepare: (Store.Device, Lamp) -> Unit = { _, _ -> }): Triple<NewMainActivity, Store.Device, Store.Child> {
        val user = TestEnv.signIn()
        val (device, child) = TestEnv.lampWithChild(user)
        // prepare runs before the main screen opens, so changes to the device record or the lamp
        // are already in place on the first load.
        prepare(device, lampOf(device))
        val main = open(NewMainActivity::class.java)
        settle("lamp state on the card") {
            // The card's battery text is the lamp's battery with a percent sign. A lamp at 64 must
            // show "64%" before the triple is returned.
            BambooApplication.mAllDataWithDevice.deviceVMs[device.deviceNo]?.card?.tvBattery?.text == "${lampOf(device).battery}%"
        }
        return Triple(main, device, child)
    }

    /** A second lamp (with a child) of the lamp's owner, added before the main screen opens. */
    private fun secondLamp(first: Store.Device): Pair<Store.Device, Store.Child> =
        TestEnv.lampWithChild(backend.store.users[first.ownerId]!!, "小红")

    private fun send(activity: Activity, text: String) {
        // The text is set before the send button is clicked, because the click reads whatever the
        // edit field holds at that moment.
        activity.findViewById<EditText>(R.id.etTextView).setText(text)
        activity.findViewById<View>(R.id.ivSend).performClick()
    }

    /** A request to the backend as another user would send it. */
    private fun postAs(user: Store.User, path: String, json: String) {
        // The URL is the backend domain, then the fixed REST prefix, then path. The Authorization
        // header carries the store's token for that user, so the backend treats the call as coming
        // from them and not from the signed-in user.
        val request = Request.Builder().url(backend.domain() + "/ai-nze-server/api/rest" + path)
            .header("Authorization", backend.store.tokenFor(user.id))
            .post(json.toRequestBody("application/json".toMediaType())).build()
        // The call is synchronous and its response is closed at once. The status is not checked,
        // so the test sees the result only through what the app shows afterwards.
        OkHttpClient().newCall(request).execute().close()
    }

    @Test
    fun mineShowsTheUserAndSettingsWritePreferencesAndRevokeTheAccount() {
        val user = TestEnv.signIn("王妈妈")
        val main = open(NewMainActivity::class.java)
        main.findViewById<View>(R.id.tvMine).performClick()
        val mine = next(main, MineActivity::class.java)
        assertEquals("王妈妈", mine.findViewById<TextView>(R.id.tvUserName).text.toString())

        mine.findViewById<View>(R.id.rlSetting).performClick()
        val setting = next(mine, SettingActivity::class.java)
        val notification = setting.findViewById<CheckBox>(R.id.cbNotification)
        // The notification switch starts checked. One click turns it off and one click turns
        // font-fit on, and both are stored as the strings "false" and "true".
        assertTrue(notification.isChecked)
        notification.performClick()
        setting.findViewById<CheckBox>(R.id.cbFontFitSystem).performClick()
        assertEquals("false", prefs.getString("Notification"))
        assertEquals("true", prefs.getString("FontFitSystem"))

        setting.findViewById<View>(R.id.tvRevoke).performClick()
        // This uses waitUntil directly, so the main looper is not idled for extra time while the
        // revoke request completes.
        TestEnv.waitUntil("revoked") { shadowOf(setting).peekNextStartedActivity() != null }
        assertEquals(WXEntryActivity::class.java.name, shadowOf(setting).nextStartedActivity.component!!.className)
        // Revoking removes the user from the backend store and clears the stored userId to an
        // empty string.
        assertNull(backend.store.users[user.id])
        assertEquals("", prefs.userId)
    }

    @Test
    fun cardShowsBatteryVolumeAndOnlineFromTheLampAndNoLampOffersBinding() {
        val user = TestEnv.signIn()
        val empty = open(NewMainActivity::class.java)
        val pages = empty.findViewById<ViewPager>(R.id.vpDevices)
        // With no devices, the pager still has exactly one page, which carries the error container
        // and the bind button.
        settle("device list") { backend.store.devicesOf(user.id).isEmpty() && pages.adapter?.count == 1 }
        val page = pages.getChildAt(0)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.clErrContainer).visibility)
        page.findViewById<View>(R.id.tvGoBindDevice).performClick()
        assertEquals(ManageDeviceActivity::class.java.name, shadowOf(empty).nextStartedActivity.component!!.className)
        // The empty main screen is destroyed fully before the lamp is added, so the next launch
        // loads the device list from scratch.
        opened.first { it.get() === empty }.pause().stop().destroy()

        val (device, _) = TestEnv.lampWithChild(user)
        lampOf(device).battery = 64
        // Volume levels map to views offset by one: volume 1 selects tvLv2, volume 3 selects
        // tvLv4, and volume 0 selects tvLv1.
        lampOf(device).volume = 1
        open(NewMainActivity::class.java)
        settle("lamp state") { BambooApplication.mAllDataWithDevice.deviceVMs[device.deviceNo]?.card?.tvBattery?.text == "64%" }
        val card = card(device)
        assertEquals("小叶精灵[${device.deviceNo}]", card.tvDeviceNo.text.toString())
        assertTrue(card.tvLv2.isSelected)
        assertEquals(R.drawable.shebeizaixianimg, shadowOf(card.acivDevOnlineStatus.background).createdFromResId)
        // The test ends only after the lamp's version reply is recorded in c1005Map.
        settle("version answered") { BambooApplication.c1005Map.containsKey(device.deviceNo) }
    }

    @Test
    fun volumeSetOnTheCardReachesTheLamp() {
        val (_, device, _) = mainWithLamp()
        val card = card(device)
        card.ivSetVolume.performClick()
        settle("volume panel") { card.clVolumeController.visibility == View.VISIBLE }
        card.tvLv4.performClick()
        settle("new volume") { lampOf(device).volume == 3 && card.tvLv4.isSelected }
        assertTrue(!card.tvLv2.isSelected)
    }

    @Test
    fun photoFromTheCardOpensTheLampsPictureAndSavesIt() {
        val (main, device, _) = mainWithLamp()
        settle("photos left") { card(device).tvCaptureCount.visibility == View.VISIBLE }
        // The card's photo counter is read as an int, so the test can later expect exactly one
        // less after a capture.
        val left = card(device).tvCaptureCount.text.toString().toInt()
        card(device).ivCapturePicture.performClick()
        settle("photo arrived") { shadowOf(main).peekNextStartedActivity() != null }
        val photo = next(main, ShowPhotoActivity::class.java)
        val view = photo.findViewById<ImageView>(R.id.iv_photo)
        settle("photo shown") { view.drawable != null }

        // Storage permissions are granted before the save click so the save can go ahead and show
        // its success toast.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
        photo.findViewById<View>(R.id.tvSaveToAlbum).performClick()
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())

        // back on the main screen, the card counts the photo taken
        opened.first { it.get() === main }.resume()
        // The count is checked only after the main screen is resumed, when it reloads the card.
        settle("one photo fewer") { card(device).tvCaptureCount.text.toString() == (left - 1).toString() }
    }

    @Test
    fun photoRefusedOnceTheDaysAllowanceIsUsedIsTold() {
        val (main, device, _) = mainWithLamp()
        // The owner's used day is set to today's date in yyyy-MM-dd format and photosUsed to 5.
        // The test treats this as the day's allowance already spent, so the capture must be
        // refused with a dialog.
        backend.store.users[device.ownerId]!!.apply { usedDay = SimpleDateFormat("yyyy-MM-dd").format(Date()); photosUsed = 5 }
        card(device).ivCapturePicture.performClick()
        settle("refusal shown") {
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(com.hb.dialog.R.id.message)?.text?.toString() == "今日抓拍次数已用完"
        }
        // No screen may have been started, which shows the capture was refused before any photo
        // was opened.
        assertNull(shadowOf(main).peekNextStartedActivity())
    }

    @Test
    fun messageFromTheTalkingScreenIsPlayedByTheLamp() {
        val (main, device, _) = mainWithLamp()
        card(device).ivChatWithYeerGenie.performClick()
        val talk = next(main, TalkingActivity::class.java)
        send(talk, "早点睡觉")
        val messages = talk.findViewById<RecyclerView>(R.id.rlvMsgList).adapter as ChatMsgAdapter
        // A sent message counts as played only when its entry in the list has isReached set to
        // true.
        settle("played") { messages.data.any { it.strText == "早点睡觉" && it.isReached == true } }
        // The lamp plays the text with a fixed prefix added, and it plays exactly one message.
        assertEquals(listOf("家涨说早点睡觉"), lampOf(device).played)
    }

    @Test
    fun messageToAMutedLampAsksFirstAndTurnsTheSoundOn() {
        val (main, device, _) = mainWithLamp()
        card(device).ivSetVolume.performClick()
        card(device).tvLv1.performClick()
        settle("muted") { lampOf(device).volume == 0 }
        // Pausing and resuming makes the main screen reload the device list, so the family bean's
        // iVolume becomes "0" before the talking screen reads it.
        opened.first { it.get() === main }.pause().resume()
        settle("device list says muted") { BambooApplication.mAllDataWithDevice.deviceVMs[device.deviceNo]!!._deviceInFamilyBean.iVolume == "0" }
        card(device).ivChatWithYeerGenie.performClick()
        val talk = next(main, TalkingActivity::class.java)
        send(talk, "早点睡觉")
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("设备静音模式无法播放声音，\n是否开启？", dialog.findViewById<TextView>(com.hb.dialog.R.id.message).text.toString())
        // Confirming the dialog raises the volume to 1 (tvLv2) and nothing is played. The message
        // is not sent on to the lamp.
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        settle("sound on") { lampOf(device).volume == 1 }
        assertTrue(lampOf(device).played.isEmpty())
    }

    @Test
    fun chatSendsThePromptAndShowsTheReply() {
        val (main, device, child) = mainWithLamp()
        // With 3 gold leaves, one prompt leaves 2, so each prompt costs one leaf.
        child.goldLeaf = 3
        card(device).llGoChat.performClick()
        val chat = next(main, ChatActivity::class.java)
        send(chat, "天空为什么是蓝色的？")
        val messages = chat.findViewById<RecyclerView>(R.id.rlvMsgList).adapter as TalkingMsgAdapter
        // Two entries: the prompt and the reply. The reply contains the prompt's text.
        settle("reply") { messages.data.size == 2 }
        assertTrue(messages.data[1].strText!!.contains("天空为什么是蓝色的"))
        assertEquals(2, child.goldLeaf)
    }

    @Test
    fun olderLampIsOfferedTheUpgradeAndShowsItsProgressToTheEnd() {
        // The backend now offers v1.0.6 while the lamps report v1.0.5, so both lamps are older.
        backend.store.deviceVersion = "v1.0.6"
        var second: Store.Device? = null
        // prepare cannot return a value, so it stores the second lamp in the captured var for use
        // after the main screen is up.
        val (_, first, _) = mainWithLamp { d, _ -> second = secondLamp(d).first }
        // the lamp that is not the default one is upgraded from its own card
        val device = second!!
        settle("second card") { BambooApplication.mAllDataWithDevice.deviceVMs[device.deviceNo]?.card != null }
        val card = card(device)
        settle("upgrade offered") { card.clDevUpgrade.visibility == View.VISIBLE }
        card.tvUpgradeNow.performClick()
        // Progress is read from the latest dialog's hint text until it reaches the completion
        // text.
        settle("upgrade done") {
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvHintText)?.text?.toString() == "更新完成"
        }
        assertEquals("v1.0.6", lampOf(device).version)
        assertEquals("v1.0.6", device.version)
        // Only the lamp whose card was used is upgraded. The default lamp keeps v1.0.5.
        assertEquals("v1.0.5", lampOf(first).version)
    }

    @Test
    fun studySessionDrawsTheLiveChartAndTodaysHistory() {
        val (main, device, child) = mainWithLamp()
        // A session with scores 30, 85 and 90 yields four chart points, because the chart starts
        // with a 0 point.
        lampOf(device).runStudySession(child.id, intArrayOf(30, 85, 90))
        val vm = childVM(device)
        settle("session drawn") { vm.chartDatas.size == 4 && !vm.isStudying }
        assertEquals(listOf(0f, 30f, 85f, 90f), vm.chartDatas.map { it.score })
        assertEquals(4, card(device).myZoomLineChart.container.lineDataArray[0].size)
        assertEquals("本次学习结束", card(device).tvStudyHint.text.toString())
        // the chart scrolled to its end shows the focus of the last point
        card(device).myZoomLineChart.scrollview.scrollTo(100000, 0)
        settle("focus state") { card(device).tvStudyStateContent.text.toString() == "小主人深度专注,90分" }
        assertEquals(4, card(device).studyInfoAnimate)

        // back on the main screen, today's history holds the session
        opened.first { it.get() === main }.pause().resume()
        settle("today's history") {
            (card(device).rlvTodayStudyHistory.adapter as StudyHistoryInMainPageAdapter).itemCount == 1
        }
    }

    @Test
    fun studyPlanChosenOnTheCardReachesBackendAndLamp() {
        val (_, device, child) = mainWithLamp()
        // A single score of 70 gives two chart points: the leading 0 and 70.
        lampOf(device).runStudySession(child.id, intArrayOf(70))
        settle("session drawn") { childVM(device).chartDatas.size == 2 }
        val card = card(device)
        card.rbPlane.performClick()
        settle("plan chooser") { card.clSetPlaneContainer.visibility == View.VISIBLE }
        card.tvSetupStudyPlan.performClick()
        settle("plan set") { lampOf(device).plans[child.id] != null }
        // The chosen plan reaches the lamp as the string "10" and the backend child record as the
        // int 10.
        assertEquals("10", lampOf(device).plans[child.id])
        assertEquals(10, child.studyPlan)
    }

    @Test
    fun giftBoxAndFreeVipCallTheBackendAndUpdateTheCard() {
        // the default lamp's gift is taken; the second lamp's card offers its own
        var second: Pair<Store.Device, Store.Child>? = null
        // The default lamp's gift is marked taken before loading. Only the second lamp, added in
        // the same prepare, still has a gift to offer.
        val (main, first, _) = mainWithLamp { d, _ -> d.bigGiftStatus = 1; second = secondLamp(d) }
        val (device, child) = second!!
        val pages = main.findViewById<ViewPager>(R.id.vpDevices)
        settle("two cards") { pages.adapter?.count == 2 }
        // Moving the pager to the second card is what brings up its gift dialog.
        pages.currentItem = 1
        settle("gift box") { BambooApplication._BigGiftDialog?.isShowing == true }
        BambooApplication._BigGiftDialog!!.findViewById<View>(R.id.tvGetPresent).performClick()
        // Taking the gift sets the second device's bigGiftStatus to 1 and gives its child 10 gold
        // leaves, shown on its card.
        settle("leaves on the card") { card(device).tvGoldLeafInDO.text.toString() == "10" }
        assertEquals(1, device.bigGiftStatus)
        assertEquals(10, child.goldLeaf)

        val card = card(first)
        assertEquals(View.VISIBLE, card.tvGetVip.visibility)
        card.tvGetVip.performClick()
        settle("vip") { card.tvGetVip.visibility == View.GONE }
        assertEquals(1, backend.store.users[first.ownerId]!!.vip)
        // After the free VIP is taken, the first card's photo count reads "30".
        assertEquals("30", card.tvCaptureCount.text.toString())
    }

    @Test
    fun pushedNoticesOpenApprovalsNotifyLowBatteryAndRefreshTheDevices() {
        val (main, device, _) = mainWithLamp()
        val neighbour = backend.store.addUser("邻居", "13900000999")
        // The neighbour asks to bind the owner's lamp. The backend pushes an approval notice to
        // the owner's main screen, and confirming it opens ManageDeviceActivity with index "2".
        postAs(neighbour, "/auth/user/bindingDevice", "{\"userId\":\"${neighbour.id}\",\"deviceNo\":\"${device.deviceNo}\",\"mac\":\"${device.mac}\",\"version\":\"\",\"deviceName\":\"\"}")
        settle("approval notice") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_confirm) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        settle("approvals opened") { shadowOf(main).peekNextStartedActivity() != null }
        val approvals = shadowOf(main).nextStartedActivity
        assertEquals(ManageDeviceActivity::class.java.name, approvals.component!!.className)
        assertEquals("2", approvals.getStringExtra("index"))

        // Robolectric's shadow of the system NotificationManager records every notification the
        // app posts.
        val notices = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        lampOf(device).pushLowBattery()
        settle("low battery notice") { notices.allNotifications.size == 1 }
        // With the Notification preference set to "false", a second low-battery push must not add
        // a notification.
        prefs.setString("Notification", "false")
        lampOf(device).pushLowBattery()
        // The condition is already true, but settle idles the looper once first, giving the app
        // time to handle the push before the count is checked.
        settle("second notice handled") { true }
        assertEquals(1, notices.allNotifications.size)

        TestEnv.lampWithChild(backend.store.users[device.ownerId]!!, "小红")
        // A lamp added on the backend appears only after the owner is refreshed. The main screen
        // must then show two pages.
        backend.refreshUser(device.ownerId)
        settle("two cards") { main.findViewById<ViewPager>(R.id.vpDevices).adapter?.count == 2 }
    }

    @Test
    fun mainScreenShowsTheCardsAgainWhenReopenedOrRecreated() {
        // what is thrown on the main thread (in the app's coroutines too) would end the app
        val crashes = ArrayList<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        // The handler is replaced so that exceptions on this thread are collected instead of
        // ending the run. It is restored in finally, even if a wait fails.
        thread.setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            val (main, device, _) = mainWithLamp()
            opened.first { it.get() === main }.pause().stop().destroy()
            // The controller is kept here rather than through open, because recreate must be
            // called on it.
            val again = TestEnv.launch(NewMainActivity::class.java).also { opened.add(it) }
            // The card must belong to the new activity, not the destroyed one, and show the lamp's
            // current battery.
            val shown = { card(device).context === again.get() && card(device).tvBattery.text == "${lampOf(device).battery}%" }
            settle("card shown again", shown)
            again.recreate()
            settle("card shown after recreating", shown)
        } finally {
            thread.uncaughtExceptionHandler = handler
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun newerLampIsNotOfferedAnUpgrade() {
        // The backend offers v1.5.0, the device record says v1.5.0 and the lamp reports v2.0.0, so
        // no upgrade may be offered.
        backend.store.deviceVersion = "v1.5.0"
        val (_, device, _) = mainWithLamp { d, lamp ->
            d.version = "v1.5.0"
            lamp.version = "v2.0.0"
        }
        settle("version answered") { BambooApplication.c1005Map.containsKey(device.deviceNo) }
        // One more looper advance after the version reply, so the card has applied it before
        // visibility is checked.
        settle("card settled") { true }
        assertEquals(View.GONE, card(device).clDevUpgrade.visibility)
    }

    @Test
    fun cardShowsOfflineAndTheBatteryAgainWhenTheLampReturns() {
        val (_, device, _) = mainWithLamp()
        val lamp = lampOf(device)
        lamp.online = false
        // The lamp goes off line and the owner is refreshed, and the card then switches to the
        // offline drawable.
        backend.refreshUser(device.ownerId)
        settle("offline") { shadowOf(card(device).acivDevOnlineStatus.background).createdFromResId == R.drawable.shebeilixianimg }
        // back at once: the lamp announces it is on line again
        lamp.battery = 40
        // The battery is changed before the lamp returns, so "40%" on the card proves the state
        // was read again after the return.
        lamp.online = true
        settle("online again") { card(device).tvBattery.text == "40%" }
        assertEquals(R.drawable.shebeizaixianimg, shadowOf(card(device).acivDevOnlineStatus.background).createdFromResId)
    }

    @Test
    fun talkingScreenAsksTheLampAgainWhileItIsOffline() {
        val (main, device, _) = mainWithLamp()
        card(device).ivChatWithYeerGenie.performClick()
        val talk = next(main, TalkingActivity::class.java)
        val offline = talk.findViewById<View>(R.id.clOffLine)
        lampOf(device).online = false
        // Calls sendC1007 directly with the lamp's id, so the talking screen gets the lamp's reply
        // while it is off line.
        BambooApplication.sendC1007("ai-device-${device.deviceNo}")
        settle("offline shown") { offline.visibility == View.VISIBLE }
        lampOf(device).online = true
        settle("online again") { offline.visibility == View.GONE }
    }

    @Test
    fun noStudyTodayShowsTheTotalInHours() {
        val (_, device, child) = mainWithLamp { d, _ ->
            val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            // The session starts two days before now, so nothing falls on today. Points lie at 0,
            // 90 and 91 minutes from the start, each with score 50 and the type shown.
            val start = System.currentTimeMillis() - 86400000L * 2
            val points = listOf(0L to "B2001", 90L to "B2003", 91L to "B2000").map { (m, type) ->
                mapOf("time" to f.format(Date(start + m * 60000)), "score" to 50, "type" to type)
            }
            StudyRoutes.addSession(backend, JSONObject(mapOf(
                "deviceNo" to d.deviceNo, "bobyId" to backend.store.childrenOf(d.deviceNo)[0].id,
                "start" to points[0]["time"], "end" to points[2]["time"], "points" to points)))
        }
        // 5400 seconds is 90 minutes, from the first point to the second. Shown in hours this is
        // 1.5, and the progress bar reads 90.
        settle("total known") { childVM(device).totalStudyLength == 5400 }
        backend.refreshUser(device.ownerId)
        settle("no study today") { card(device).tvTotalStudyTimeInNoData.text.toString() == "累计学习时长：1.5小时" }
        assertEquals(90, card(device).pbLearnProgress1.progress)
    }
}
