/*
 * Hosts four tab fragments in one container and switches between them with a bottom bar of
 * clickable views and radio buttons. Each tab click runs UniqueCheck to set the checked button and
 * the home icon size, recolors the text labels, and commits a switchFragment transaction. That
 * transaction adds a fragment once and afterwards only hides and shows. Tabs can also be chosen by
 * a switchFragment intent extra read on each resume, or by an EventBus message. Back must be
 * pressed twice within two seconds to end the process.
 */
package ai.spirits.bamboo.android

import ai.spirits.bamboo.android.bean.BambooMsgBean
import ai.spirits.bamboo.android.fragments.HomeFragment
import ai.spirits.bamboo.android.fragments.MineFragment
import ai.spirits.bamboo.android.fragments.NewDataFragment
import ai.spirits.bamboo.android.fragments.TrainingFragment
import ai.spirits.bamboo.android.utils.BambooAesUtils

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentTransaction

import com.cyralor.core.BaseFragment
import com.cyralor.core.utils.LocalStoreUtils
import com.umeng.commonsdk.UMConfigure

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import kotlin.system.exitProcess

class MainActivity : BambooActivity() {
    lateinit var mContext: Context
    private var mExitTime: Long = 0
    /**
     * Tracks the visible fragment. It starts as a plain BaseFragment that is never added, and
     * switchFragment replaces it on the first tab click.
     */
    private var mCurrentFragment = BaseFragment()
    /**
     * Each tab keeps one instance for the activity's life, so switching tabs keeps a fragment's
     * state instead of recreating it.
     */
    private var mHomeFragment = HomeFragment()
    private var mDataFragment = NewDataFragment()
    private var mTrainingFragment = TrainingFragment()
    private var mMineFragment = MineFragment()
    private var bIsFirst = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must be set before registMQTT, which reads mContext with a non-null assertion.
        mContext = this
        // Topics are set only when a user id is stored; an empty id skips them.
        if (LocalStoreUtils.getInstance(baseContext).userId.length > 0) {
            registMQTT()
        }
        // Runs after setContentView because it looks up the bar views, and its last step selects
        // the home tab.
        initView()
        UMConfigure.init(
            mContext,
            "YOUR_UMENG_APP_KEY",
            "InnerTesting",
            UMConfigure.DEVICE_TYPE_PHONE,
            "演示版本"
        )
        BambooAesUtils.encode("123450", "4")
    }

    override fun onResume() {
        super.onResume()
        request(DEVICELIST)
        // The extra is read on every resume, so the tab it names is selected again each time the
        // activity comes back. Values 0 to 3 map to home, data, training and mine; other values do
        // nothing.
        if (intent.hasExtra("switchFragment") == true) {
            when (intent.getIntExtra("switchFragment", 0)) {
                0 -> findViewById<View>(R.id.vHome).callOnClick()
                1 -> findViewById<View>(R.id.vData).callOnClick()
                2 -> findViewById<View>(R.id.vTraining).callOnClick()
                3 -> findViewById<View>(R.id.vMine).callOnClick()
                else -> {}
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun initView() {
        findViewById<View>(R.id.vHome).setOnClickListener {
            UniqueCheck(findViewById(R.id.rbHome))
            // UniqueCheck hides the home label itself, so only the other three labels are reset to
            // the unselected color.
            findViewById<TextView>(R.id.tvData).setTextColor(getColor(R.color.c1E2843))
            findViewById<TextView>(R.id.tvTraining).setTextColor(getColor(R.color.c1E2843))
            findViewById<TextView>(R.id.tvMine).setTextColor(getColor(R.color.c1E2843))
            switchFragment(mHomeFragment)?.commitAllowingStateLoss()
        }
        findViewById<View>(R.id.vData).setOnClickListener {
            UniqueCheck(findViewById(R.id.rbData))
            // The chosen tab's label gets c41197F, while the others go back to c1E2843.
            findViewById<TextView>(R.id.tvData).setTextColor(getColor(R.color.c41197F))
            findViewById<TextView>(R.id.tvTraining).setTextColor(getColor(R.color.c1E2843))
            findViewById<TextView>(R.id.tvMine).setTextColor(getColor(R.color.c1E2843))
            switchFragment(mDataFragment)?.commitAllowingStateLoss()
        }
        findViewById<View>(R.id.vTraining).setOnClickListener {
            UniqueCheck(findViewById(R.id.rbTraining))
            findViewById<TextView>(R.id.tvData).setTextColor(getColor(R.color.c1E2843))
            findViewById<TextView>(R.id.tvTraining).setTextColor(getColor(R.color.c41197F))
            findViewById<TextView>(R.id.tvMine).setTextColor(getColor(R.color.c1E2843))
            switchFragment(mTrainingFragment)?.commitAllowingStateLoss()
        }
        findViewById<View>(R.id.vMine).setOnClickListener {
            UniqueCheck(findViewById(R.id.rbMine))
            findViewById<TextView>(R.id.tvData).setTextColor(getColor(R.color.c1E2843))
            findViewById<TextView>(R.id.tvTraining).setTextColor(getColor(R.color.c1E2843))
            findViewById<TextView>(R.id.tvMine).setTextColor(getColor(R.color.c41197F))
            switchFragment(mMineFragment)?.commitAllowingStateLoss()

        }
        // Selects home at startup by running its click handler.
        findViewById<View>(R.id.vHome).callOnClick()
    }

    fun registMQTT() {
        // Builds topic names from stored ids. For example, user id 42 gives the response topic
        // ai-user-42, and all users share ai-system-all.
        BambooApplication.publishTopic =
            "ai-device-" + LocalStoreUtils.getInstance(mContext!!).deviceId
        BambooApplication.responseTopicAll = "ai-system-all"
        BambooApplication.responseTopic =
            "ai-user-" + LocalStoreUtils.getInstance(mContext!!).userId
    }

    /**
     * Returns an uncommitted transaction; callers commit it with commitAllowingStateLoss, so the
     * commit can run even after state is saved.
     */
    private fun switchFragment(targetFragment: BaseFragment): FragmentTransaction? {
        val transaction = supportFragmentManager.beginTransaction()
        // The first visit adds the fragment, tagged with its class name. Later visits only hide
        // and show, so each fragment is added once.
        if (!targetFragment.isAdded) {
            if (mCurrentFragment != null) transaction.hide(mCurrentFragment)
            transaction.add(
                R.id.frame_layout,
                targetFragment,
                targetFragment.javaClass.name
            ) // 隐藏当前Fragment，添加下一个到Activity中
        } else {
            transaction.hide(mCurrentFragment).show(targetFragment) // 隐藏当前的Fragment，显示下一个
        }
        // Updated before the commit, so the next switch hides this fragment.
        mCurrentFragment = targetFragment
        return transaction
    }

    /**
     * Unchecks only the direct RadioButton children of clParent, then checks one, which gives a
     * single checked button without a RadioGroup.
     */
    private fun UniqueCheck(buttonChecked: RadioButton) {

        findViewById<ConstraintLayout>(R.id.clParent).apply {
            if (childCount > 0) {
                var i = 0
                while (i < childCount) {
                    val view = getChildAt(i)
                    if (view is RadioButton) {
                        view.isChecked = false
                        // Only the home button changes size. It is reset to the default dimension
                        // here and enlarged to the checked dimension when chosen.
                        if (view.id == R.id.rbHome) {
                            val lp = view.layoutParams
                            lp.width =
                                buttonChecked.resources.getDimension(R.dimen.bottom_navigation_rect_default)
                                    .toInt()
                            lp.height =
                                buttonChecked.resources.getDimension(R.dimen.bottom_navigation_rect_default)
                                    .toInt()
                            view.layoutParams = lp
                        }
                    }
                    i++
                }
            }
        }

        buttonChecked.isChecked = true
        if (buttonChecked.id == R.id.rbHome) {
            val lp = buttonChecked.layoutParams
            lp.width =
                buttonChecked.resources.getDimension(R.dimen.bottom_navigation_rect_checked)
                    .toInt()
            lp.height =
                buttonChecked.resources.getDimension(R.dimen.bottom_navigation_rect_checked)
                    .toInt()
            buttonChecked.layoutParams = lp
            // The home label is hidden while home is selected and shown for any other tab.
            findViewById<TextView>(R.id.tvHome).visibility = View.GONE
        } else
            findViewById<TextView>(R.id.tvHome).visibility = View.VISIBLE

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMainScreenMsg(mBambooMsgBean: BambooMsgBean) {
        when (mBambooMsgBean.code) {
            "SwitchFragment" -> {
                // Message values are one-based, unlike the zero-based intent extra: "1" is home
                // and "4" is mine, and any other value is ignored.
                when (mBambooMsgBean.message) {
                    "1" -> findViewById<View>(R.id.vHome).callOnClick()
                    "2" -> findViewById<View>(R.id.vData).callOnClick()
                    "3" -> findViewById<View>(R.id.vTraining).callOnClick()
                    "4" -> findViewById<View>(R.id.vMine).callOnClick()
                }
            }
            "RefreshChildren" -> {
                // This branch only logs; no list is reloaded here.
                Log.i("CHILDREN_LIST_REFRESH", "收到刷新孩子")
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event!!.action == KeyEvent.ACTION_DOWN) {
                //双击返回退出程序
                if (System.currentTimeMillis() - mExitTime <= 2000) {
                    exitProcess(1)
                } else
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show()
                // Updated on every press, so a slower second press starts a new two-second window.
                mExitTime = System.currentTimeMillis()
                // Returns true on key-down without calling super, so the default back handling
                // does not run.
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onSaveInstanceState(outState: Bundle) {
    }
}
