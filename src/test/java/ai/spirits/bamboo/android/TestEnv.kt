package ai.spirits.bamboo.android

import ai.spirits.bamboo.android.bean.AllDataWithDevice
import ai.spirits.bamboo.stubs.StandIns
import ai.spirits.bamboo.stubs.Store
import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.cyralor.core.LocalData
import com.cyralor.core.async.AsyncManager
import com.cyralor.core.async.OnDataListener
import com.cyralor.core.utils.LocalStoreUtils
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * What the tests share: the stand-ins (one set per test JVM, since the app reads their addresses
 * once), a fresh app state per test and its end ([end], after every test), a signed-in user with
 * a lamp, and waiting for the app's background work.
 */
object TestEnv {
    val stand: StandIns by lazy { StandIns.start() }
    private var macCounter = 0
    /** The screens the running test opened, ended by [end]. */
    private val opened = ArrayList<ActivityController<*>>()

    /** New app-wide state for a test, with the stand-ins running. */
    fun fresh() {
        stand
        // A new event bus: the old one's main-thread poster may wait for a message that the
        // looper reset between tests dropped, and it still holds the last test's screens.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication() as BambooApplication
        val field = LocalStoreUtils::class.java.getDeclaredField("mLocalStoreUtils")
        field.isAccessible = true
        field.set(null, null)
        LocalStoreUtils.getInstance(app)
        app.getSharedPreferences("ai.spirits.bamboo.android", 0).edit().clear().commit()
        LocalData.token = ""
        LocalData.tokenTime = 0L
        BambooApplication.mAllDataWithDevice = AllDataWithDevice()
        BambooApplication.selectedChild = null
        BambooApplication.strSelectedChildId = ""
        BambooApplication.strDeviceNo = ""
        BambooApplication.mAppContext = app
        // Moving between the app's own screens leaves it in the foreground (onPause keeps MQTT up).
        val process = ActivityManager.RunningAppProcessInfo(app.packageName, android.os.Process.myPid(), null)
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
    }

    /**
     * Ends what the test left running, so that none of it reaches the next test: its screens, then
     * the app's queued requests, whose results arrive, as cancelled, before the test ends.
     */
    fun end() {
        opened.asReversed().filter { !it.get().isDestroyed }.forEach { runCatching { it.pause() }; runCatching { it.stop() }; runCatching { it.destroy() } }
        opened.clear()
        val requests = AsyncManager.getInstance(RuntimeEnvironment.getApplication())
        requests.cancelRequest()
        val drained = CountDownLatch(1)
        requests.request(0, false, object : OnDataListener {
            override fun doInBackground(requestCode: Int): Any? = drained.countDown()
            override fun onIntercept(requestCode: Int, result: Any?) = true
            override fun onSuccess(requestCode: Int, result: Any?) {}
            override fun onFailure(requestCode: Int, state: Int, result: Any?) {}
        })
        if (!drained.await(30, TimeUnit.SECONDS)) fail("the app's requests did not finish")
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A user signed in as the sign-in screens leave one: id, secret and token stored. */
    fun signIn(name: String = "家长"): Store.User {
        val user = stand.backend.store.addUser(name, "139" + (10000000 + stand.backend.store.users.size))
        val store = LocalStoreUtils.getInstance(RuntimeEnvironment.getApplication())
        store.userId = user.id
        store.userAccount = user.account
        store.secret = user.secret
        store.userData = BambooApplication.gson.toJson(mapOf("id" to user.id, "userAccount" to user.account, "secret" to user.secret, "userName" to user.name, "photo" to (user.photo ?: "")))
        store.token = stand.backend.store.tokenFor(user.id)
        store.setString("IsReadPrivacyPolicy", "checked")
        store.setString("ReadClipBoard", "false")
        LocalData.token = store.token
        LocalData.tokenTime = System.currentTimeMillis()
        return user
    }

    /** A lamp of the user's with one child; the lamp stand-in runs. */
    fun lampWithChild(user: Store.User, childName: String = "小明"): Pair<Store.Device, Store.Child> {
        macCounter++
        val mac = String.format("AA:BB:CC:DD:%02X:%02X", stand.backend.store.users.size % 256, macCounter)
        val lamp = stand.lamp(mac, "v1.0.5")
        val device = stand.backend.store.addDevice(user.id, lamp.deviceNo, mac, "v1.0.5")
        val child = stand.backend.store.addChild(lamp.deviceNo, childName, "1", "2015-06-01")
        return Pair(device, child)
    }

    /** Runs the main looper until the condition holds; the app's requests run on other threads. */
    fun waitUntil(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for: $what")
    }

    /** The activity as the app would start it. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> {
        val i = intent ?: Intent(RuntimeEnvironment.getApplication(), cls)
        return Robolectric.buildActivity(cls, i).setup().also { opened.add(it) }
    }

    /** The next activity the given one started, launched as the system would. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): ActivityController<T> {
        val next = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing was started")
        if (next.component?.className != cls.name) throw AssertionError("started ${next.component?.className}, not ${cls.name}")
        return Robolectric.buildActivity(cls, next).setup().also { opened.add(it) }
    }
}
