/*
 * Drives the app's shop under Robolectric against the in-process backend that TestEnv.stand holds.
 * Tests seed orders, addresses and ledger entries through ShopRoutes and ShopOrders, then check
 * order state and the child's gold-leaf balance straight from that backend. Each test starts from
 * TestEnv.fresh() and a signed-in user whose one child holds 100 leaves. Pages are followed one to
 * the next with TestEnv.follow, and lists are laid out by hand before rows are looked up.
 * Asynchronous work is awaited by polling with TestEnv.waitUntil, not by fixed sleeps.
 */
package ai.spirits.bamboo.android

import ai.spirits.bamboo.android.activity.AddressDetailActivity
import ai.spirits.bamboo.android.activity.ChangeGoldLeafCountActivity
import ai.spirits.bamboo.android.activity.ChoosePayActivity
import ai.spirits.bamboo.android.activity.ConfigLuckyRollerActivity
import ai.spirits.bamboo.android.activity.GoldLeafGiftLIstActivity
import ai.spirits.bamboo.android.activity.ManageAddressActivity
import ai.spirits.bamboo.android.activity.MineActivity
import ai.spirits.bamboo.android.activity.OperateSuccesActivity
import ai.spirits.bamboo.android.activity.OrderListActivity
import ai.spirits.bamboo.android.activity.PayToWinGiftDetailActivity
import ai.spirits.bamboo.android.activity.PayToWinGiftList
import ai.spirits.bamboo.android.activity.RollerActivity
import ai.spirits.bamboo.android.activity.StudyCoinHistoryActivity
import ai.spirits.bamboo.android.wxapi.WXPayEntryActivity
import ai.spirits.bamboo.stubs.ShopOrders
import ai.spirits.bamboo.stubs.ShopRoutes
import ai.spirits.bamboo.stubs.Store
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The gold-leaf shop, WeChat Pay, orders, the lucky box, the coin ledger and addresses. */
@RunWith(RobolectricTestRunner::class)
class ShopTest {
    /**
     * A getter rather than a stored value, so each use reads TestEnv.stand anew instead of
     * capturing it when the test instance is built.
     */
    private val backend get() = TestEnv.stand.backend
    private lateinit var user: Store.User
    /**
     * Set in setUp from the second element of the pair lampWithChild returns; the tests read and
     * write its goldLeaf directly.
     */
    private lateinit var child: Store.Child

    @Before
    fun setUp() {
        TestEnv.fresh()
        // These fields are reached through the class and so outlive a single test. Resetting them
        // keeps an earlier test's address list, paid flag or picker selection from leaking into
        // this one.
        BambooApplication.mAddressList = ArrayList()
        BambooApplication.bIsPaiedFinished = false
        // Puts the child picker back on its first entry without asking the adapter to redraw.
        ChildrenSelectInterface.mBaseHorizontalChildAdapter.setSelectIndexWithoutRefresh(0)
        user = TestEnv.signIn()
        child = TestEnv.lampWithChild(user).second
        // Every balance asserted below is worked from this 100. The 20-leaf gift leaves 80, the
        // 30-leaf redemption leaves 50, and each lucky-box opening takes 5.
        child.goldLeaf = 100
    }

    @After
    fun tearDown() = TestEnv.end()

    @Test
    fun shopExchangesGiftsForLeavesRefusesTooFewAndRedeemsAPaidGift() {
        // Seeded as the default address, so the gift detail shows this name, and its id is
        // expected as the new order's last field.
        val home = ShopRoutes.seedAddress(backend, user.id, "王芳", "13900000001", true)
        // Seeded with first field 5 and 30 leaves; this is the order redeemed at the end of the
        // test.
        val paid = ShopOrders.seedOrder(backend, child.id, "益智积木", 5, 30)
        val shop = openShop()
        // Also waits for the address list, so the detail opened next has an address to show.
        TestEnv.waitUntil("balance and addresses") { text(shop, R.id.tvMyGoldenLeaf) == "100" && BambooApplication.mAddressList.isNotEmpty() }

        val detail = openGift(shop, R.id.rlvGiftList, "卡通橡皮擦套装")
        assertEquals("王芳", text(detail, R.id.tvNowName))
        detail.findViewById<View>(R.id.btnConfirm).performClick()
        TestEnv.waitUntil("order made") { shadowOf(detail).peekNextStartedActivity() != null }
        // Read only once the detail has started its next page, so the new order is already stored.
        val orderNo = ShopRoutes.lastOrderNo(backend)
        val success = TestEnv.follow(detail, OperateSuccesActivity::class.java).get()
        assertEquals("订单编号：$orderNo ", text(success, R.id.tvOrderNo))
        // The state string's middle field is the leaf cost and its last field the address id. This
        // gift costs 20, as 100 going to 80 shows.
        assertEquals("1/20/$home", ShopRoutes.orderState(backend, orderNo))
        assertEquals(80, child.goldLeaf)

        val tooDear = openGift(shop, R.id.rlvGiftList, "拼图玩具")
        tooDear.findViewById<View>(R.id.btnConfirm).performClick()
        // The balance is 80 and the message reports 40 missing, so this gift costs 120.
        TestEnv.waitUntil("refusal") { dialogText() == "金叶子不足，还差40片" }
        // The refusal must make no order, so the newest order number is unchanged.
        assertEquals(orderNo, ShopRoutes.lastOrderNo(backend))

        val redeem = openGift(shop, R.id.rlvSelfPayGiftList, "益智积木")
        assertEquals("30", text(redeem, R.id.tvItemCost))
        redeem.findViewById<View>(R.id.btnConfirm).performClick()
        TestEnv.waitUntil("redeemed") { shadowOf(redeem).peekNextStartedActivity() != null }
        assertEquals("支付成功！", text(TestEnv.follow(redeem, OperateSuccesActivity::class.java).get(), R.id.tvExchangeSucdessTitle))
        // Redeeming moves the seeded order's first field from 5 to 1 and keeps its 30 leaves.
        assertEquals("1/30/", ShopRoutes.orderState(backend, paid))
        // The redemption charges those 30 leaves: 80 − 30 = 50.
        assertEquals(50, child.goldLeaf)
    }

    @Test
    fun buyingAGiftMakesAnUnpaidOrderThatOnlyAPaidResultCompletes() {
        ShopRoutes.seedAddress(backend, user.id, "王芳", "13900000001", true)
        val shop = openShop()
        // No balance is checked here, only that the seeded address has loaded before buying.
        TestEnv.waitUntil("addresses") { BambooApplication.mAddressList.isNotEmpty() }
        val (list, detail) = openPurchase(shop, "益智积木")
        // The price shows here as ¥59.0 and reaches the payment page as 59.0.
        assertEquals("¥59.0", text(detail.get(), R.id.tvPrice))
        // The 30 leaves typed here become the order's middle field, as the "0/30/" check below
        // shows.
        detail.get().findViewById<EditText>(R.id.etExchangeLeafCount).setText("30")
        detail.get().findViewById<View>(R.id.btnPay).performClick()
        TestEnv.waitUntil("order made") { shadowOf(detail.get()).peekNextStartedActivity() != null }
        val orderNo = ShopRoutes.lastOrderNo(backend)
        val choose = TestEnv.follow(detail.get(), ChoosePayActivity::class.java).get()
        assertEquals("59.0", text(choose, R.id.tvNeedPayMoney))
        // The backend's prepay id is the order number with a "wx" prefix, and it is carried into
        // the payment page's bean.
        assertEquals("wx$orderNo", choose.mWeixinPayBean.prepayid)
        choose.findViewById<View>(R.id.clWxPay).performClick()
        // Choosing WeChat Pay closes the page, but the order stays at first field 0 until the
        // backend marks it paid.
        assertTrue(choose.isFinishing)
        assertTrue(ShopRoutes.orderState(backend, orderNo)!!.startsWith("0/30/"))

        val cancelled = TestEnv.launch(WXPayEntryActivity::class.java).get()
        // A -2 answer only toasts the cancel message and leaves the paid flag unset.
        cancelled.onResp(PayResp().apply { errCode = -2 })
        assertEquals("用户取消支付", ShadowToast.getTextOfLatestToast())
        assertFalse(BambooApplication.bIsPaiedFinished)

        // What WeChat delivers once the parent has paid.
        assertTrue(ShopOrders.markPaid(backend, orderNo))
        // A second entry page takes the success answer (errCode 0) once the backend holds the
        // order as paid.
        val entry = TestEnv.launch(WXPayEntryActivity::class.java).get()
        entry.onResp(PayResp().apply { errCode = 0 })
        assertEquals("支付成功！", text(TestEnv.follow(entry, OperateSuccesActivity::class.java).get(), R.id.tvExchangeSucdessTitle))
        // Both pages are paused and resumed so their onResume runs after payment. The check below
        // shows both close there, and the flag reads false again.
        detail.pause().resume()
        list.pause().resume()
        assertTrue(detail.get().isFinishing && list.get().isFinishing)
        assertFalse(BambooApplication.bIsPaiedFinished)
    }

    @Test
    fun orderListShowsOrderStatesAndAPaidOrdersLeafPriceChanges() {
        // The three orders carry first fields 1, 0 and 5. The checks show 1 as paid, 0 as unpaid
        // with no change button, and 5 as offering a change.
        ShopOrders.seedOrder(backend, child.id, "自动铅笔", 1, 30)
        ShopOrders.seedOrder(backend, child.id, "护眼台灯贴", 0, 10)
        val paid = ShopOrders.seedOrder(backend, child.id, "益智积木", 5, 30)
        val shop = openShop()
        shop.findViewById<View>(R.id.tvCheckMyOrder).performClick()
        val orders = TestEnv.follow(shop, OrderListActivity::class.java).get()
        val list = orders.findViewById<RecyclerView>(R.id.rlvList)
        // Waits for all three seeded orders to be listed.
        TestEnv.waitUntil("orders") { list.adapter!!.itemCount == 3 }
        assertEquals("已支付", text(row(list, R.id.tvItemName, "自动铅笔"), R.id.tvStatus))
        assertEquals("未支付", text(row(list, R.id.tvItemName, "护眼台灯贴"), R.id.tvStatus))
        assertEquals(View.GONE, row(list, R.id.tvItemName, "护眼台灯贴").findViewById<View>(R.id.tvChangeOrder).visibility)

        row(list, R.id.tvItemName, "益智积木").findViewById<View>(R.id.tvChangeOrder).performClick()
        val change = TestEnv.follow(orders, ChangeGoldLeafCountActivity::class.java).get()
        // The change page starts from the order's current 30 leaves.
        assertEquals("30", change.findViewById<EditText>(R.id.etExchangeLeafCount).text.toString())
        change.findViewById<EditText>(R.id.etExchangeLeafCount).setText("45")
        change.findViewById<View>(R.id.btnSaveModify).performClick()
        TestEnv.waitUntil("saved") { change.isFinishing }
        // Saving 45 replaces the middle field while first field 5 and the empty address stay.
        assertEquals("5/45/", ShopRoutes.orderState(backend, paid))
    }

    @Test
    fun luckyBoxTakesLeavesForOneOfTheRewardsWhichCanBeAddedAndDeleted() {
        ValueAnimator.setDurationScale(0f) // the box page's endless background animations, at once
        val shop = openShop()
        shop.findViewById<View>(R.id.clLuckyRoller).performClick()
        val roller = TestEnv.follow(shop, RollerActivity::class.java)
        // The reward list is edited on its own page, opened from the roller.
        val config = configureRewards(roller.get())
        config.findViewById<View>(R.id.btnAddNewGift).performClick()
        config.findViewById<EditText>(R.id.etGiftName).setText("看电影")
        // Closing the form still keeps the typed reward, as the set checked below contains it.
        config.findViewById<View>(R.id.tv_close).performClick()
        row(config.findViewById(R.id.rlvRollerGiftList), R.id.tvTaskName, "打扫房间").findViewById<View>(R.id.tvDelete).performClick()
        // Runs the work the delete click posted, before the roller reloads.
        shadowOf(Looper.getMainLooper()).idle()
        // The roller rereads its rewards on resume; without this its adapter would still hold the
        // old list.
        roller.pause().resume()
        // After one reward is added and one deleted, the list holds the two untouched rewards plus
        // the new one.
        assertEquals(setOf("帮做家务", "练一篇字", "看电影"), roller.get().rollerAdapter.getAllData().toSet())

        roller.get().findViewById<View>(R.id.ivTreasureBox).performClick()
        // The prize is random, so only its prefix is awaited, and the name is checked against the
        // three rewards.
        TestEnv.waitUntil("prize") { dialogText()?.startsWith("奖品是：") == true }
        assertTrue(dialogText()!!.removePrefix("奖品是：") in setOf("帮做家务", "练一篇字", "看电影"))
        // One opening costs 5 leaves: 100 → 95.
        assertEquals(95, child.goldLeaf)

        // With every reward deleted the box still opens, shows no prize and does not crash.
        val again = configureRewards(roller.get())
        // A null text matches any row, so this deletes the first row three times and empties the
        // list of three.
        repeat(3) { row(again.findViewById(R.id.rlvRollerGiftList), R.id.tvTaskName, null).findViewById<View>(R.id.tvDelete).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        roller.pause().resume()
        // Dismisses the earlier prize dialog so the final dialogText() only sees a dialog shown
        // after this point.
        ShadowDialog.getLatestDialog()?.dismiss()
        val crashes = ArrayList<Throwable>()
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        // Robolectric runs main-looper work on the test thread, so an exception thrown in a posted
        // callback reaches this handler and is collected rather than lost.
        main.setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            roller.get().findViewById<View>(R.id.ivTreasureBox).performClick()
            // The empty box is still charged: 95 − 5 = 90.
            TestEnv.waitUntil("leaves taken") { child.goldLeaf == 90 }
            // Lets the box's delayed main-looper work run, so any late crash or dialog happens
            // inside the try.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        } finally {
            // Restored in finally so later tests get the thread's usual handler even if the wait
            // fails.
            main.uncaughtExceptionHandler = handler
        }
        assertEquals(listOf<Throwable>(), crashes)
        assertEquals(null, dialogText())
    }

    @Test
    fun coinLedgerListsTheChildsEntriesAndBalance() {
        // Holding the store's monitor keeps any other thread that locks it from reading a ledger
        // that is only partly seeded.
        synchronized(backend.store) {
            ShopRoutes.ledger(backend, child, "coin", 30, "学习奖励")
            ShopRoutes.ledger(backend, child, "coin", -10, "训练消耗")
            // 13 entries: the first two are on the second page, loaded at the list's end
            repeat(11) { ShopRoutes.ledger(backend, child, "coin", 1, "签到奖励") }
        }
        // The ledger is reached as a user would reach it: main page, then Mine, then coin history.
        val main = TestEnv.launch(NewMainActivity::class.java).get()
        // Waits for a selected child, since the ledger shown is that child's.
        TestEnv.waitUntil("child chosen") { BambooApplication.selectedChild != null }
        main.findViewById<View>(R.id.tvMine).performClick()
        val mine = TestEnv.follow(main, MineActivity::class.java).get()
        mine.findViewById<View>(R.id.clStudyCoinHistory).performClick()
        val ledger = TestEnv.follow(mine, StudyCoinHistoryActivity::class.java).get()
        val list = ledger.findViewById<RecyclerView>(R.id.rlvBill)
        TestEnv.waitUntil("entries") {
            // Scrolls to the last row on each poll so the list's end-of-list loading fetches the
            // second page of entries.
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            // The balance is 30 − 10 + 11 × 1 = 31 once all 13 entries are in.
            list.adapter!!.itemCount == 13 && text(ledger, R.id.tvStudyCoin) == "31"
        }
        // Amounts show with one decimal place, and negative ones keep their minus sign.
        assertEquals("-10.0", text(row(list, R.id.tvTitle, "训练消耗"), R.id.tvPlusOrMinus))
        assertEquals("30.0", text(row(list, R.id.tvTitle, "学习奖励"), R.id.tvPlusOrMinus))
    }

    @Test
    fun addressesAreAddedWithTheAreaPickerEditedMadeDefaultAndDeleted() {
        // As the gift detail's tvChangeAddress opens the list.
        val manage = TestEnv.launch(ManageAddressActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ManageAddressActivity::class.java).putExtra("selectAddress", true))
        // The same RecyclerView is kept and rechecked after each resume reloads it.
        val list = manage.get().findViewById<RecyclerView>(R.id.rlvAddressList)
        manage.get().findViewById<View>(R.id.btnAddNewAddress).performClick()
        val add = TestEnv.follow(manage.get(), AddressDetailActivity::class.java).get()
        add.findViewById<EditText>(R.id.etName).setText("王芳")
        add.findViewById<View>(R.id.btnSave).performClick()
        // A name alone is refused with a toast, and nothing is saved.
        assertEquals("请填写完整收货地址", ShadowToast.getTextOfLatestToast())

        add.findViewById<EditText>(R.id.etPhone).setText("13900000001")
        add.findViewById<EditText>(R.id.etAddresDetail).setText("幸福路1号")
        add.findViewById<View>(R.id.etSelectArea).performClick()
        val area = add.selectAreaDialog.findViewById<RecyclerView>(R.id.rlvArea)
        // The picker's first level lists 31 entries.
        assertEquals(31, area.adapter!!.itemCount)
        pick(add, "广东省")
        add.selectAreaDialog.findViewById<View>(R.id.tvProvinces).performClick()
        pick(add, "浙江省")
        add.selectAreaDialog.findViewById<View>(R.id.tvProvinces).performClick()
        val grey = ContextCompat.getColor(add, R.color.c888888)
        // After two picks with backs in between, the province picked earlier is grey again and
        // only the one picked last has another colour.
        assertEquals(grey, row(area, R.id.tvAreaName, "广东省").findViewById<TextView>(R.id.tvAreaName).currentTextColor)
        assertNotEquals(grey, row(area, R.id.tvAreaName, "浙江省").findViewById<TextView>(R.id.tvAreaName).currentTextColor)
        // Each click opens the next level, so the three names pick province, city and district in
        // turn.
        pick(add, "浙江省", "杭州市", "西湖区")
        add.selectAreaDialog.findViewById<View>(R.id.tvFinish).performClick()
        // Finishing joins the three picked names with spaces into the area field.
        assertEquals("浙江省 杭州市 西湖区", add.findViewById<EditText>(R.id.etSelectArea).text.toString())
        add.findViewById<View>(R.id.btnSave).performClick()
        // The first address of a user is saved as the default, as status 1 below confirms.
        TestEnv.waitUntil("saved as default") { add.isFinishing }

        manage.pause().resume()
        TestEnv.waitUntil("listed") { list.adapter!!.itemCount == 1 }
        val first = BambooApplication.mAddressList.single()
        // The saved address keeps the picked areas as the codes listed, not as their names, and
        // status 1 marks it as the default.
        assertEquals(listOf("33", "3301", "330106", "1"), listOf(first.province, first.city, first.area, first.status.toString()))
        row(list, R.id.tvName, "王芳").findViewById<View>(R.id.ivEdit).performClick()
        val edit = TestEnv.follow(manage.get(), AddressDetailActivity::class.java).get()
        // The editor opens with the stored area filled back in as names.
        assertEquals("浙江省 杭州市 西湖区", edit.findViewById<EditText>(R.id.etSelectArea).text.toString())
        edit.findViewById<EditText>(R.id.etPhone).setText("13900000002")
        edit.findViewById<View>(R.id.btnSave).performClick()
        TestEnv.waitUntil("modified") { edit.isFinishing }

        // Seeded straight into the backend as non-default; only the resume below makes the list
        // reload it.
        val second = ShopRoutes.seedAddress(backend, user.id, "李雷", "13900000003", false)
        manage.pause().resume()
        TestEnv.waitUntil("two listed") { list.adapter!!.itemCount == 2 }
        assertEquals("13900000002", text(row(list, R.id.tvName, "王芳"), R.id.tvPhone))
        row(list, R.id.tvName, "李雷").findViewById<View>(R.id.ivIsDefaultAddress).performClick()
        // single throws unless exactly one address has status 1, so this also proves the old
        // default lost it.
        TestEnv.waitUntil("default moved") { BambooApplication.mAddressList.single { it.status == 1 }.id == second }

        // Deleting asks first: cancel and close keep the address, confirm deletes it.
        row(list, R.id.tvName, "王芳").findViewById<View>(R.id.ivEdit).performClick()
        val delete = TestEnv.follow(manage.get(), AddressDetailActivity::class.java).get()
        // Cancel and the close icon must each dismiss the confirmation and leave the address and
        // the page in place.
        for (button in listOf(R.id.tv_cancel, R.id.ivClose)) {
            delete.findViewById<View>(R.id.ivDeleteAddress).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(delete.isFinishing)
        }
        delete.findViewById<View>(R.id.ivDeleteAddress).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        // Confirming deletes the address and closes the editor.
        TestEnv.waitUntil("deleted") { delete.isFinishing }
        manage.pause().resume()
        TestEnv.waitUntil("one left") { list.adapter!!.itemCount == 1 }

        row(list, R.id.tvName, "李雷").findViewById<View>(R.id.clRoot).performClick()
        // The list was opened with selectAddress true, so tapping a row ends the page with result
        // code 5342 and the address as JSON holding its id.
        assertEquals(5342, shadowOf(manage.get()).resultCode)
        assertTrue(shadowOf(manage.get()).resultIntent.getStringExtra("address")!!.contains(second))
    }

    @Test
    fun purchaseWithoutAnAddressOpensTheEditorAndSendsTheAddressAdded() {
        // No address is seeded here, and setUp emptied mAddressList, so paying must first ask for
        // one.
        val shop = openShop()
        val (_, detail) = openPurchase(shop, "护眼台灯贴")
        detail.get().findViewById<View>(R.id.btnPay).performClick()
        TestEnv.waitUntil("asked for an address") { dialogText() == "您还未填写收货地址，请先添加收货地址" }
        // The dialog's button opens the address editor from the detail.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button).performClick()
        TestEnv.waitUntil("editor opened") { shadowOf(detail.get()).peekNextStartedActivity() != null }
        // Peeking leaves the intent in place, and keeping it lets receiveResult below be given the
        // same request.
        val request = shadowOf(detail.get()).peekNextStartedActivity()
        val editor = TestEnv.follow(detail.get(), AddressDetailActivity::class.java).get()
        editor.findViewById<EditText>(R.id.etName).setText("李雷")
        editor.findViewById<EditText>(R.id.etPhone).setText("13900000003")
        editor.findViewById<EditText>(R.id.etAddresDetail).setText("幸福路1号")
        editor.findViewById<View>(R.id.etSelectArea).performClick()
        // Picks a full three-level area; the last level is required, as the incomplete-address
        // refusal elsewhere shows.
        pick(editor, "上海市", "市辖区", "徐汇区")
        editor.selectAreaDialog.findViewById<View>(R.id.tvFinish).performClick()
        editor.findViewById<View>(R.id.btnSave).performClick()
        TestEnv.waitUntil("saved") { editor.isFinishing }
        // The editor returns the saved address as JSON under "address"; its id is the one the
        // order must carry.
        val added = JSONObject.parseObject(shadowOf(editor).resultIntent.getStringExtra("address")).getString("id")

        // The added address comes back to the detail, stays picked when it resumes, and is sent.
        detail.pause()
        // The result is delivered while the detail is paused, then it resumes, in the same order
        // as when the user returns from the editor.
        shadowOf(detail.get()).receiveResult(request, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        detail.resume()
        // The returned address is still shown after onResume, so resuming did not replace the
        // pick.
        assertEquals("李雷", text(detail.get(), R.id.tvNowName))
        detail.get().findViewById<EditText>(R.id.etExchangeLeafCount).setText("10")
        detail.get().findViewById<View>(R.id.btnPay).performClick()
        TestEnv.waitUntil("order made") { shadowOf(detail.get()).peekNextStartedActivity() != null }
        // The new order carries 10 leaves, first field 0, and the added address's id.
        assertEquals("0/10/$added", ShopRoutes.orderState(backend, ShopRoutes.lastOrderNo(backend)))
    }

    @Test
    fun childPickerInTheShopShowsAndStoresThePickedChildsLeaves() {
        // A second child on the same device with 40 leaves, so the two balances (100 and 40) tell
        // the children apart.
        val second = backend.store.addChild(child.deviceNo, "小红", "0", "2016-03-01")
        second.goldLeaf = 40
        val shop = openShop()
        val shown = BambooApplication.selectedChild!!.bobyId
        // Whichever child the app selects first, other is the one not shown, so the test works
        // either way.
        val other = if (shown == child.id) second else child
        val leaves = { id: String -> backend.store.children[id]!!.goldLeaf.toString() }
        TestEnv.waitUntil("first child's leaves") { text(shop, R.id.tvMyGoldenLeaf) == leaves(shown) }

        shop.findViewById<View>(R.id.ivChildHead).performClick()
        val picker = ChildrenSelectInterface.selectChildDialog!!.findViewById<RecyclerView>(R.id.rvAllChildren)
        // The dialog's list has no view holders until it is laid out, and
        // findViewHolderForAdapterPosition would return null.
        layOut(picker)
        // The picker's positions follow the order of allChildren.
        val index = BambooApplication.allChildren.indexOfFirst { it.bobyId == other.id }
        picker.findViewHolderForAdapterPosition(index)!!.itemView.findViewById<View>(R.id.clRoot).performClick()
        TestEnv.waitUntil("picked child's leaves") { text(shop, R.id.tvMyGoldenLeaf) == leaves(other.id) }
        val vms = BambooApplication.mAllDataWithDevice.childrenMap
        // The per-child data holds each child's leaves as a string in consume, matching the
        // backend for both children.
        assertEquals(leaves(shown), vms[shown]!!.child.consume)
        assertEquals(leaves(other.id), vms[other.id]!!.child.consume)
    }

    @Test
    fun shopFromACardOpensForThatCardsChild() {
        // A second lamp with a second child at 40 leaves, so its balance differs from the first
        // child's 100.
        TestEnv.lampWithChild(user, "小红").second.goldLeaf = 40
        val main = TestEnv.launch(NewMainActivity::class.java).get()
        val vms = BambooApplication.mAllDataWithDevice.childrenMap
        // Waits until every listed child has a card, so the second card exists before it is
        // clicked.
        TestEnv.waitUntil("both cards") { BambooApplication.allChildren.size == 2 && BambooApplication.allChildren.all { vms[it.bobyId]?.card != null } }
        // the card of the child the picker lists second
        val listedSecond = BambooApplication.allChildren[1].bobyId
        // Uses the second-listed card so the shop must follow the card's child, not the picker's
        // first entry.
        vms[listedSecond]!!.card!!.ivShoppingStore.performClick()
        val shop = TestEnv.follow(main, GoldLeafGiftLIstActivity::class.java).get()
        TestEnv.waitUntil("gifts") { shop.findViewById<RecyclerView>(R.id.rlvGiftList).adapter!!.itemCount > 0 }
        assertEquals(backend.store.children[listedSecond]!!.goldLeaf.toString(), text(shop, R.id.tvMyGoldenLeaf))
        // Opening the shop from that card also makes its child the selected one.
        assertEquals(listedSecond, BambooApplication.selectedChild!!.bobyId)
    }

    @Test
    fun orderListWithoutAChildSaysSoAndCloses() {
        // A second reset drops the user and child setUp made, so the next sign-in has no child.
        TestEnv.fresh()
        TestEnv.signIn("无孩家长")
        val orders = TestEnv.launch(OrderListActivity::class.java).get()
        TestEnv.waitUntil("closed") { orders.isFinishing }
        // The list page closes and tells the user that no child has been added.
        TestEnv.waitUntil("told") { ShadowToast.getTextOfLatestToast() == "您还没有添加宝贝哦" }
    }

    /** The shop as the lamp card's ivShoppingStore opens it, with its gifts loaded. */
    private fun openShop(): GoldLeafGiftLIstActivity {
        val main = TestEnv.launch(NewMainActivity::class.java).get()
        // Cards are built asynchronously, so this waits until at least one child has a card.
        TestEnv.waitUntil("child card") { BambooApplication.mAllDataWithDevice.childrenMap.values.any { it.card != null } }
        BambooApplication.mAllDataWithDevice.childrenMap.values.first { it.card != null }.card!!.ivShoppingStore.performClick()
        val shop = TestEnv.follow(main, GoldLeafGiftLIstActivity::class.java).get()
        // Waits for the gift list to fill so callers can find rows in it.
        TestEnv.waitUntil("gifts") { shop.findViewById<RecyclerView>(R.id.rlvGiftList).adapter!!.itemCount > 0 }
        return shop
    }

    /** The detail of a shop gift card, loaded. */
    private fun openGift(shop: Activity, listId: Int, title: String): PayToWinGiftDetailActivity {
        row(shop.findViewById(listId), R.id.tvItemName, title).findViewById<View>(R.id.clRoot).performClick()
        val detail = TestEnv.follow(shop, PayToWinGiftDetailActivity::class.java).get()
        // Waits for the title so the detail's other fields have loaded before callers read them.
        TestEnv.waitUntil("detail of $title") { text(detail, R.id.tvItemDetailTitle) == title }
        return detail
    }

    /** The shop's list of gifts to buy and the purchase detail of one, loaded. */
    private fun openPurchase(shop: Activity, title: String) = run {
        // This button opens the list of gifts to buy with money, not with leaves.
        shop.findViewById<View>(R.id.ivAddSelfPayGift).performClick()
        val list = TestEnv.follow(shop, PayToWinGiftList::class.java)
        val rows = list.get().findViewById<RecyclerView>(R.id.rlvPayToWinList)
        TestEnv.waitUntil("goods to buy") { rows.adapter!!.itemCount > 0 }
        row(rows, R.id.tvItemTitle, title).findViewById<View>(R.id.clRoot).performClick()
        val detail = TestEnv.follow(list.get(), PayToWinGiftDetailActivity::class.java)
        TestEnv.waitUntil("detail of $title") { text(detail.get(), R.id.tvItemDetailTitle) == title }
        // Returns the controllers, not the activities, so tests can pause and resume both pages.
        Pair(list, detail)
    }

    /** Picks these areas in turn in the editor's area picker. */
    private fun pick(editor: AddressDetailActivity, vararg names: String) {
        val area = editor.selectAreaDialog.findViewById<RecyclerView>(R.id.rlvArea)
        // Each click opens the next level of the picker, so names must be given from the top level
        // down.
        for (name in names) row(area, R.id.tvAreaName, name).findViewById<View>(R.id.tvAreaName).performClick()
    }

    private fun configureRewards(roller: RollerActivity): ConfigLuckyRollerActivity {
        roller.findViewById<View>(R.id.tvLuckyRollerConfig).performClick()
        return TestEnv.follow(roller, ConfigLuckyRollerActivity::class.java).get()
    }

    private fun layOut(list: RecyclerView) {
        // The width is fixed at 1080 and the height allowed up to 20000, so the list lays out
        // every row that fits in that height.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
    }

    /** The row of a list whose text view shows this text (any row for null), laid out as on screen. */
    private fun row(list: RecyclerView, textId: Int, text: String?): View {
        // A RecyclerView has child views only after layout. Only rows laid out this way are
        // searched, and none beyond them.
        layOut(list)
        // Returns the first matching row, or fails with the text that was not found.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { text == null || it.findViewById<TextView>(textId)?.text?.toString() == text }
            ?: throw AssertionError("no row showing $text")
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** The message of the dialog showing now, if any. */
    private fun dialogText(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(com.hb.dialog.R.id.message)?.text?.toString()
}
