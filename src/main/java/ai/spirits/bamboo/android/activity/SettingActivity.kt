/*
 * Shows the settings screen and keeps each switch in the local store as "true" or "false" text
 * under its key. Signing out empties the stored user id, secret and token as well as
 * LocalData.token, then restarts at WXEntryActivity on a cleared task. Revoking first calls
 * UNREGIST and signs out only when it returns code 0.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.wxapi.WXEntryActivity

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.TextView

import com.cyralor.core.LocalData
import com.cyralor.core.utils.LocalStoreUtils

/**
 * Settings: the switches the app reads (low-battery notices, invite codes from the clipboard,
 * fixed font size), signing out and revoking the account.
 */
class SettingActivity : BambooActivity() {
    private val REVOKE = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        findViewById<TextView>(R.id.tvGoBackAS).setOnClickListener { finish() }
        // With nothing stored, notifications and clipboard reading start on and FontFitSystem
        // starts off.
        bindSwitch(R.id.cbNotification, "Notification", true)
        bindSwitch(R.id.cbReadClipBoard, "ReadClipBoard", true)
        bindSwitch(R.id.cbFontFitSystem, "FontFitSystem", false)
        findViewById<TextView>(R.id.tvSignOut).setOnClickListener { signOut() }
        findViewById<TextView>(R.id.tvRevoke).setOnClickListener { request(REVOKE) }
    }

    /** A switch shows its preference ("true"/"false", unset meaning the default) and writes it. */
    private fun bindSwitch(id: Int, key: String, default: Boolean) {
        val stored = LocalStoreUtils.getInstance(getContext()).getString(key)
        val cb = findViewById<CheckBox>(id)
        // Once a value is stored, only "true" checks the box; for example, "" gives the default
        // and "TRUE" gives unchecked.
        cb.isChecked = if (stored.isNullOrEmpty()) default else stored == "true"
        // Set after isChecked, so showing the stored state writes nothing back.
        cb.setOnCheckedChangeListener { _, isChecked ->
            LocalStoreUtils.getInstance(getContext()).setString(key, isChecked.toString())
        }
    }

    private fun signOut() {
        val store = LocalStoreUtils.getInstance(getContext())
        // An empty id, secret and token make needSignin report true.
        store.userId = ""
        store.secret = ""
        store.token = ""
        LocalData.token = ""
        val intent = Intent(getContext(), WXEntryActivity::class.java)
        // Clearing the task removes every screen behind, so Back cannot return to signed-in
        // screens.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    override fun doInBackground(requsetCode: Int): Any? {
        if (requsetCode == REVOKE) {
            return BambooAction.get(getContext()).UNREGIST()
        }
        return super.doInBackground(requsetCode)
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        if (requestCode == REVOKE) {
            val bean = result as BaseBean
            // A failed revoke keeps the user signed in and shows the backend's message.
            if (bean.code == 0) signOut() else BambooApplication.mMessageUtils.showMessage(getContext(), bean.msg)
            return
        }
        super.onSuccess(requestCode, result)
    }
}
