/*
 * Robolectric tests that drive the children, honour and friends screens by clicks against a stub
 * backend reached through TestEnv, then check both the views and backend.store. Each test starts
 * from TestEnv.fresh in setUp and ends with TestEnv.end. parent or parentWithChild creates a user
 * with a lamp and one child, and use writes that user's credentials into LocalStoreUtils and
 * LocalData so the screens act as them. Answers from the backend arrive asynchronously, so checks
 * on them go through TestEnv.waitUntil, while clicks answered through a Handler are flushed by
 * idling the main looper in tap and chooseBirthday.
 */
package ai.spirits.bamboo.android

import ai.spirits.bamboo.android.activity.AddChildActivity
import ai.spirits.bamboo.android.activity.ChildrenListActivity
import ai.spirits.bamboo.android.activity.ConsummationActivity
import ai.spirits.bamboo.android.activity.MineActivity
import ai.spirits.bamboo.android.bean.ChildInformationBean
import ai.spirits.bamboo.android.firends.ApprovalFriendDetailActivity
import ai.spirits.bamboo.android.firends.ChildrenFriendsActivity
import ai.spirits.bamboo.android.firends.SearchFriendActivity
import ai.spirits.bamboo.stubs.Store
import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyralor.core.LocalData
import com.cyralor.core.utils.LocalStoreUtils
import com.yalantis.ucrop.UCropActivity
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import java.util.Calendar
import javax.imageio.ImageIO

/** Children with photos, the children list, the honour page, invite codes and friends. */
@RunWith(RobolectricTestRunner::class)
class ChildrenFriendsTest {
    /**
     * Getters rather than stored fields, so each access reads what RuntimeEnvironment and TestEnv
     * hold at the time of the call.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val backend get() = TestEnv.stand.backend

    @Before
    fun setUp() {
        TestEnv.fresh()
        // Granted before any screen opens, so code that checks this permission finds it already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() = TestEnv.end()

    @Test
    fun addChildFromTheCardWithACroppedPhoto() {
        // parent signs the user in, so the home screen launched next loads that user's single
        // lamp.
        val (_, device) = parent("家长")
        val main = home()
        // home waited until some view model has a card; with one lamp that is this device's, so
        // card is set here.
        val vm = BambooApplication.mAllDataWithDevice.deviceVMs[device.deviceNo]!!
        vm.card!!.ivAddChildButton.performClick()
        val add = TestEnv.follow(main.get(), AddChildActivity::class.java).get()

        // A 600x400 source, which the crop later cuts to 300x400 as asserted below.
        pickPhoto(add, 600, 400)
        add.findViewById<EditText>(R.id.etChildName).setText("小红")
        add.findViewById<View>(R.id.rbGirl).performClick()
        // Months are zero-based as in Calendar, so month 2 is March and the stored birthday reads
        // 2016-03-03.
        chooseBirthday(add, 2016, 2, 3)
        add.findViewById<View>(R.id.tv_conform).performClick()
        // The success dialog is captured now because its button is clicked only after the card
        // refresh has been seen.
        val added = dialogWith("添加成功")

        val child = backend.store.childrenOf(device.deviceNo).first { it.name == "小红" }
        // Picking rbGirl is stored as sex "0"; the child added with "1" in another test shows
        // rbBoy checked.
        assertEquals("0", child.sex)
        assertEquals("2016-03-03", child.birthday)
        // The stub backend's file is looked up by the part of the photo path after its last slash.
        val photo = ImageIO.read(ByteArrayInputStream(backend.file(child.photo.substringAfterLast('/'))))
        assertEquals(300, photo.width)   // the centre cut to 9:12 (600x400 -> 300x400)
        assertEquals(400, photo.height)
        // the screen refreshes the device list itself, so the card lists the new child
        TestEnv.waitUntil("child on the card") { vm._deviceInFamilyBean.data.any { it.bobyName == "小红" } }
        // Dismissing the success dialog finishes the add screen.
        added.findViewById<View>(R.id.button).performClick()
        assertTrue(add.isFinishing)
    }

    @Test
    fun addChildRefusesWhatTheFormChecks() {
        val (_, device) = parent("家长")
        // Launched straight with the deviceNo extra, since only the form's local checks are
        // exercised here.
        val add = TestEnv.launch(AddChildActivity::class.java, Intent(app, AddChildActivity::class.java).putExtra("deviceNo", device.deviceNo)).get()
        // the photo prompt's close icon sends -1: no picker sheet
        add.findViewById<View>(R.id.ivChildPhoto).performClick()
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ivClose))
        // No alert dialog at all means the album or camera sheet was never built.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        val submit = add.findViewById<View>(R.id.tv_conform)
        // Each submit stops at the first unmet check, so the toasts in turn prove the order:
        // photo, name, sex, birthday, then a future birthday.
        submit.performClick()
        assertEquals("请上传照片", ShadowToast.getTextOfLatestToast())
        pickPhoto(add, 90, 120)
        submit.performClick()
        assertEquals("请填写昵称", ShadowToast.getTextOfLatestToast())
        val name = add.findViewById<EditText>(R.id.etChildName)
        // Text with a "!" leaves the field empty, so the input filter rejects that text as a whole
        // rather than dropping the one character.
        name.setText("小明!")
        assertEquals("", name.text.toString())
        // Twelve characters are cut to the first ten, so the field caps its length at ten.
        name.setText("一二三四五六七八九十甲乙")
        assertEquals("一二三四五六七八九十", name.text.toString())
        submit.performClick()
        assertEquals("请选择小主人性别", ShadowToast.getTextOfLatestToast())
        add.findViewById<View>(R.id.rbBoy).performClick()
        submit.performClick()
        assertEquals("请选择小主人出生日期", ShadowToast.getTextOfLatestToast())
        // One day ahead of now, so the date is in the future whatever day the test runs.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        chooseBirthday(add, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH))
        submit.performClick()
        assertEquals("小主人出生日期不能晚于当前日期", ShadowToast.getTextOfLatestToast())
        // Idling flushes anything queued, so a request wrongly sent by one of the refused submits
        // would have reached the store before the count.
        shadowOf(Looper.getMainLooper()).idle()
        // Only the lamp's original child exists; none of the refused submits added one.
        assertEquals(1, backend.store.childrenOf(device.deviceNo).size)
    }

    @Test
    fun childrenListFromMineOpensAChildForEditing() {
        val (_, device) = parent("家长")
        // Added straight to the store, so the list shows the lamp's own child first and this one
        // second.
        backend.store.addChild(device.deviceNo, "小刚", "1", "2014-01-01")
        val mine = TestEnv.follow(home().get().apply { findViewById<View>(R.id.tvMine).performClick() }, MineActivity::class.java).get()
        mine.findViewById<View>(R.id.clChildrenList).performClick()
        val listController = TestEnv.follow(mine, ChildrenListActivity::class.java)
        val list = listController.get().findViewById<RecyclerView>(R.id.rlvChildrenList)
        // Row 0 is the child parentWithChild named by prefixing the parent's name; row 1 is the
        // child added above.
        assertEquals(listOf("孩子家长", "小刚"), (0..1).map { row(list, it).findViewById<TextView>(R.id.tvChildName).text.toString() })

        tap(row(list, 1).findViewById(R.id.rlRoot))
        // The list is paused now and resumed after saving, so the last check sees what the list
        // shows on coming back.
        listController.pause()
        val edit = TestEnv.follow(listController.get(), AddChildActivity::class.java).get()
        assertEquals("编辑小主人", edit.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("小刚", edit.findViewById<EditText>(R.id.etChildName).text.toString())
        // rbBoy checked reflects the stored sex "1".
        assertTrue(edit.findViewById<RadioButton>(R.id.rbBoy).isChecked)
        edit.findViewById<EditText>(R.id.etChildName).setText("刚刚")
        edit.findViewById<View>(R.id.tv_conform).performClick()
        val saved = dialogWith("修改成功")
        // Index 1 is the second child, the one just edited.
        assertEquals("刚刚", backend.store.childrenOf(device.deviceNo)[1].name)

        // Waiting on BambooApplication.allChildren makes sure the refreshed device data is in
        // place before the list resumes.
        TestEnv.waitUntil("devices refreshed") { BambooApplication.allChildren.any { it.bobyName == "刚刚" } }
        saved.findViewById<View>(R.id.button).performClick()
        listController.resume()
        assertEquals("刚刚", row(list, 1).findViewById<TextView>(R.id.tvChildName).text.toString())
    }

    @Test
    fun changePhotoThenDeleteTheLastChild() {
        val (_, device) = parent("家长")
        home()
        // Launched after home has loaded the devices, so the list holds the single child from
        // parentWithChild.
        val listController = TestEnv.launch(ChildrenListActivity::class.java)
        val list = listController.get().findViewById<RecyclerView>(R.id.rlvChildrenList)
        tap(row(list, 0).findViewById(R.id.rlRoot))
        listController.pause()
        val edit = TestEnv.follow(listController.get(), AddChildActivity::class.java).get()
        val child = backend.store.childrenOf(device.deviceNo).single()

        val before = child.photo
        // The edit screen uploads a changed photo without a submit; waitUntil polls the same Child
        // object the store updates.
        pickPhoto(edit, 120, 160)
        TestEnv.waitUntil("photo replaced") { child.photo != before }
        // A 120x160 source is already 3:4, the same ratio as 9:12, so the crop keeps its width of
        // 120.
        assertEquals(120, ImageIO.read(ByteArrayInputStream(backend.file(child.photo.substringAfterLast('/')))).width)

        // the delete prompt: "我再想想" (0) keeps the child, "确定删除" (1) deletes it
        edit.findViewById<View>(R.id.ivDeleteChild).performClick()
        // tv_cancel keeps the child, so the store still holds one.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel))
        assertEquals(1, backend.store.childrenOf(device.deviceNo).size)
        edit.findViewById<View>(R.id.ivDeleteChild).performClick()
        // No idle here: dialogWith polls until the delete has been answered.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        val deleted = dialogWith("删除成功")
        assertEquals(0, backend.store.childrenOf(device.deviceNo).size)

        TestEnv.waitUntil("devices refreshed") { BambooApplication.allChildren.isEmpty() }
        deleted.findViewById<View>(R.id.button).performClick()
        listController.resume()
        // With its only child gone the adapter is empty and the no-data view shows.
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, listController.get().findViewById<View>(R.id.rlNoData).visibility)
    }

    @Test
    fun honourPageShowsCoinsLeavesNumberAndMedals() {
        val (_, _, child) = parentWithChild("家长")
        // Set on the store's child object before launch, so the screen's request returns these
        // values.
        child.studyCoin = 120
        child.goldLeaf = 30
        val honour = TestEnv.launch(ConsummationActivity::class.java, honourIntent(child)).get()
        // tvChildNo showing the child's number marks that the info answer has been applied; the
        // coin, leaf and name checks read the same answer.
        TestEnv.waitUntil("child info") { honour.findViewById<TextView>(R.id.tvChildNo).text.toString() == "ID:${child.number}" }
        assertEquals("120", honour.findViewById<TextView>(R.id.tvMyCoin).text.toString())
        assertEquals("30", honour.findViewById<TextView>(R.id.tvGoldLeafInAC).text.toString())
        assertEquals(child.name, honour.findViewById<TextView>(R.id.tvChildName).text.toString())
        val medals = honour.findViewById<RecyclerView>(R.id.rlvMyMedal)
        TestEnv.waitUntil("medals") { medals.adapter!!.itemCount == 3 }   // 新人报到, 学习之星, 金叶收藏家
        // Row 1 is the second medal in the adapter's order.
        assertEquals("学习之星", row(medals, 1).findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals(View.VISIBLE, honour.findViewById<View>(R.id.llMyMedal).visibility)
    }

    @Test
    fun inviteCodeFromTheHonourPageOpensTheSearchForAnotherParent() {
        val (_, _, child) = parentWithChild("家长")
        val honour = TestEnv.launch(ConsummationActivity::class.java, honourIntent(child)).get()
        // Waits on the screen's loaded bean itself, since the share needs the child's number.
        TestEnv.waitUntil("child info") { honour.childInfo?.bobyNo == child.number }
        honour.findViewById<View>(R.id.tvShareMyId).performClick()
        val invite = shareInvite()
        assertTrue(invite, invite.startsWith("【小叶口令】❀"))
        // The command stored for the invite is read as the last value of backend.store.commands
        // and must carry the child's number as babyNo.
        assertTrue(backend.store.commands.values.last().contains("\"babyNo\":\"${child.number}\""))

        // A second parent takes over; use resets the app and turns ReadClipBoard off, so it is
        // turned back on before the main screen opens and reads the invite from the clipboard.
        val other = parentWithChild("另一位家长").first
        use(other)
        LocalStoreUtils.getInstance(app).setString("ReadClipBoard", "true")
        val main = TestEnv.launch(NewMainActivity::class.java).get()
        // Advances the main looper's clock by three seconds so posts delayed at start-up have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        TestEnv.waitUntil("search opened") { shadowOf(main).peekNextStartedActivity() != null }
        val searchScreen = TestEnv.follow(main, SearchFriendActivity::class.java)
        val search = searchScreen.get()
        // The search screen receives the invite's child number as the babyNo extra.
        assertEquals(child.number, search.intent.getStringExtra("babyNo"))
        TestEnv.waitUntil("found") { search.findViewById<TextView>(R.id.tvFriendResult).text.toString() == child.name }
        // what the parent types next stays when the screen comes back
        search.findViewById<EditText>(R.id.etSearchTxt).setText("00009999")
        // pause then resume must keep the typed text rather than refill the field from that extra.
        searchScreen.pause().resume()
        assertEquals("00009999", search.findViewById<EditText>(R.id.etSearchTxt).text.toString())
    }

    @Test
    fun friendsScreenInviteCarriesTheChildNumber() {
        val (_, device) = parent("家长")
        val child = backend.store.childrenOf(device.deviceNo).single()
        val friends = friendsScreen()
        friends.findViewById<View>(R.id.tvSendInviteCmd).performClick()
        assertTrue(shareInvite().startsWith("【小叶口令】❀"))
        // The whole stored string is compared, so field order and instructType 1 both matter.
        assertEquals("{\"instructType\":1,\"babyNo\":\"${child.number}\"}", backend.store.commands.values.last())
    }

    @Test
    fun applyApproveListAndDeleteAFriend() {
        val (me, _, mine) = parentWithChild("家长")
        val (them, _, theirs) = parentWithChild("另一位家长")

        // use resets app state, so each switch of parent starts the screens anew.
        use(me)
        friendsScreen().apply { findViewById<View>(R.id.ivSearchFirend).performClick() }.also {
            it.findViewById<View>(R.id.tvSearchFriendId).performClick()
            val search = TestEnv.follow(it, SearchFriendActivity::class.java).get()
            search.findViewById<EditText>(R.id.etSearchTxt).setText(theirs.number)
            search.findViewById<View>(R.id.ivSearch).performClick()
            TestEnv.waitUntil("found") { search.findViewById<TextView>(R.id.tvFriendResult).text.toString() == theirs.name }
            search.findViewById<View>(R.id.tvMoreOptions).performClick()
            search.findViewById<View>(R.id.ivApplyPKwithFriend).performClick()
            search.findViewById<View>(R.id.tvAddFriend).performClick()
            // The search screen finishes once the application is sent.
            TestEnv.waitUntil("applied") { search.isFinishing }
        }
        // single fails if this child has no request or more than one.
        val request = backend.store.friendships.single { it.fromChild == mine.id }
        // Status 0 is the request before approval (it is 1 afterwards); with the options tapped
        // above it records pk 0 and share 1.
        assertEquals(listOf(mine.id, theirs.id, "0", "0", "1"), listOf(request.fromChild, request.toChild, "${request.status}", "${request.pk}", "${request.share}"))

        use(them)
        val friends = friendsScreen()
        friends.findViewById<View>(R.id.tvFriendApproval).performClick()
        val approvals = friends.findViewById<RecyclerView>(R.id.rlvApprovalFriends)
        TestEnv.waitUntil("request listed") { approvals.adapter!!.itemCount == 1 }
        assertEquals(mine.name, row(approvals, 0).findViewById<TextView>(R.id.tvChildName).text.toString())
        tap(row(approvals, 0).findViewById(R.id.tvSeeDetail))
        val approve = TestEnv.follow(friends, ApprovalFriendDetailActivity::class.java).get()
        approve.findViewById<View>(R.id.tvConfirm).performClick()
        TestEnv.waitUntil("approved") { approve.isFinishing }
        // request is the store's own object, so the approval shows on it without a reload.
        assertEquals(1, request.status)
        friends.findViewById<View>(R.id.tvMyFriends).performClick()
        TestEnv.waitUntil("friend listed") { friends.findViewById<RecyclerView>(R.id.rlvFriends).adapter!!.itemCount == 1 }

        use(me)
        val mineFriends = friendsScreen()
        val list = mineFriends.findViewById<RecyclerView>(R.id.rlvFriends)
        TestEnv.waitUntil("friend listed") { list.adapter!!.itemCount == 1 }
        assertEquals(theirs.name, row(list, 0).findViewById<TextView>(R.id.tvChildName).text.toString())
        tap(row(list, 0).findViewById(R.id.rlRoot))
        val detail = TestEnv.follow(mineFriends, ApprovalFriendDetailActivity::class.java).get()
        // For an existing friend the detail screen's confirm button deletes rather than approves.
        assertEquals("删除好友", detail.findViewById<TextView>(R.id.tvConfirm).text.toString())
        detail.findViewById<View>(R.id.tvConfirm).performClick()
        TestEnv.waitUntil("deleted") { detail.isFinishing }
        // No friendship from this child remains.
        assertTrue(backend.store.friendships.none { it.fromChild == mine.id })
    }

    /** A parent signed in with a lamp and one child. */
    private fun parent(name: String): Pair<Store.User, Store.Device> {
        // The device and child created are dropped here; the device is read back for this user,
        // and single asserts there is exactly one.
        val (user, _, _) = parentWithChild(name)
        use(user)
        return Pair(user, backend.store.devicesOf(user.id).single())
    }

    private fun parentWithChild(name: String): Triple<Store.User, Store.Device, Store.Child> {
        val user = TestEnv.signIn(name)
        // The child's name is the parent's name with a fixed prefix, which the children list test
        // relies on.
        val (device, child) = TestEnv.lampWithChild(user, "孩子$name")
        return Triple(user, device, child)
    }

    /** This user signed in (as the phone sign-in leaves one, with the user's data), app state fresh. */
    private fun use(user: Store.User) {
        // fresh comes first, so state left by an earlier user or screen is cleared before this
        // user's data is written.
        TestEnv.fresh()
        val store = LocalStoreUtils.getInstance(app)
        store.userId = user.id
        store.userAccount = user.account
        store.secret = user.secret
        store.token = backend.store.tokenFor(user.id)
        // Fixed values for both flags; a test that needs the clipboard read sets ReadClipBoard to
        // true afterwards.
        store.setString("IsReadPrivacyPolicy", "checked")
        store.setString("ReadClipBoard", "false")
        store.setUserData("{\"id\":\"${user.id}\",\"userName\":\"${user.name}\"}")
        // LocalData keeps the token in memory with the time it was got; tokenTime of now presents
        // it as just obtained.
        LocalData.token = store.token
        LocalData.tokenTime = System.currentTimeMillis()
    }

    /** The main screen, once the device list has arrived. */
    private fun home(): ActivityController<NewMainActivity> {
        val main = TestEnv.launch(NewMainActivity::class.java)
        // Returns only once some view model has a card, so callers can reach a card or the device
        // list at once.
        TestEnv.waitUntil("devices") { BambooApplication.mAllDataWithDevice.deviceVMs.values.any { it.card != null } }
        return main
    }

    /** Main screen -> 我的 -> 孩子的好友, with the friends list loaded. */
    private fun friendsScreen(): ChildrenFriendsActivity {
        val main = home().get()
        main.findViewById<View>(R.id.tvMine).performClick()
        val mine = TestEnv.follow(main, MineActivity::class.java).get()
        mine.findViewById<View>(R.id.clChildrenFriends).performClick()
        // The friends screen is reached by the same clicks a user makes, through the main screen
        // and MineActivity.
        return TestEnv.follow(mine, ChildrenFriendsActivity::class.java).get()
    }

    /** As DevNChildrenActivity opens the honour page: a bean with the child's id. */
    private fun honourIntent(child: Store.Child) =
        Intent(app, ConsummationActivity::class.java).putExtra("childData", ChildInformationBean().apply { id = child.id })

    /** Waits for the share dialog, taps its share button; the clipboard text. */
    private fun shareInvite(): String {
        // Safe call because no dialog may be shown yet while polling.
        TestEnv.waitUntil("share dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.llShare) != null }
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.llShare))
        // The share copies the invite; the first item of the primary clip is read, and !! fails if
        // nothing was copied.
        return app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
    }

    private fun row(list: RecyclerView, position: Int): View {
        // RecyclerView creates rows only after measure and layout; an exact 1080x4000 size gives
        // room for the rows read here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        // findViewHolderForAdapterPosition answers null for a position not laid out, and !! turns
        // that into a failure.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The shown dialog whose message is this text, once it is there. */
    private fun dialogWith(text: String): Dialog {
        var dialog: Dialog? = null
        TestEnv.waitUntil("dialog $text") {
            // The newest showing dialog whose message view, from the dialog library's resources,
            // holds exactly this text.
            dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<TextView>(com.hb.dialog.R.id.message)?.text?.toString() == text }
            dialog != null
        }
        // waitUntil only returns after the condition held, so dialog is set here.
        return dialog!!
    }

    /** A click whose answer goes through a Handler. */
    private fun tap(view: View) {
        view.performClick()
        // Runs what the click posted to the main looper before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The photo prompt, the album from the sheet, the platform picker's answer and the crop. */
    private fun pickPhoto(add: Activity, width: Int, height: Int) {
        add.findViewById<View>(R.id.ivChildPhoto).performClick()
        // The prompt's button leads to the sheet of picture sources.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.button))
        // Item 0 of the sheet is the album, which starts the platform's content picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val pick = shadowOf(add).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // nanoTime keeps each source file's name distinct when one test picks more than once.
        val src = File(app.cacheDir, "src-${System.nanoTime()}.jpg")
        // A blank RGB image of the given size, written as JPEG, stands in for the picked picture.
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", src)
        // Hands the file URI back as the picker's answer, which leads the screen to start the
        // crop.
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(src)))
        val crop = shadowOf(add).nextStartedActivityForResult
        // The crop activity really runs on the crop intent, and its own result code and intent are
        // fed back to the screen.
        val cropper = TestEnv.launch(UCropActivity::class.java, crop.intent).get()
        shadowOf(add).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
    }

    private fun chooseBirthday(add: Activity, year: Int, month: Int, day: Int) {
        add.findViewById<View>(R.id.tvChooseBirthday).performClick()
        // The birthday button opens a platform DatePickerDialog, the newest dialog.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // updateDate takes a zero-based month, as callers pass it.
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Flushes the date set by the positive button before the caller submits.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
