/*
 * Robolectric tests of binding lamps over BLE, changing a lamp's Wi-Fi, rescue upgrades and device
 * management, run against the stub backend and simulated lamps held by TestEnv.stand. setUp resets
 * TestEnv and ManageDeviceActivity's static selection state, turns Bluetooth on, grants location
 * permissions and enables GPS. Each test signs a user in by writing credentials into
 * LocalStoreUtils and LocalData, puts devices, children, binders and bind requests straight into
 * the store, then drives the screens by clicks and follow. Results are polled with
 * TestEnv.waitUntil, or with waitIdling where the app's own timers must also advance.
 */
package ai.spirits.bamboo.android

import ai.spirits.bamboo.android.DeviceUpgrade.DeviceUpgradeActivity
import ai.spirits.bamboo.android.activity.AddChildActivity
import ai.spirits.bamboo.android.activity.ConsummationActivity
import ai.spirits.bamboo.android.activity.DevNChildrenActivity
import ai.spirits.bamboo.android.activity.ManageDeviceActivity
import ai.spirits.bamboo.android.activity.ManageDeviceDetailActivity
import ai.spirits.bamboo.android.activity.MineActivity
import ai.spirits.bamboo.android.activity.PairWifiActivity
import ai.spirits.bamboo.android.activity.SearchDeviceActivity
import ai.spirits.bamboo.android.adapters.BindStepsAdapter
import ai.spirits.bamboo.android.bean.ChildInformationBean
import ai.spirits.bamboo.stubs.Backend
import ai.spirits.bamboo.stubs.Lamp
import ai.spirits.bamboo.stubs.Store
import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.clj.fastble.data.BleDevice
import com.cyralor.core.LocalData
import com.cyralor.core.async.AsyncManager
import com.cyralor.core.async.OnDataListener
import com.cyralor.core.utils.LocalStoreUtils
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Binding a lamp over BLE, changing its Wi-Fi, rescue upgrade, device management. */
@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    /**
     * Getters, so each access reads what TestEnv and BambooApplication hold at the time of the
     * call.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = TestEnv.stand.backend.store
    private val vms get() = BambooApplication.mAllDataWithDevice.deviceVMs
    /**
     * Set by each test's first signIn and read by the helpers that need the current user.
     */
    private lateinit var me: Store.User

    companion object {
        /**
         * In the companion so it keeps counting across the fresh instance JUnit makes for each
         * test; it gives each new lamp's MAC its last byte.
         */
        private var macs = 0
    }

    @Before
    fun setUp() {
        TestEnv.fresh()
        // Static fields outlive both the activity and the test instance, so they are reset before
        // every test.
        ManageDeviceActivity.bIsSelectAll = false
        ManageDeviceActivity.lOtherQuestList = ArrayList()
        BluetoothAdapter.getDefaultAdapter().enable()
        // Location permissions are granted and GPS is enabled before any screen checks them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After
    fun tearDown() = TestEnv.end()

    @Test
    fun bindNewLampOverBleThenAddChildAndItsCardShows() {
        // signIn returns its user so the test can keep it in me.
        me = signIn(TestEnv.signIn())
        val lamp = newLamp()
        val main = launch(NewMainActivity::class.java)
        // The bind entry on the main screen, with no lamp bound yet.
        main.click(R.id.tvGoBindDevice)
        val manage = follow(main, ManageDeviceActivity::class.java)
        manage.click(R.id.ivAddDevice)
        val search = follow(manage, SearchDeviceActivity::class.java)
        // The BLE scan is asynchronous, so the lamp's row is polled for.
        TestEnv.waitUntil("lamp found") { rowOf(search, lamp) != null }
        tap(rowOf(search, lamp)!!.findViewById(R.id.tvStartPairWifi))
        val pair = follow(search, PairWifiActivity::class.java)

        // An empty SSID keeps the connect button disabled even with a password; filling the SSID
        // enables it.
        pair.findViewById<EditText>(R.id.etWifiPwd).setText("secret88")
        pair.findViewById<EditText>(R.id.etWifiSSID).setText("")
        assertFalse(pair.findViewById<View>(R.id.tvConnectNetwork).isEnabled)
        pair.findViewById<EditText>(R.id.etWifiSSID).setText("HomeWiFi")
        assertTrue(pair.findViewById<View>(R.id.tvConnectNetwork).isEnabled)
        pair.click(R.id.tvConnectNetwork)
        waitIdling("bound") { pair.text(R.id.tvBindResult).isNotEmpty() }
        assertTrue(pair.text(R.id.tvBindResult).startsWith("您已成功绑定小叶精灵"))
        val steps = (pair.findViewById<RecyclerView>(R.id.rlvBindSteps).adapter as BindStepsAdapter).getAllData()
        // Rows named "------" are separators; each of the three real steps must end with status 1.
        assertEquals(listOf(1, 1, 1), steps.filter { it.strStepName != "------" }.map { it.iStatus })
        // The new lamp has the signed-in user as its one binder.
        assertEquals(listOf(me.id), store.devices[lamp.deviceNo]!!.binders)

        pair.click(R.id.tvConform)
        // After binding, the confirm button starts AddChildActivity carrying the lamp's deviceNo.
        val addChild = shadowOf(pair).nextStartedActivity
        assertEquals(AddChildActivity::class.java.name, addChild.component!!.className)
        assertEquals(lamp.deviceNo, addChild.getStringExtra("deviceNo"))
        // The main screen stays alive underneath, and its card shows the new lamp once the device
        // list reloads.
        TestEnv.waitUntil("card shown") { main.findViewById<TextView>(R.id.tvDeviceNo)?.text?.toString() == "小叶精灵[${lamp.deviceNo}]" }
    }

    @Test
    fun lampOfAnotherUserOffersContinueBindingAndItsOwnerApproves() {
        val owner = store.addUser("王爸爸", null)
        val lamp = newLamp()
        // The lamp is already bound to the owner, so the pairing screen offers to continue
        // binding.
        store.addDevice(owner.id, lamp.deviceNo, lamp.mac, "v1.0.5")
        me = signIn(TestEnv.signIn("李妈妈"))
        // SearchDeviceActivity leaves the picked lamp here before it opens the pairing screen.
        BambooApplication.currectBleDevice = BleDevice("Yeer Genie", lamp.mac, -50)
        val pair = launch(PairWifiActivity::class.java)
        TestEnv.waitUntil("offer") { pair.findViewById<View>(R.id.rlHasBeenBinded).visibility == View.VISIBLE }
        assertEquals("继续绑定", pair.text(R.id.tvBind))
        pair.click(R.id.tvBind)
        // Continuing files a bind request: the binders stay the owner alone until the owner
        // approves.
        waitIdling("request filed") { pair.text(R.id.tvBindResult) == "您已成功绑定小叶精灵" }
        assertEquals(listOf(owner.id), store.devices[lamp.deviceNo]!!.binders)

        // The owner opens the approvals as the C2002 notice does.
        signIn(owner)
        // The "index" extra of "2" opens the list of requests the next lines read.
        val intent = Intent(app, ManageDeviceActivity::class.java).putExtra("index", "2")
        val manage = launch(ManageDeviceActivity::class.java, intent)
        TestEnv.waitUntil("request listed") { manage.rows(R.id.rlvQuestList).size == 1 }
        assertEquals("李妈妈", manage.rows(R.id.rlvQuestList)[0].text(R.id.tvPersionName))
        // Selects every listed request before agreeing.
        manage.click(R.id.ivSelectAllApproves)
        manage.click(R.id.tvAgree)
        TestEnv.waitUntil("approved") { store.devices[lamp.deviceNo]!!.binders.contains(me.id) }
        // Once the approved request leaves the list, the no-data view shows.
        TestEnv.waitUntil("list emptied") { manage.findViewById<View>(R.id.rlNoQuestData).visibility == View.VISIBLE }
    }

    @Test
    fun pairingWithAWifiTheLampCannotJoinFailsAndBindsNothing() {
        me = signIn(TestEnv.signIn())
        val lamp = newLamp()
        BambooApplication.currectBleDevice = BleDevice("Yeer Genie", lamp.mac, -50)
        val pair = launch(PairWifiActivity::class.java)
        pair.findViewById<EditText>(R.id.etWifiSSID).setText("Cafe_5G")
        // Typing this SSID shows tvHint at once, before any connect attempt.
        assertEquals(View.VISIBLE, pair.findViewById<View>(R.id.tvHint).visibility)
        pair.findViewById<EditText>(R.id.etWifiPwd).setText("secret88")
        pair.click(R.id.tvConnectNetwork)
        TestEnv.waitUntil("failure shown") { pair.text(R.id.tvBindResult).startsWith("绑定小叶精灵失败") }
        // The failed pairing leaves no device record for the lamp.
        assertEquals(null, store.devices[lamp.deviceNo])

        // A lamp at its binder limit offers no binding at all.
        val full = newLamp()
        val owner = store.addUser("满员", null)
        // The owner plus the four added family members make five binders, enough for the screen to
        // show the limit message.
        store.addDevice(owner.id, full.deviceNo, full.mac, "v1.0.5").binders.addAll((1..4).map { store.addUser("家人$it", null).id })
        BambooApplication.currectBleDevice = BleDevice("Yeer Genie", full.mac, -50)
        val again = launch(PairWifiActivity::class.java)
        TestEnv.waitUntil("limit shown") { again.text(R.id.tvBeenBindedHint).startsWith("已达绑定人数上限") }
        // At the limit the bind button is hidden outright, not only disabled.
        assertEquals(View.GONE, again.findViewById<View>(R.id.tvBind).visibility)
    }

    @Test
    fun changeWifiFromDeviceDetailPairsWithoutBinding() {
        me = signIn(TestEnv.signIn())
        val (device, _) = TestEnv.lampWithChild(me)
        val lamp = TestEnv.stand.lamps[device.deviceNo]!!
        // Gives the bound lamp NewRouter as a network it can join and a newer version to report.
        lamp.ssids.add("NewRouter")
        lamp.version = "v1.0.9"
        newLamp() // an unbound lamp nearby is not offered
        val detail = openDetail(device.deviceNo)
        detail.click(R.id.llChangeWiFi)
        val search = follow(detail, SearchDeviceActivity::class.java)
        TestEnv.waitUntil("lamp found") { rowOf(search, lamp) != null }
        // Only the bound lamp is listed; the stray lamp from newLamp is not offered in this mode.
        assertEquals(1, search.rows(R.id.rlvBleDeviceResult).size)
        assertEquals("重新配网", rowOf(search, lamp)!!.text(R.id.tvStartPairWifi))
        tap(rowOf(search, lamp)!!.findViewById(R.id.tvStartPairWifi))
        val pair = follow(search, PairWifiActivity::class.java)
        assertEquals("更换小叶精灵WiFi", pair.text(R.id.tvTitle))
        pair.findViewById<EditText>(R.id.etWifiSSID).setText("NewRouter")
        pair.findViewById<EditText>(R.id.etWifiPwd).setText("secret88")
        pair.click(R.id.tvConnectNetwork)
        TestEnv.waitUntil("changed") { pair.text(R.id.tvBindResult) == "您已成功更换WiFi" }
        pair.click(R.id.tvConform)
        // Confirming after a Wi-Fi change leads back to the main screen, not to adding a child.
        assertEquals(NewMainActivity::class.java.name, shadowOf(pair).nextStartedActivity.component!!.className)
        // BIND_DEVICE would have stored the version the lamp reported.
        assertEquals("v1.0.5", store.devices[device.deviceNo]!!.version)
    }

    @Test
    fun rescueUpgradeOverBleShowsTheUpgradeToItsEnd() {
        me = signIn(TestEnv.signIn())
        // The first lamp made is expected to be the default, as the wait below checks.
        val (defaultLamp, _) = TestEnv.lampWithChild(me)
        // the offline lamp is not the default one
        val (device, _) = TestEnv.lampWithChild(me)
        val lamp = TestEnv.stand.lamps[device.deviceNo]!!
        // Offline both in the simulated lamp and in the store record the backend reports.
        lamp.online = false
        device.online = false
        val main = launch(NewMainActivity::class.java)
        // Waits for the default to be the first lamp and for the offline lamp's card to exist.
        TestEnv.waitUntil("default lamp loaded") { BambooApplication.strDeviceNo == defaultLamp.deviceNo && vms[device.deviceNo]?.card != null }
        assertFalse(vms[device.deviceNo]!!.bIsOnline)
        // Chat on an offline lamp leads to the upgrade screen, which looks for the lamp over BLE.
        vms[device.deviceNo]!!.card!!.ivChatWithYeerGenie.performClick()
        val up = follow(main, DeviceUpgradeActivity::class.java)
        TestEnv.waitUntil("lamp found") { up.findViewById<View>(R.id.llWifiContent).visibility == View.VISIBLE }
        up.findViewById<EditText>(R.id.etWifiSSID).setText("HomeWiFi")
        up.findViewById<EditText>(R.id.etWifiPwd).setText("secret88")
        up.click(R.id.tvConnectNetwork)
        waitIdling("closed after the upgrade") { up.isFinishing }
        assertEquals("更新完成", up.vDeviceUpgradeProgressView.tvHintText!!.text.toString())
        // The store records the version the upgrade ended on.
        assertEquals("v1.0.6", store.devices[device.deviceNo]!!.version)
    }

    @Test
    fun manageDevicesListsLampsAndRetriesARefusedRequestOnlyFromItsButton() {
        me = signIn(TestEnv.signIn())
        val (device, _) = TestEnv.lampWithChild(me)
        val owner = store.addUser("张叔叔", null)
        val other = newLamp()
        store.addDevice(owner.id, other.deviceNo, other.mac, "v1.0.5")
        // A request by me for another owner's lamp with status 0, the refused state, and below one
        // by another user for my lamp with status 2, the waiting state; the later checks bear out
        // these meanings.
        val refused = request(other.deviceNo, me.id, 0)
        val asker = store.addUser("赵阿姨", null)
        val asking = request(device.deviceNo, asker.id, 2)

        val manage = manageScreen()
        assertEquals(listOf("小叶精灵[${device.deviceNo}]"), manage.rows(R.id.rlvDeviceList).map { it.text(R.id.tvDeviceName) })
        TestEnv.waitUntil("my request listed") { manage.rows(R.id.rlvMyRequestList).size == 1 }
        val row = manage.rows(R.id.rlvMyRequestList)[0]
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.tvReRequest).visibility)
        // Clicking the row itself must not resend the request; only tvReRequest does.
        row.performClick()
        row.findViewById<View>(R.id.tvReRequest).performClick()
        TestEnv.waitUntil("asked again") { dialogTexts().contains("已重新提交申请") }
        // Re-requesting moves the refused request back to the waiting status 2.
        assertEquals(2, refused.status)
        TestEnv.waitUntil("my request shows it waits") { manage.rows(R.id.rlvMyRequestList)[0].findViewById<View>(R.id.tvReRequest).visibility == View.GONE }
        // No error dialog from a second request sent by the row click.
        assertFalse(dialogTexts().contains("申请不存在"))

        // Switches to requests from others for my lamps.
        manage.click(R.id.tvOuderQuest)
        TestEnv.waitUntil("approval listed") { manage.rows(R.id.rlvQuestList).size == 1 }
        manage.rows(R.id.rlvQuestList)[0].findViewById<View>(R.id.ivSelectedStatus).performClick()
        manage.click(R.id.tvDeine)
        // Refusing sets the other user's request to 0 and binds no one.
        TestEnv.waitUntil("refused") { asking.status == 0 }
        assertEquals(listOf(me.id), store.devices[device.deviceNo]!!.binders)
    }

    @Test
    fun deviceDetailSetsDefaultRemovesABinderAndSetsVolume() {
        me = signIn(TestEnv.signIn())
        // A first lamp, so the lamp made next is not already the default.
        TestEnv.lampWithChild(me)
        val (device, _) = TestEnv.lampWithChild(me, "小刚")
        val grandma = store.addUser("奶奶", null)
        device.binders.add(grandma.id)
        val detail = openDetail(device.deviceNo)

        // Making this lamp the default is stored as the user's activeDevice.
        detail.click(R.id.tvSetToDefault)
        TestEnv.waitUntil("default set") { store.users[me.id]!!.activeDevice == device.deviceNo }

        TestEnv.waitUntil("binders listed") { detail.rows(R.id.rlvBinderList).size == 2 }
        // Splits the binder rows into the signed-in user's row and the other binder's row.
        val (mine, hers) = detail.rows(R.id.rlvBinderList).partition { it.text(R.id.tvBinderName) == me.name }
        // The user's own row is marked and offers no unbind.
        assertEquals(View.VISIBLE, mine[0].findViewById<View>(R.id.ivSelf).visibility)
        assertEquals(View.GONE, mine[0].findViewById<View>(R.id.tvUnbind).visibility)
        tap(hers[0].findViewById(R.id.tvUnbind))
        confirmDialog()
        // Only the signed-in user remains bound.
        TestEnv.waitUntil("binder removed") { device.binders == listOf(me.id) }

        val lamp = TestEnv.stand.lamps[device.deviceNo]!!
        // Volume is set only after the screen shows the lamp as online.
        TestEnv.waitUntil("online") { detail.text(R.id.tvDevOnLineState) == "在线" }
        detail.click(R.id.tvLv4)
        // The fourth level button sets the lamp's volume to 3.
        TestEnv.waitUntil("volume set") { lamp.volume == 3 }
    }

    @Test
    fun unbindingACoBoundLampDropsItFromMyDevicesAtOnce() {
        me = signIn(TestEnv.signIn())
        val owner = store.addUser("孩子爸爸", null)
        val lamp = newLamp()
        // The user is a co-binder of a lamp owned by someone else.
        store.addDevice(owner.id, lamp.deviceNo, lamp.mac, "v1.0.5").binders.add(me.id)
        val detail = openDetail(lamp.deviceNo)
        val vm = vms[lamp.deviceNo]!!
        detail.click(R.id.ivUnbindDevice)
        confirmDialog()
        shadowOf(Looper.getMainLooper()).idle()
        // Later requests (the device list reload) wait, so what the unbind itself leaves is seen.
        val gate = holdRequests()
        // finally opens the gate even when an assertion fails; otherwise the worker stays blocked
        // until the ten-second limit.
        try {
            TestEnv.waitUntil("unbound") { detail.isFinishing }
            // The lamp's view model is dropped at once, not on the reload held back by the gate.
            assertFalse(vms.containsKey(lamp.deviceNo))
            // The dropped lamp's VM no longer takes refresh messages.
            assertFalse(EventBus.getDefault().isRegistered(vm))
        } finally {
            gate.countDown()
        }
        // Checked after the gate opens: only the owner is still bound.
        assertEquals(listOf(owner.id), store.devices[lamp.deviceNo]!!.binders)
    }

    @Test
    fun lastBinderUnbindOffersRemovingTheLampWithItsChildren() {
        me = signIn(TestEnv.signIn())
        val (device, child) = TestEnv.lampWithChild(me)
        val detail = openDetail(device.deviceNo)
        detail.click(R.id.ivUnbindDevice)
        confirmDialog()
        // The first confirm asks to unbind; being the last binder brings a further offer.
        TestEnv.waitUntil("offer") { dialogTexts().last().startsWith("您是当前设备的最后一位绑定者") }
        // Nothing is unbound before the offer is accepted.
        assertEquals(listOf(me.id), device.binders)
        confirmDialog()
        TestEnv.waitUntil("removed") { detail.isFinishing }
        // Accepting removes the lamp and its child from the store.
        assertEquals(null, store.devices[device.deviceNo])
        assertEquals(null, store.children[child.id])
    }

    @Test
    fun devicesWithChildrenListsEachLampWithItsChildren() {
        me = signIn(TestEnv.signIn())
        val (first, _) = TestEnv.lampWithChild(me, "小明")
        // A second child on the first lamp, so that lamp shows two avatars.
        store.addChild(first.deviceNo, "小红", "0", "2016-03-01")
        val (second, gang) = TestEnv.lampWithChild(me, "小刚")
        val mine = mineScreen()
        mine.click(R.id.clConsummation)
        val list = follow(mine, DevNChildrenActivity::class.java)
        TestEnv.waitUntil("lamps listed") { list.rows(R.id.rlvDeviceList).size == 2 }
        // Rows are keyed by their device name, as their order is not checked.
        val rows = list.rows(R.id.rlvDeviceList).associateBy { it.text(R.id.tvDeviceName) }
        assertEquals(2, rows["小叶精灵[${first.deviceNo}]"]!!.findViewById<LinearLayout>(R.id.llChildrenContent).childCount)
        val avatars = rows["小叶精灵[${second.deviceNo}]"]!!.findViewById<LinearLayout>(R.id.llChildrenContent)
        assertEquals(1, avatars.childCount)
        // Tapping an avatar opens the honour page for that child.
        avatars.getChildAt(0).performClick()
        TestEnv.waitUntil("child opened") { shadowOf(list).peekNextStartedActivity() != null }
        val honour = shadowOf(list).nextStartedActivity
        assertEquals(ConsummationActivity::class.java.name, honour.component!!.className)
        // The honour page receives the child as a ChildInformationBean carrying its id.
        assertEquals(gang.id, (honour.getSerializableExtra("childData") as ChildInformationBean).id)
    }

    // ---- helpers ----

    private fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T = TestEnv.launch(cls, intent).get()

    /**
     * Returns the activity TestEnv.follow gives for the screen the previous click started.
     */
    private fun <T : Activity> follow(from: Activity, cls: Class<T>): T = TestEnv.follow(from, cls).get()

    /** The user signed in as the sign-in screens leave one, with the user record they store. */
    private fun signIn(user: Store.User): Store.User {
        // Writes the user's credentials as the sign-in screens would leave them, so later requests
        // go out as this user.
        val local = LocalStoreUtils.getInstance(app)
        local.userId = user.id
        local.userAccount = user.account
        local.secret = user.secret
        local.token = store.tokenFor(user.id)
        // The stored user record holds an empty photo.
        local.userData = JSONObject.toJSONString(mapOf("id" to user.id, "userAccount" to user.account, "userName" to user.name, "photo" to ""))
        LocalData.token = local.token
        // LocalData keeps the token in memory with the time it was got; tokenTime of now presents
        // it as just obtained.
        LocalData.tokenTime = System.currentTimeMillis()
        return user
    }

    /** A lamp near the phone that the backend does not know yet. */
    private fun newLamp(): Lamp = TestEnv.stand.lamp(String.format("B4:4B:0D:%02X:%02X:%02X", (System.nanoTime() / 256 % 256).toInt(), store.users.size % 256, ++macs), "v1.0.5")

    private fun request(deviceNo: String, userId: String, status: Int): Store.BindRequest {
        val q = Store.BindRequest()
        // Each request gets a fresh id from the store.
        q.id = store.nextId()
        q.deviceNo = deviceNo
        q.userId = userId
        q.status = status
        q.createDate = Backend.now()
        // Added under the store's monitor, so the append does not interleave with other code that
        // locks the store.
        synchronized(store) { store.bindRequests.add(q) }
        return q
    }

    private fun mineScreen(): MineActivity {
        val main = launch(NewMainActivity::class.java)
        // Waits until the loaded view models match exactly this user's devices in the store.
        TestEnv.waitUntil("devices loaded") { vms.keys == store.devicesOf(me.id).map { it.deviceNo }.toSet() }
        main.click(R.id.tvMine)
        return follow(main, MineActivity::class.java)
    }

    private fun manageScreen(): ManageDeviceActivity {
        val mine = mineScreen()
        // The device management screen is reached by the same clicks a user makes.
        mine.click(R.id.clManageDevice)
        return follow(mine, ManageDeviceActivity::class.java)
    }

    private fun openDetail(deviceNo: String): ManageDeviceDetailActivity {
        val manage = manageScreen()
        // The row whose name holds this deviceNo; first fails if no such row is shown.
        tap(manage.rows(R.id.rlvDeviceList).first { it.text(R.id.tvDeviceName) == "小叶精灵[$deviceNo]" })
        return follow(manage, ManageDeviceDetailActivity::class.java)
    }

    /** Queues a request that holds the app's request worker until the latch opens. */
    private fun holdRequests(): CountDownLatch {
        val gate = CountDownLatch(1)
        // Request code 0; the background step blocks until the latch opens or ten seconds pass.
        AsyncManager.getInstance(app).request(0, false, object : OnDataListener {
            override fun doInBackground(requestCode: Int): Any? = gate.await(10, TimeUnit.SECONDS)
            // Answers true for any result, and the success and failure callbacks do nothing.
            override fun onIntercept(requestCode: Int, result: Any?) = true
            override fun onSuccess(requestCode: Int, result: Any?) {}
            override fun onFailure(requestCode: Int, state: Int, result: Any?) {}
        })
        return gate
    }

    private fun rowOf(search: Activity, lamp: Lamp): View? =
        search.rows(R.id.rlvBleDeviceResult).firstOrNull { it.text(R.id.tvDeviceName) == "小叶精灵[${lamp.deviceNo}]" }

    /**
     * Lists only the children laid out after measure and layout at 1080x4000, not every adapter
     * item.
     */
    private fun Activity.rows(id: Int): List<View> {
        val list = findViewById<RecyclerView>(id)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * A plain click, with no looper idle.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** A click whose handler message has been delivered. */
    private fun tap(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the TextView with this id as a String.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Message texts of every dialog shown so far, taken from the dialog library's message view;
     * dialogs without one are skipped.
     */
    private fun dialogTexts() = ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<TextView>(com.hb.dialog.R.id.message)?.text?.toString() }

    private fun confirmDialog() {
        // Confirms the newest dialog, then runs what the click posted.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits while letting the app's timers run (the steps screen shows its result after 2 s). */
    private fun waitIdling(what: String, condition: () -> Boolean) =
        TestEnv.waitUntil(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); condition() }
}
