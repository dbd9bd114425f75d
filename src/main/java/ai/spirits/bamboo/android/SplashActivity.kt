/*
 * Decides where the app goes at launch: to the sign-in activity when BambooApplication reports
 * that sign-in is needed, and otherwise to the main screen. On the first run of the HuaWei build,
 * it first shows an overlay and routes only after the user agrees; declining ends the process.
 * Routing happens in onResume, and the splash finishes itself whenever it routes.
 */
package ai.spirits.bamboo.android

import ai.spirits.bamboo.android.wxapi.WXEntryActivity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.cyralor.core.BaseActivity
import com.cyralor.core.utils.LocalStoreUtils

import kotlin.system.exitProcess

class SplashActivity : BaseActivity() {
    lateinit var mContext: Context
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Set here because onResume reads it for local storage and intents.
        mContext = this
    }

    override fun onResume() {
        super.onResume()
        //华为首次启动
        if (LocalStoreUtils.getInstance(mContext).isFirstRun &&
            BuildConfig.BuildForHuaWei
        ) {
            findViewById<ConstraintLayout>(R.id.firstRun).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvIknow).setOnClickListener {
                // Marks the first run as done before routing, so the overlay is not shown again.
                LocalStoreUtils.getInstance(mContext).setFirstRun()
                if (BambooApplication.instance.needSignin()) {
                    startActivity(Intent(mContext, WXEntryActivity::class.java))
                } else {
                    startActivity(Intent(mContext, NewMainActivity::class.java))
                }
                // Finishing removes the splash, so back from the next screen does not return to
                // it.
                finish()
            }

            findViewById<TextView>(R.id.tvDisagree).setOnClickListener {
                // Declining ends the process with status 0 without storing anything, so the
                // overlay appears again on the next launch.
                exitProcess(0)
            }
        } else {
            if (BambooApplication.instance.needSignin()) {
                startActivity(Intent(mContext, WXEntryActivity::class.java))
            } else {
                startActivity(Intent(mContext, NewMainActivity::class.java))
            }
            finish()
        }
    }

}
