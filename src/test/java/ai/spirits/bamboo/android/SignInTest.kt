/*
 * Checks where the splash page sends users, the privacy notice's links and its dismissal, and two
 * ways of signing in. WeChat sign-in is driven by calling the entry page's onResp with a SendAuth
 * response built in the test, and phone sign-in by the code that the stand backend issued. Results
 * are read back from LocalStoreUtils and from the stand backend's store.
 */
package ai.spirits.bamboo.android

import ai.spirits.bamboo.android.activity.ShowAgreementActivity
import ai.spirits.bamboo.android.wxapi.PhoneSigninActivity
import ai.spirits.bamboo.android.wxapi.WXEntryActivity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.cyralor.core.network.Constants
import com.cyralor.core.utils.LocalStoreUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Start routing, the privacy notice, WeChat sign-in and phone sign-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * A getter, so each use asks LocalStoreUtils for the instance afresh, reading what sign-in has
     * just written.
     */
    private val store get() = LocalStoreUtils.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() = TestEnv.fresh()

    @After
    fun tearDown() = TestEnv.end()

    @Test
    fun startRoutesNewUserToSignInAndSignedInUserToMain() {
        val splash = TestEnv.launch(SplashActivity::class.java).get()
        // With no stored user, the splash page starts the WeChat sign-in page.
        assertEquals(WXEntryActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)

        TestEnv.signIn()
        val again = TestEnv.launch(SplashActivity::class.java).get()
        // After TestEnv.signIn the same splash page goes straight to the main page.
        assertEquals(NewMainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun privacyNoticeLinksOpenTermsAndContinueHidesIt() {
        val entry = TestEnv.launch(WXEntryActivity::class.java).get()
        assertEquals(View.VISIBLE, entry.findViewById<View>(R.id.rlHint).visibility)

        val page = entry.findViewById<ViewPager>(R.id.guidePages).getChildAt(0)
        // The agreement text is a Spanned holding clickable spans; they are called directly, since
        // a click on the TextView does not pick a span.
        val spans = (page.findViewById<TextView>(R.id.tvIagree).text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        spans[0].onClick(page)
        // nextStartedActivity takes the intent off the queue, so the second span's check below
        // sees only its own launch.
        val privacy = shadowOf(entry).nextStartedActivity
        assertEquals(ShowAgreementActivity::class.java.name, privacy.component!!.className)
        assertEquals(Constants.BHZC, privacy.getStringExtra("URL"))
        spans[1].onClick(page)
        assertEquals(Constants.FWTK, shadowOf(entry).nextStartedActivity.getStringExtra("URL"))

        entry.findViewById<TextView>(R.id.tvContinue).performClick()
        // Continue hides the notice overlay.
        assertEquals(View.GONE, entry.findViewById<View>(R.id.rlHint).visibility)
    }

    @Test
    fun weChatSignInNeedsAgreementThenStoresUserAndToken() {
        val entry = TestEnv.launch(WXEntryActivity::class.java).get()
        val page = entry.findViewById<ViewPager>(R.id.guidePages).getChildAt(0)
        page.findViewById<View>(R.id.btn_signin).performClick()
        // Without the agreement ticked, signing in only shows a toast.
        assertEquals(entry.getString(R.string.check_agreements), ShadowToast.getTextOfLatestToast())

        // The invisible helper view over the checkbox toggles it.
        page.findViewById<View>(R.id.vCheckBoxTouchHelper).performClick()
        assertEquals(true, page.findViewById<CheckBox>(R.id.cbCheckAgreement).isChecked)
        page.findViewById<View>(R.id.btn_signin).performClick()
        // A ticked sign-in records the agreement in local storage.
        assertEquals("checked", store.getString("IsReadPrivacyPolicy"))

        // WeChat answers with an auth code, as the SDK calls onResp.
        val resp = SendAuth.Resp()
        resp.errCode = 0
        resp.code = "wx-auth-1"
        // The code is sent to the backend, which signs in the user and issues a token.
        entry.onResp(resp)
        TestEnv.waitUntil("signed in") { shadowOf(entry).peekNextStartedActivity() != null }
        assertEquals(NewMainActivity::class.java.name, shadowOf(entry).nextStartedActivity.component!!.className)
        assertNotEquals("", store.userId)
        // The stored token maps back to the stored user in the backend.
        assertEquals(store.userId, TestEnv.stand.backend.store.userOfToken(store.token))
        assertEquals(false, (RuntimeEnvironment.getApplication() as BambooApplication).needSignin())
    }

    @Test
    fun phoneSignInRefusesWrongCodeAndAcceptsTheIssuedOne() {
        val phone = TestEnv.launch(PhoneSigninActivity::class.java).get()
        phone.findViewById<EditText>(R.id.etPhoneNo).setText("13800000001")
        phone.findViewById<TextView>(R.id.tvGetVerifyCode).performClick()
        TestEnv.waitUntil("code issued") { TestEnv.stand.backend.lastPhoneCode("13800000001") != null }
        // The button's text changes to a resend countdown once the code is sent.
        TestEnv.waitUntil("countdown") { phone.findViewById<TextView>(R.id.tvGetVerifyCode).text.startsWith("重新发送") }

        // A code that cannot match the issued one.
        phone.findViewById<EditText>(R.id.etPhoneCode).setText("000000x")
        phone.findViewById<TextView>(R.id.tvSignInWithPhone).performClick()
        // the waiting dialog shows first; the refusal is the message dialog
        var refusal: TextView? = null
        TestEnv.waitUntil("refusal shown") {
            // Only a showing dialog with a message view is taken, which skips the waiting dialog.
            refusal = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById(com.hb.dialog.R.id.message)
            refusal != null
        }
        assertNotEquals("", refusal!!.text.toString())
        // A null userId counts as empty, so the refusal must leave no user stored.
        assertEquals("", store.userId ?: "")

        // Uses the code the backend issued for this number.
        phone.findViewById<EditText>(R.id.etPhoneCode).setText(TestEnv.stand.backend.lastPhoneCode("13800000001"))
        phone.findViewById<TextView>(R.id.tvSignInWithPhone).performClick()
        TestEnv.waitUntil("signed in") { shadowOf(phone).peekNextStartedActivity() != null }
        assertEquals(NewMainActivity::class.java.name, shadowOf(phone).nextStartedActivity.component!!.className)
        assertNotEquals("", store.userId)
        // Both a user id and a token are stored after the accepted code.
        assertNotEquals("", store.token)
    }
}
